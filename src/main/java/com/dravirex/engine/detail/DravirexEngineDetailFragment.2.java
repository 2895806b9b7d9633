package com.dravirex.engine.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockFragment;
import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.RotatedTextView;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineDialogDismissInterface;
import com.dravirex.engine.utils.DravirexEngineRatingCountInterface;
import com.dravirex.engine.utils.DravirexEngineTourListAdapter;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.DravirexGalleryViewPager;
import com.dravirex.engine.utils.DravirexGalleryViewPagerAdapter;
import com.dravirex.engine.utils.DravirexVerticalHorizontalListView;
import com.viewpagerindicator.CirclePageIndicator;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class DravirexEngineDetailFragment extends SherlockFragment implements DravirexEngineDialogDismissInterface, DravirexEngineStartupListener, DravirexEngineRatingCountInterface {
	protected LinearLayout linearLayout;
	private RelativeLayout galleryWrapper;
	protected String localizedTitle = null;
	protected String localizedUrl = null;
	protected DravirexGalleryViewPager gallery;
	protected CirclePageIndicator cpi;
	protected WebView detailWebView;
	/**
	 * -10 marks an id or type not yet set; it matches no case in fetchData.
	 */
	protected int detail_id = -10;
	protected int detail_type = -10;
	protected String resultAfterInsertIntoTemplate;
	protected ArrayList<String> galleryURLs = new ArrayList<String>();
	protected Boolean forceUpdateUI = false;
	protected DravirexVerticalHorizontalListView wrapperLayout;
	
	protected TextView title_textView;
	protected String qr_addon = "";
	protected HashMap<String, TreeMap<String,ArrayList<DravirexEngineBean>>> nearbyItems = new HashMap<String, TreeMap<String,ArrayList<DravirexEngineBean>>>();
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Concatenating with "" turns the title into a String; a null title is stored as "null".
		outState.putString("title", ""+getSherlockActivity().getSupportActionBar().getTitle());
		outState.putInt("type", detail_type);
		outState.putInt("id", detail_id);
		outState.putString("qr_addon", qr_addon);
		super.onSaveInstanceState(outState);        
    }
	
	/**
	 * Builds a new wrapper, pager and indicator on each call and replaces the fields that held the
	 * previous ones.
	 */
	protected RelativeLayout getGalleryWrapper() {
		galleryWrapper = new RelativeLayout(getSherlockActivity());
		RelativeLayout.LayoutParams galleryWrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		galleryWrapper.setLayoutParams(galleryWrapperParams);
			
		gallery = new DravirexGalleryViewPager(getSherlockActivity());
		LinearLayout.LayoutParams imageViewPagerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),250));
		gallery.setLayoutParams(imageViewPagerLayoutParams);
		galleryWrapper.addView(gallery);
		
		cpi = new CirclePageIndicator(getSherlockActivity());
		cpi.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10),
				DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		 
		// Place the page indicator at the top or the bottom of the gallery
		if(DravirexEngineCommon.detailViewIconsAtTop)
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		else
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
		cpi.setLayoutParams(params);

		galleryWrapper.addView(cpi);
		return galleryWrapper;
	}
	
	/**
	 * Loads the gallery items
	 */
	protected void initGallery() {
		if(galleryURLs.size() > 0) {
			Log.v("top21", "init gallery items: "+galleryURLs.toString());
			
			// The first image is shown, and the indicator follows the pager's pages.
			gallery.setAdapter(new DravirexGalleryViewPagerAdapter(galleryURLs));
			gallery.setCurrentItem(0);
			cpi.setViewPager(gallery);
			// A single image needs no page indicator, so it is hidden.
			if(galleryURLs.size() == 1) 
				cpi.setVisibility(View.GONE);
		} else {
			// Hide the gallery wrapper because we don't have any gallery items
			linearLayout.removeView(galleryWrapper);
			// After this, the gallery, indicator and wrapper fields stay null until generateUI
			// builds them again.
			galleryWrapper = null;
			cpi = null;
			gallery = null;
		}
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi", "NewApi" })
	protected ListView generateUI() {
		Log.v("top21", "DravirexEngineDetailFragment: generateUI");
		
		wrapperLayout = new DravirexVerticalHorizontalListView(getSherlockActivity());
		if (Build.VERSION.SDK_INT >= 11) {
			// Blocks focus on child views such as the WebView, so taps reach the list's item click
			// listener.
			wrapperLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}

		wrapperLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		wrapperLayout.setBackgroundColor(Color.WHITE);
		
		wrapperLayout.setScrollingCacheEnabled(false);
		wrapperLayout.setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
		wrapperLayout.setCacheColorHint(Color.WHITE);
		
		if(linearLayout != null) {
			linearLayout.removeAllViews();
			linearLayout = null;
		}
		
		linearLayout = new LinearLayout(getSherlockActivity());
		linearLayout.setBackgroundColor(Color.WHITE);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		wrapperLayout.setVisibility(View.INVISIBLE);
		
		galleryWrapper = getGalleryWrapper();
		// The gallery wrapper gets id 1 and the title gets id 2 because the RelativeLayout rules
		// below use BELOW 1 and RIGHT_OF 2; changing either id breaks the title layout.
		galleryWrapper.setId(1);
		
		if(DravirexEngineCommon.addNativeTitleToDetailView) {
			RelativeLayout rLayoutTitle = new RelativeLayout(getSherlockActivity());
			rLayoutTitle.addView(galleryWrapper);
			
			final float scale = getResources().getDisplayMetrics().density;
			// Converts dp to pixels, adding 0.5 before the int cast to round. At density 1.5, 5dp
			// gives 7.5 + 0.5 = 8px. For negatives the cast truncates toward zero, so -10dp gives
			// -14.5, which becomes -14px.
			int dp_5 = (int) (5 * scale + 0.5f);
			int dp_m10 = (int) (-10 * scale + 0.5f);
			int dp_10 = (int) (10 * scale + 0.5f);
			int dp_20 = (int) (20 * scale + 0.5f);
			int dp_1000 = (int) (1000 * scale + 0.5f);
			int dp_m50 = (int) (-50 * scale + 0.5f);
			int dp_50 = (int) (50 * scale + 0.5f);
			int dp_250 = (int) (250 * scale + 0.5f);
			
			title_textView = new TextView(getSherlockActivity());
			title_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			title_textView.setBackgroundColor(Color.WHITE);
			title_textView.setWidth(dp_250);
			title_textView.setId(2);
			title_textView.setPadding(dp_10,dp_5,dp_5,0);
			title_textView.setMinHeight(dp_50);
			title_textView.setGravity(android.view.Gravity.CENTER_VERTICAL);
			title_textView.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.MAIN_SPLASH_TITLE_FONT));
			
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// A -50dp top margin pulls the title up over the bottom of the 250dp gallery.
			titleParams.setMargins(0, dp_m50, 0, 0);

	        titleParams.addRule(RelativeLayout.BELOW,1);
	        rLayoutTitle.addView(title_textView,titleParams);
	        
	        RotatedTextView emptyTextView = new RotatedTextView(getSherlockActivity(),2);
	        emptyTextView.setBackgroundColor(Color.WHITE);
	        emptyTextView.setHeight(dp_20);
	        emptyTextView.setWidth(dp_1000);
			
			RelativeLayout.LayoutParams emptyTVParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

	        emptyTVParams.addRule(RelativeLayout.RIGHT_OF,2);
	        emptyTVParams.addRule(RelativeLayout.BELOW,1);
	        // The strip sits right of the title and below the gallery, shifted up and left by
	        // 10dp.
	        emptyTVParams.setMargins(dp_m10, dp_m10, 0, 0);
	        rLayoutTitle.addView(emptyTextView,emptyTVParams);
			
			linearLayout.addView(rLayoutTitle);
		} else
			linearLayout.addView(galleryWrapper);
		
		detailWebView = new WebView(getSherlockActivity());
		detailWebView.getSettings().setJavaScriptEnabled(true);
		detailWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		detailWebView.setBackgroundColor(Color.WHITE);
		detailWebView.setWebViewClient (new DetailWebViewClient());
		linearLayout.addView(detailWebView);

		// The header is added while no adapter is set, because older ListView versions reject
		// addHeaderView once a plain adapter is present. The second call makes the list show the
		// header with no rows.
		wrapperLayout.setAdapter(null);
		wrapperLayout.addHeaderView(linearLayout);
		wrapperLayout.setAdapter(null);
		
		// True only when the runtime class is exactly this class, since a subclass is never
		// assignable from its parent; subclasses skip the title and the forced update here.
		if(this.getClass().isAssignableFrom(DravirexEngineDetailFragment.class) && resultAfterInsertIntoTemplate != null && !resultAfterInsertIntoTemplate.equals("")) {
			getSherlockActivity().getSupportActionBar().setTitle(localizedTitle);
			forceUpdateUI = true;
		}
	
		return wrapperLayout;
	}
		
	protected void fetchData() {
		try {
			int detailType = detail_type;
			// Resetting to "" means updateUI never sees null. A detail that is missing or fails
			// leaves "", which skips the title, the nearby queries and the WebView load.
			resultAfterInsertIntoTemplate = "";

			Log.v("EngineDetailActivity",detailType+" es el detail type");
			// Types 0 and 6 both load a region: 0 always uses region 0, 6 uses detail_id. Types 3
			// and 4 differ only in the flag passed to getSubCategory. Any other value, including
			// the initial -10, loads nothing.
			switch(detailType) {
				case 0:
					resultAfterInsertIntoTemplate = getRegionDetail(0);
					break;
				case 1:
					resultAfterInsertIntoTemplate = getTourDetail();
					// Title and nearby items are fetched only when the detail template produced
					// content.
					if(!resultAfterInsertIntoTemplate.equals("")) {
						getTourTitle();
						if(DravirexEngineCommon.showNearbyElements) {
							fetchNearbyPOIS(false);
							fetchNearbyMagazin();
						}
					}
					break;
				case 2:			
					resultAfterInsertIntoTemplate = getPoiDetail();
					if(!resultAfterInsertIntoTemplate.equals("")) {
						getPOITitle();
						if(DravirexEngineCommon.showNearbyElements) {
							fetchNearbyPOIS(true);
							fetchNearbyTours();
							fetchNearbyMagazin();
						}
					}
					break;
				case 3:
					resultAfterInsertIntoTemplate = getSubCategory(false);
					break;
				case 4:
					resultAfterInsertIntoTemplate = getSubCategory(true);
					break;
				case 5:
					resultAfterInsertIntoTemplate = getArticleDetail();
					if(!resultAfterInsertIntoTemplate.equals("")) {
						getArticleTitle();
						if(DravirexEngineCommon.showNearbyElements) {
							fetchNearbyPOIS(false);
							fetchNearbyTours();
						}
					}
					
					break;
				case 6:
					resultAfterInsertIntoTemplate = getRegionDetail(detail_id);
					break;
				default:
					break;
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void updateUI() {
		if(title_textView != null) {
			title_textView.setText(localizedTitle);
			// The title colour follows the detail type: tours, POIs and articles each have their
			// own colour, and other types keep the default.
			if(detail_type == 1) 
				title_textView.setTextColor(DravirexEngineCommon.TOUR_COLOR);
			else if(detail_type == 2)
				title_textView.setTextColor(DravirexEngineCommon.POIS_COLOR);
			else if(detail_type == 5)
				title_textView.setTextColor(DravirexEngineCommon.MAGAZIN_COLOR);
		}
		Log.v("top21", "DravirexEngineDetailFragment: updateUI");
		
		int detailType = detail_type;
		
		Log.v("EngineDetailActivity",detailType+" es el detail type");
		
		boolean setAdapter = false;
		
		// The nearby list is used only when the page has content and at least one section has
		// items or a sponsor entry exists.
		if(!resultAfterInsertIntoTemplate.equals("") && nearbyItems != null && (nearbyItems.get("POI").size() > 0 || nearbyItems.get("Touren").size() > 0 || nearbyItems.get("Magazin").size() > 0 ||nearbyItems.get("adSponsorItems") != null)) {
			final DravirexEngineTourListAdapter tourListAdapter = new DravirexEngineTourListAdapter(getSherlockActivity(), nearbyItems);
			setAdapter = true;
			wrapperLayout.setAdapter(tourListAdapter);
			wrapperLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int clickedPosition, long id) {
					DravirexEngineBean bean = null;
					int position = clickedPosition;
					if(tourListAdapter!= null) {
						Log.v("top21","1clicked on row: "+clickedPosition);
						try {
							// The adapter returned here wraps the header, so positions count the
							// header at 0. The header has no data, so clicking it gives no bean
							// and does nothing.
							bean = (DravirexEngineBean)wrapperLayout.getAdapter().getItem(position);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						
						if(bean != null) {
							Log.v("top21","2clicked on row: "+clickedPosition);
							
							if(!bean.isSectionHeader()) {
								Log.v("top21","3clicked on row: "+clickedPosition);
								Intent intent = new Intent(getSherlockActivity(), DravirexEngineDetailFragmentManager.class);
								
								intent.putExtra("id", bean.getId());
								
								// Only articles, tours and POIs map to a detail type; any other
								// bean starts the activity with the id alone.
								if(bean instanceof DravirexEngineArticle) 
									intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN.getCode());
								else if(bean instanceof DravirexEngineTour)
									intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.TOUR.getCode());
								else if(bean instanceof DravirexEnginePOI)
									intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.POI.getCode());
								
								startActivity(intent);
							} 
						}
					}
				}
			});	
		}
		// With no nearby items, the listener and adapter are cleared so rows from an earlier
		// update do not remain.
		if(!setAdapter) {
			wrapperLayout.setOnItemClickListener(null);
			wrapperLayout.setAdapter(null);
		}
		
		initGallery();
		
		Log.v("DravirexEngineDetailActivity","resultAfterInsertIntoTemplate = "+resultAfterInsertIntoTemplate);
		// The asset base URL makes relative links in the template resolve inside
		// dravirex_templates.
		if(!resultAfterInsertIntoTemplate.equals("")) 
			detailWebView.loadDataWithBaseURL("file:///android_asset/dravirex_templates/", resultAfterInsertIntoTemplate, 
					"text/html", "UTF-8", null);
	}
	
	protected void getTourTitle() {
		try {
			String sql = "SELECT TITLE, URL FROM DRAVIREX_TOURS_TRANSLATION WHERE DRAVIREX_TOURS_TRANSLATION.ID = ? AND DRAVIREX_TOURS_TRANSLATION.LANG = ?";
			
			String id = detail_id+"";
			// If no row matches the id and language, getString throws and the exception is caught,
			// so the title and URL keep their previous values.
			Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql,new String[] {id,DravirexEngineCoreUtils.getSupportedLanguages()});
			stmt.moveToFirst();
			localizedTitle = stmt.getString(0);
			localizedUrl = stmt.getString(1);
			stmt.close();
			// The database connection is closed after each title lookup.
			DravirexEngineDatabaseConnector.getInstance().closeDB();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void getPOITitle() {
		try {
			String sql = "SELECT TITLE, URL FROM DRAVIREX_POIS_TRANSLATION WHERE ID = ? AND LANG = ?";
			
			String id = detail_id+"";
			Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql,new String[] {id,DravirexEngineCoreUtils.getSupportedLanguages()});
			stmt.moveToFirst();
			localizedTitle = stmt.getString(0);
			localizedUrl = stmt.getString(1);
			stmt.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the title only; localizedUrl is left as it was.
	 */
	protected void getArticleTitle() {
		try {
			String sql = "SELECT TITLE FROM DRAVIREX_ARTICLE_TRANSLATIONS WHERE ID = ? AND LANG = ?";
			
			String id = detail_id+"";
			Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql,new String[] {id,DravirexEngineCoreUtils.getSupportedLanguages()});
			stmt.moveToFirst();
			localizedTitle = stmt.getString(0);
			stmt.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
