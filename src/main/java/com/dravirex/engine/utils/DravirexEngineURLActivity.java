package com.dravirex.engine.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;

import de.torderen.tourguide.R;

import java.util.List;

public class DravirexEngineURLActivity extends Activity
{

	/**
	 * Not cancelable, so the only way out is the OK button, which closes the dialog and then
	 * leaves through onBackPressed.
	 */
	void displayError()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ELEMENT_ERROR).setCancelable(false).setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				onBackPressed();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		Intent intent = getIntent();
		intent.getAction();
		Uri data = intent.getData();
		String link = data.getPath();
		String host = data.getHost();
		String scheme = data.getScheme();
		Log.v("DravirexURLActivity", "Open Dravirex App with URL: " + link + "; Host: " + host + "; Scheme: " + scheme);

		if (host.equals("qr") && scheme.equals("dravirex"))
		{
			final List<String> pfade = data.getPathSegments();
			if (pfade.size() < 2)
			{
				displayError();
				return;
			}
			// Only the first two segments are read; any further segments are ignored.
			final String typ = pfade.get(0);
			final String num = pfade.get(1);
			Log.v("DravirexURLActivity", "typ=" + typ + "; num=" + num);
			if (typ.equals("tour") || typ.equals("poi"))
			{
				// QR-Code okay
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						Log.v("DravirexURLActivity", "typ=" + typ + "; num=" + num);
						final Intent tourDetailIntent = new Intent(DravirexEngineURLActivity.this, DravirexEngineDetailFragmentManager.class);
						// The id is passed as the raw path string, not parsed to a number.
						tourDetailIntent.putExtra("id", num);
						if (typ.equals("tour"))
						{
							tourDetailIntent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.TOUR.getCode());
						}
						else if (typ.equals("poi"))
						{
							tourDetailIntent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.POI.getCode());
						}
						tourDetailIntent.putExtra("qr_code", true);
						// If the detail activity is already in the task, the activities above it
						// are cleared and that instance receives the intent.
						tourDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(tourDetailIntent);
					}
				}, 1);
			}
			else
			{
				displayError();
			}
		}
		else
		{
			displayError();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without inflating anything, so the options menu has no items.
		return true;
	}

}
