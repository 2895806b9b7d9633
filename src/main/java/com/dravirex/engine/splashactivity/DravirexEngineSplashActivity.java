/*
 * Shows the splash layout, then waits about one second on an AsyncTask background thread before
 * opening the launch tiles screen. initialize runs on that background thread before the wait. The
 * splash screen finishes itself once the next screen has started.
 */
package com.dravirex.engine.splashactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesActivity;

import de.torderen.tourguide.R;

@Deprecated
public class DravirexEngineSplashActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		new SplashTimer().execute();
	}

	private class SplashTimer extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			initialize();
			
			try
			{
				// wait needs the monitor of the object it is called on, hence the synchronized
				// block; an interrupt only ends the wait early.
				synchronized (this)
				{
					this.wait(1000);
				}

			}
			catch (InterruptedException e)
			{
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			Intent i = new Intent(DravirexEngineSplashActivity.this, DravirexEngineLaunchTilesActivity.class);
			startActivity(i);
			// Finishing here keeps the back key from returning to the splash screen.
			finish();
		}
	}
	
	public void initialize()
	{
		
	}
}
