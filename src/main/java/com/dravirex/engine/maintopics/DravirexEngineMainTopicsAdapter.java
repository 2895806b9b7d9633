package com.dravirex.engine.maintopics;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.DravirexGalleryViewPager;
import com.dravirex.engine.utils.DravirexGalleryViewPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import de.torderen.tourguide.R;

import java.util.ArrayList;

public class DravirexEngineMainTopicsAdapter extends BaseAdapter {

	/**
	 * Must be a DravirexEngineMainTopicsActivity, because the load callback casts it to one.
	 */
	private Context context = null;
	
	private LayoutInflater inflater;
	/**
	 * Stays null until setData is called; getCount then returns 0.
	 */
	private ArrayList<DravirexEngineMainTopicsElement> data = null;

	
	// View types:
	//			0: title
	//			1: image
	//			2: description
	//			3: empty placeholder until all descriptions are loaded
	
	
	int webViewsLoaded = 0;
	/**
	 * Switched to true once and never reset; it decides whether title and image rows show as
	 * placeholders.
	 */
	private boolean onLoaded = false;
	

	
	public DravirexEngineMainTopicsAdapter(Context context, LayoutInflater inflater) {
		this.context = context;
		this.inflater = inflater;
	}
	
	
	public void setData(ArrayList<DravirexEngineMainTopicsElement> data) {
		this.data = data;

	}


	@Override
	public int getCount() {

		
		int count = 0;
		
		if(data == null) {
			Log.v("breakdevHOTEL", "mainTopicsAdapter getCount: 0");
			
		} else {
			// Three rows per topic; for example, 2 topics give 6 rows.
			count = data.size()*3;
			Log.v("breakdevHOTEL", "mainTopicsAdapter getCount: "+count);

		}
		

		return count;
	}


	@Override
	public DravirexEngineMainTopicsElement getItem(int pos) {
		
		// Integer division maps each group of three rows to one topic; for example, rows 3, 4 and
		// 5 map to topic 1.
		int index = pos/3;
		
		
		
		if(data == null || data.size() <= index || data.get(index)==null) return null;
		else return data.get(index);
	}


	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0;
	}


	@Override
	public int getViewTypeCount() {
		// Four types, the placeholder included, so the ListView recycles each kind of row only
		// into the same kind.
		return 4;
	}


	@Override
	public int getItemViewType(int position) {
		
	
		int index = position/3;
		
		// This works out to position % 3; for example, position 7 gives index 2 and (8 - 6) - 1 =
		// 1, an image row.
		int type = ((position+1)-(index*3))-1;
		
		// Description rows keep type 2 even before loading, because their WebViews must exist to
		// load and report ready.
		if(onLoaded == false && type != 2) type = 3;
		
		return type;
	
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		View row=null;
		MainTopicsViewHolder holder;
		
		int type = getItemViewType(position);
		DravirexEngineMainTopicsElement element = getItem(position);
		
		
		Log.v("breakdevHOTEL", "mainTopicsAdapter getView Type "+type);
		
		
		if(type == 3) {
			
			// A new empty view each time; convertView is not reused for placeholders.
			row = new View(context);
			
			
		} else if(type == 0) {
		
			// A new row is inflated only when there is nothing to recycle; otherwise the holder
			// comes from the recycled row's tag.
			if(convertView == null) {
				
				row = inflater.inflate(R.layout.maintopics_title, null);
				holder = new MainTopicsViewHolder();
				
				holder.title = (TextView) row.findViewById(R.id.titleTV);
				holder.subTitle = (TextView) row.findViewById(R.id.subtitleTV);
				
				holder.title.setTypeface(DravirexEngineTypefaces.get(context, DravirexEngineCommon.SANS_OT_BOLD));
				holder.subTitle.setTypeface(DravirexEngineTypefaces.get(context, DravirexEngineCommon.SANS_OT));
				
				row.findViewById(R.id.linLay).setBackgroundColor(Color.LTGRAY);
				
				row.setTag(holder);
				
				
			} else {
				
				row = convertView;
				holder = (MainTopicsViewHolder) row.getTag();
				
			}
			
			
			if(element != null && holder != null) {
				
				holder.title.setText(element.getTitle());
				holder.subTitle.setText(element.getSlogan());
				
				
			}
			
		} else if(type == 1) {
			   
			if(convertView == null) {
				row = inflater.inflate(R.layout.maintopics_image_vp, null);
				holder = new MainTopicsViewHolder();
				
				holder.imageViewPager = (DravirexGalleryViewPager) row.findViewById(R.id.gallery);
				holder.cpi = (CirclePageIndicator) row.findViewById(R.id.galleryPI);
				
				row.setTag(holder);
				
			} else {
				
				row = convertView;
				holder = (MainTopicsViewHolder) row.getTag();
				
			}
			
			if(element != null && holder != null) {
				
				DravirexGalleryViewPagerAdapter viewPagerAdapter = (DravirexGalleryViewPagerAdapter) holder.imageViewPager.getAdapter();
				// The first bind of a pager creates its gallery adapter; a recycled pager keeps
				// its adapter and only swaps images.
				if(viewPagerAdapter == null) {
					
					
					viewPagerAdapter = new DravirexGalleryViewPagerAdapter(element.getImages());
					
					holder.imageViewPager.setAdapter(viewPagerAdapter);
					holder.cpi.setViewPager(holder.imageViewPager);
					holder.cpi.setCurrentItem(0);
				
				} else {
					
					// Equal image lists skip the reset, so the current page stays; a different
					// list rebinds the pager and goes back to page 0.
					if(!viewPagerAdapter.getImages().equals(element.getImages())) {
						viewPagerAdapter.setImages(element.getImages());
						holder.imageViewPager.setAdapter(viewPagerAdapter);
						holder.cpi.setViewPager(holder.imageViewPager);
						holder.cpi.setCurrentItem(0);
					}
				}
				
				
			}
			
		} else if(type == 2) {
			
			if(convertView == null) {
				row = inflater.inflate(R.layout.maintopics_description, null);
				holder = new MainTopicsViewHolder();
				
				holder.contentWV = (WebView) row.findViewById(R.id.descriptionWV);
		       
				holder.contentWV.getSettings().setJavaScriptEnabled(true);
				
				holder.contentWV.setWebViewClient(new MainWebViewClient());
				
				row.setTag(holder);
				
			} else {
				
				row = convertView;
				holder = (MainTopicsViewHolder) row.getTag();
				
			}
			
			if(element != null && holder != null) {
				// A recycled WebView that already has this element's content is not reloaded.
				if(holder.loadedElement != element || holder.contentWV.getContentHeight()<=0) {
					holder.loadedElement = element;
					
					
					// The page reports "ready://<height>" once it has finished loading
					String descImage = "<!DOCTYPE html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=0\" name=\"viewport\"><link href='./css/iphone.css' media='screen, projection' rel='stylesheet' type='text/css'><link href='./css/chambers.css' media='screen, projection' rel='stylesheet' type='text/css'><style type='text/css'>p{margin-bottom:7px;}body{margin-top:10px;margin-bottom:5px;width:95%;margin-left:5px;margin-right:5px}</style></head><body><script type=\"text/javascript\">window.onload = function() {window.location.href = \"ready://\" + document.body.scrollHeight;}</script>";
					
					// The description is inserted into the body as raw HTML.
					descImage += element.getDescription();
					
					descImage += "</body></html>";
					

					
					// The asset base URL makes the relative ./css links resolve under
					// dravirex_templates/css.
					holder.contentWV.loadDataWithBaseURL("file:///android_asset/dravirex_templates/", descImage , "text/html", "UTF-8",null);
					
				}
			}
			
		}
		
		
		return row;
	}
	
	
	/**
	 * loadedElement records which topic's HTML the row's WebView holds.
	 */
	private class MainTopicsViewHolder {
		TextView title = null, subTitle = null;
		DravirexGalleryViewPager imageViewPager = null;
		CirclePageIndicator cpi = null;
		WebView contentWV = null;
		DravirexEngineMainTopicsElement loadedElement = null;
	}
		
	
	private class MainWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			 Log.v("breakdevHOTEL", "overrideURL="+url);
			 if(url.contains("ready://")) {

			      webViewsLoaded++;
			      
			      // Once every description has loaded, show the full list
			      if(data != null && webViewsLoaded >= data.size()) {
			    	  
			    	    // The Handler posts to the looper of the current thread and runs the block
			    	    // 100 ms later.
			    	    Handler handler = new Handler();
						handler.postDelayed(new Runnable() {			
							@Override
							public void run() {
								
								 // Setting the flag before notifyDataSetChanged makes the rebuilt
								 // title and image rows use their real types.
								 onLoaded = true;
								 notifyDataSetChanged();
								 
								 // The adapter's context must be a
								 // DravirexEngineMainTopicsActivity, or this cast throws.
								 DravirexEngineMainTopicsActivity activity = (DravirexEngineMainTopicsActivity) context;
								 // Later ready reports still pass the >= check and repeat this
								 // call; the activity's nulled dialog keeps the dismiss from
								 // repeating.
								 activity.onLoaded();
							}
					    	  
					    }, 100);
			      }
				  
				 return true;
				 
			 }  
			 
			 // Every other URL gets WebViewClient's default handling.
			 return super.shouldOverrideUrlLoading(view, url);
		}
	}

}
