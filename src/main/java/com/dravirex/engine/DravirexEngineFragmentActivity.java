/*
 * Hosts one fragment whose class name, title and tag come from the launching intent's extras.
 * onCreate loads the class by name, builds it through its public no-argument constructor, hands it
 * the whole extras bundle as arguments and adds it to the content view. Any failure on that path
 * finishes the activity. The action bar shows an up arrow that acts like the back button.
 */
package com.dravirex.engine;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.utils.Log;

import java.lang.reflect.Constructor;

public class DravirexEngineFragmentActivity extends SherlockFragmentActivity {

	
 	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		switch (item.getItemId()) {
		// The action bar's up arrow arrives with the id android.R.id.home; it is handled as a back
		// press and reported as consumed.
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
 	
 	
 	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		String title=null,tag=null;
 		Class fragmentClass=null;
 		
 		try {
			if (getIntent().getExtras() != null) {
				 Bundle fragmentArgs = getIntent().getExtras();
				 Log.v("app_log","We've the classes: " + fragmentArgs.toString());
				 title = fragmentArgs.getString("title");
				 tag = fragmentArgs.getString("tag");
				 // A missing "fragmentClass" extra gives null here, and Class.forName(null) throws
				 // NullPointerException, which the catch below turns into finish().
				 fragmentClass = Class.forName( fragmentArgs.getString("fragmentClass"));
			}
	 		
	 		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	 		if (title !=null )
	 		getSupportActionBar().setTitle(title);
	 		// The fragment is added only on first creation; after recreation the fragment manager
	 		// restores it, so adding it again would stack a second copy.
	 		if (savedInstanceState == null) {
	 			Constructor ctor;
	 				// With no extras fragmentClass stays null and this call throws; the cast below
	 				// also throws if the class is not a SherlockFragment.
	 				ctor = fragmentClass.getConstructor();
		 			SherlockFragment fragment = (SherlockFragment) ctor.newInstance();
		 			if (getIntent().getExtras() != null) {
						 Bundle fragmentArgs = getIntent().getExtras();
						 fragment.setArguments(fragmentArgs);
				 	}
		 			if (fragment != null) {
		 				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		 			    ft.add(android.R.id.content, fragment, tag);
		 			    ft.commit();
				    }
	 			
	 		}
 		} catch (Exception e) {
			// Every exception from class loading, construction or the transaction ends here, and
			// the activity closes.
			e.printStackTrace();
			Log.v("app_log","error to initialize class");
			finish();
		}
	}
	
	
	
}
