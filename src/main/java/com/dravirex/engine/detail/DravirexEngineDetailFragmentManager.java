/*
 * Hosts the detail screen for one record, identified by an id and a detail type taken from the
 * launching intent or, after recreation, from the state written by onSaveInstanceState. onCreate
 * sets up the action bar and then builds up to three tabs: a detail tab always, a map tab for
 * types 1 and 2, and a height profile tab for type 1 unless getTourType reports subcategory 7 or
 * 8. Each tab owns a DravirexTabListener that attaches and detaches its fragment by tag inside
 * android.R.id.content. With a single tab, tab navigation stays off and onCreate shows the detail
 * fragment itself.
 */
package com.dravirex.engine.detail;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.heightprofile.DravirexEngineHeightProfileFragment;
import com.dravirex.engine.map.DravirexEngineMapFragment;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import de.torderen.tourguide.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DravirexEngineDetailFragmentManager extends SherlockFragmentActivity {
	/**
	 * Record id used by getTourType and exposed to hosted fragments through getID; -1 when
	 * restored from a bundle that lacks the "id" key.
	 */
	int id;
	/**
	 * Decides which extra tabs onCreate builds; 0 when absent from both the intent and the saved
	 * state.
	 */
	int detail_type;
	/**
	 * Copied from the "qr_code" extra and kept across recreation; this class only stores and
	 * exposes it.
	 */
	boolean fromQR;

	public int getID() {
		return id;
	}
	public int getDetailType() {
		return detail_type;
	}

	public boolean fromQR() {
		return fromQR;
	}
	
	/**
	 * Only the action bar home (up) item is handled, as back navigation; returning false for any
	 * other item leaves it to the default menu handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        
        
        if (item.getItemId() == android.R.id.home) {
        	
    		onBackPressed();
    		
    		handled = true;
        }

        return handled;

	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
    	 
    	// A non-null bundle means the activity is being recreated, so values saved in
    	// onSaveInstanceState take precedence over the intent; the saved key is "type" while the
    	// intent key is "detail_type".
    	if (savedInstanceState != null) {
    		Log.v("top21", "onCreate, savedInstance: " + savedInstanceState.toString());
    		id = savedInstanceState.getInt("id", -1);
    		detail_type = savedInstanceState.getInt("type", 0);
    		fromQR = savedInstanceState.getBoolean("qr_code");
    		
    	} else {
    		// The intent must carry "id" as a numeric string, because Integer.parseInt throws for
    		// a missing or non-numeric extra.
    		id = Integer.parseInt(getIntent().getStringExtra("id"));
    		detail_type = getIntent().getIntExtra("detail_type", 0);
    		fromQR = getIntent().getBooleanExtra("qr_code", false);
    		
    	}
    	Log.v("top21", "open DetailFragmentManager with id =" + id + " and detail_type=" + detail_type);

        

        // Notice that setContentView() is not used, because we use the root
        // android.R.id.content as the container for each fragment
        
        // setup action bar for tabs
        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(getResources().getString(R.string.app_name));

        actionBar.setDisplayHomeAsUpEnabled(true);
        
        
        // The custom action bar view is used only in portrait; in landscape the plain title set
        // above stays. Its rating counter is hidden when rating is off and otherwise gets the
        // configured rating font.
        if(DravirexEngineCommon.enableCustomActionBarForDetailView) {
            
            
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	            
            
	            //select the layout options
	    		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
	    		
	    		getSupportActionBar().setCustomView(R.layout.custom_menu_detailfragment);
	    		
	    		if(!DravirexEngineCommon.ratingActive) {
					RelativeLayout ratingLayout = (RelativeLayout) findViewById(R.id.ratingCounterLayout);
					
					ratingLayout.setVisibility(View.GONE);
				} else {
		    		TextView ratingCounter = (TextView) findViewById(R.id.tv_ratingCounter);
					ratingCounter.setTypeface(DravirexEngineTypefaces.get(this, DravirexEngineCommon.RATING_TEXT_FONT));
				}
	    	}
        }
		
        ActionBar.Tab tab = actionBar
                .newTab()
                .setText(getString(R.string.details));
        
        
        // The detail fragment class can be replaced through detailCLassName. If it is null or
        // cannot be loaded, DravirexEngineDetailFragment is used instead.
        try {
        	
        	Class<?> c;
        	
        	if(DravirexEngineCommon.detailCLassName != null) {
				c = Class.forName(DravirexEngineCommon.detailCLassName);
        	} else {
        		// Throwing here sends a null class name into the same fallback as a failed
        		// Class.forName, so the detail tab always gets some fragment class.
        		throw new Exception("detailClassName not set");
        	}
			// The listener is created here, so its constructor immediately detaches any "detail"
			// fragment the fragment manager restored.
			tab.setTabListener(new DravirexTabListener<Fragment>(
					this, "detail", c));
			
			
		} catch (Exception e) {
			tab.setTabListener(new DravirexTabListener<DravirexEngineDetailFragment>(
					this, "detail", DravirexEngineDetailFragment.class));

		}
        
        actionBar.addTab(tab);
        
       
        if (detail_type == 1 || detail_type == 2 ) {
            tab = actionBar
                    .newTab()
                    .setText(getString(R.string.map))
                    .setTabListener(new DravirexTabListener<DravirexEngineMapFragment>(
                    		this, "karte", DravirexEngineMapFragment.class));
            
            actionBar.addTab(tab);
        }
        
        // The id is passed as text because it is bound as a query argument in getTourType.
        int subCategory = getTourType(id+"");
        
       
        
        // Worked example: type 1 with no matching tour row gives subcategory -1, which is neither
        // 7 nor 8, so the height profile tab is added; type 2 never gets this tab.
        if(detail_type == 1 && subCategory != 8 && subCategory != 7)  {
            tab = actionBar
                    .newTab()
                    .setText(getString(R.string.heightprofile))
                    .setTabListener(new DravirexTabListener<DravirexEngineHeightProfileFragment>(
                    		this, "hoehenprofil", DravirexEngineHeightProfileFragment.class));
            
            actionBar.addTab(tab);
        }
        
        // Only the detail tab exists here. Without tab navigation mode the tab listener is never
        // called, so the fragment has to be shown directly.
        if (actionBar.getTabCount() == 1) {

            // Check to see if we already have a fragment for this tab, probably
            // from a previously saved state.

            // If not, instantiate the first tab's content

            Fragment mFragment = getSupportFragmentManager().findFragmentByTag(
                    "detail");
            if (mFragment == null) {
            	
            	try {
                	
                	Class<?> c;
                	
                	if(DravirexEngineCommon.detailCLassName != null) {
        				c = Class.forName(DravirexEngineCommon.detailCLassName);
                	} else {
                		throw new Exception("detailClassName not set");
                	}
    				
                	mFragment = Fragment.instantiate(this, c.getName());
                	
    			} catch (Exception e) {
    				mFragment = Fragment.instantiate(this,
    		                DravirexEngineDetailFragment.class.getName());

    			}
                
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                ft.add(android.R.id.content, mFragment,
                        "detail");
                ft.commit();
            } else {

                // The fragment survived recreation but was just detached by the tab listener's
                // constructor, so it must be attached again to become visible.
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                ft.attach(mFragment);
                ft.commit();
            }

        } else {
            // Tab mode makes the action bar select a tab and call its listener; the saved "tab"
            // index then restores the tab that was last selected.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            if (savedInstanceState != null) {
                actionBar.setSelectedNavigationItem(savedInstanceState.getInt(
                        "tab", 0));
            }
        }
    }
	
	
	/**
	 * Returns TOUR_SUBCATEGORY_ID of the tour whose ID matches, parsed as int, or -1 when no row
	 * matches or the query or parse throws; with several rows the last one wins. The finally block
	 * closes both the cursor and the shared database connection even when reading fails.
	 */
	protected int getTourType( String id) {
    	int result = -1;
    	String checkForPoiComSql;
    	try {
			// look up the subcategory of the tour with the given id
			checkForPoiComSql = "SELECT TOUR_SUBCATEGORY_ID FROM DRAVIREX_TOURS WHERE ID = ?";
			Cursor stmt;
			stmt = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(checkForPoiComSql , 
											  new String[] {
							id});
			
			try {
			while (stmt.moveToNext()) {
				String subCat = stmt.getString(0);
				 result = Integer.parseInt(subCat);
		
			}
			} finally {
			stmt.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
			}
			
			
			return result;
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		
		return result;
    	
    }

	/**
	 * Ties one action bar tab to one fragment, identified by a tag in the fragment manager and
	 * created from a class name on first selection; on tab changes the fragment is attached or
	 * detached rather than destroyed, so its state is kept.
	 */
	private class DravirexTabListener<T extends Fragment> implements ActionBar.TabListener {
	    private Fragment mFragment;
	    private final SherlockFragmentActivity mActivity;
	    private final String mTag;
	    private final Class<?> mClass;

	    public DravirexTabListener(SherlockFragmentActivity activity, String tag, Class<?> c) {
	        mActivity = activity;
	        mTag = tag;
	        mClass = c;

	        // Check to see if we already have a fragment for this tab, probably
	        // from a previously saved state.  If so, deactivate it, because our
	        // initial state is that a tab isn't shown.
	        mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
	        if (mFragment != null && !mFragment.isDetached()) {
	            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
	            ft.detach(mFragment);
	            ft.commit();
	        }
	    }

	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	        if (mFragment == null) {
	            // If not, instantiate and add it to the activity
	        	Log.v("top21", mTag  + ": Fragment Add");
	            // A second lookup by tag picks up a fragment the manager holds but this listener
	            // has not seen yet, so it is attached instead of added twice.
	            mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
	            if (mFragment == null) {
	                mFragment = Fragment.instantiate(mActivity, mClass.getName());
	                ft.add(android.R.id.content, mFragment, mTag);
	            } else {
	            	Log.v("top21", "Fragment Restored and Attached");
	                ft.attach(mFragment);
	            }
	        } else {
	            // If it exists, simply attach it in order to show it
	        	Log.v("top21", mTag + ": Fragment Attach");
				ft.attach(mFragment);
	        }
	        
	        // After the fragment switch, the same position is pushed into the collapsed tab
	        // spinner so the entry it shows matches the selected tab.
	        int position = tab.getPosition();
	        selectInSpinnerIfPresent(position, true);
	    }
	    
	    
	    
	    // Selects the tab in the action bar's collapsed tab spinner via reflection
	    private void selectInSpinnerIfPresent(int position, boolean animate) {
	    	// Walks private fields by reflection: the action bar view's mTabScrollView, then its
	    	// mTabSpinner, then calls setSelection(int, boolean) and requestLayout declared on the
	    	// spinner's superclass. The library's action bar view is tried first, then the
	    	// platform one found through the "action_bar" id. A null scroll view or spinner ends
	    	// the method early, and reflection failures are only logged.
	    	Field mTabScrollViewField, mTabSpinnerField;
	    	View actionBarView;
			try {
				actionBarView = findViewById(R.id.abs__action_bar);
				
				if(actionBarView == null) {
					int androidActionBarId = getResources().getIdentifier("action_bar","id","android");
					actionBarView = findViewById(androidActionBarId);
				}
				
				mTabScrollViewField = actionBarView.getClass().getDeclaredField("mTabScrollView");
				mTabScrollViewField.setAccessible(true);
				Object mTabScrollView = mTabScrollViewField.get(actionBarView);
				
				if (mTabScrollView == null) return;
				
				mTabSpinnerField = mTabScrollView.getClass().getDeclaredField("mTabSpinner");
				mTabSpinnerField.setAccessible(true);
				Object mTabSpinner = mTabSpinnerField.get(mTabScrollView);
				
				if (mTabSpinner == null) return;
				
				Method setSelectionMethod = mTabSpinner.getClass().getSuperclass().getDeclaredMethod("setSelection", int.class, boolean.class);
				setSelectionMethod.invoke(mTabSpinner, position, animate);
				
				Method requestLayoutMethod = mTabSpinner.getClass().getSuperclass().getDeclaredMethod("requestLayout");
				requestLayoutMethod.invoke(mTabSpinner);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	    	Log.v("top21", mTag + ": OnTabUnselected");
	        // Detaching keeps the fragment in the manager, so the next onTabSelected finds it by
	        // tag and attaches it with its state intact.
	        if (mFragment != null) {
	        	Log.v("top21", mTag  + ": Fragment Detach");
	            // Detach the fragment, because another one is being attached
	            ft.detach(mFragment);
	        }
	    }

	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	        // User selected the already selected tab. Usually do nothing.
	    }
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the selected tab index read back in onCreate, plus the three fields under the
        // keys onCreate expects.
        outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());

        outState.putInt("id", id);
        outState.putInt("type", detail_type);
        outState.putBoolean("qr_code", fromQR);
    }
}
