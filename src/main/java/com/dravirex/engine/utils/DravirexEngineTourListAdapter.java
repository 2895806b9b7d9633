/*
 * Flattens a category-keyed map of beans into one ordered list and renders each entry as a list
 * row. setObjectsWithCategoryData rebuilds the flat list in a fixed order: sponsor items, an
 * optional "near" header, tours, POIs, then magazine items. Within each group, categories follow
 * the TreeMap's key order. getView chooses between two row layouts through getItemViewType: an
 * extra-large header, or a shared cell that shows either a section header or an item filled in by
 * the bean's exact class. Clicks and context menus are handed to the optional
 * DravirexEngineTourListAdapterInterface registered through setInterface.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.regionactivity.DravirexEngineRegion;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.subregionactivity.DravirexEngineSubRegion;

import de.torderen.tourguide.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

public class DravirexEngineTourListAdapter extends ArrayAdapter<DravirexEngineBean>{

	/**
	 * Flat backing list; getItem and getCount read this list rather than ArrayAdapter's own
	 * storage, which stays empty because the super constructor is given no objects.
	 */
	public ArrayList<DravirexEngineBean> objects = null;
	/**
	 * Marker drawables keyed by the subcategory id as a string; the category id is not part of the
	 * key, so beans sharing a subcategory id get whichever marker was cached first.
	 */
	private HashMap<String, Drawable> listViewMarkerCache = new HashMap<String, Drawable>();

	// UNIVERSAL IMAGE LOADER
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Options shared by every thumbnail: the view is reset before loading so a recycled cell drops
	 * its old image. Images are cached in memory and on disk and decoded as RGB_565, two bytes per
	 * pixel instead of four. Empty URIs show a transparent image, and a stub shows while loading.
	 * Scaling uses integer sampling, followed by a 300 ms fade-in.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
	.resetViewBeforeLoading(true)
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.showImageForEmptyUri(android.R.color.transparent)
	.showStubImage(DravirexEngineCommon.preLoadDrawableSmall)  // CUSTOM IMAGE HERE
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.displayer(new FadeInBitmapDisplayer(300)) // FadeIn Animation
	.build();

	// constructor
	public DravirexEngineTourListAdapter(Context c, HashMap<String, TreeMap<String,ArrayList<DravirexEngineBean>>> objectsWithCategory){
		// The layout id given to super is never used, since getView inflates its own layouts.
		super(c, android.R.layout.simple_list_item_1);
		objects = new ArrayList<DravirexEngineBean>();
		// Fills the list at once; a null map leaves the adapter with zero rows.
		setObjectsWithCategoryData(objectsWithCategory);
	}


	public void setObjectsWithCategoryData(HashMap<String, TreeMap<String,ArrayList<DravirexEngineBean>>> objectsWithCategory){

		// Clearing first means each call replaces the previous contents instead of appending to
		// them.
		objects.clear();

		if(objectsWithCategory != null){
			
			// Sponsor items are optional; TreeMap key sets iterate in sorted key order, so
			// categories come out in that order within each group.
			if(objectsWithCategory.get("adSponsorItems")!=null){
				
				Set<String> adSponsorItems = objectsWithCategory.get("adSponsorItems").keySet();
				
				for (String category : adSponsorItems) {
					objects.addAll( objectsWithCategory.get("adSponsorItems").get(category));
				}
			}
			
			// "near" header, only on the detail page
			if (DravirexEngineCommon.showNearbyHeader && getContext() instanceof DravirexEngineDetailFragmentManager){
				// Added only when the adapter's context is a DravirexEngineDetailFragmentManager
				// and the nearby flag is on. It is the only source of type 1 rows shown here.
				DravirexEngineBean nearSection = new DravirexEngineBean(getString(R.string.NEAR), true);
				nearSection.setExtraLargeHeader();
				objects.add(nearSection);
			}

			// TOUREN ITEMS   ( CATEGORIES SORTING FOR ITEMS )
			Set<String> tourenItems = objectsWithCategory.get("Touren").keySet();
			for (String category : tourenItems) {
				objects.addAll( objectsWithCategory.get("Touren").get(category));
			}
			// POI ITEMS  ( CATEGORIES SORTING FOR ITEMS )
			for (String category : objectsWithCategory.get("POI").keySet()) {
				objects.addAll( objectsWithCategory.get("POI").get(category));
			}
			// MAGAZIN ITEMS  ( CATEGORIES SORTING FOR ITEMS )
			if(objectsWithCategory.get("Magazin")!=null){
				for (String category : objectsWithCategory.get("Magazin").keySet()) {
					objects.addAll( objectsWithCategory.get("Magazin").get(category));
				}
			}
		}
	}

	// custom interface
	private DravirexEngineTourListAdapterInterface adapterInterface = null;
	/**
	 * Without an interface, rows get no click or context-menu handlers and the info icon gets no
	 * listener.
	 */
	public void setInterface(DravirexEngineTourListAdapterInterface adapterInterface){
		this.adapterInterface = adapterInterface;
	}


	@Override
	public DravirexEngineBean getItem(int position){
		// Reads the flat list directly; a position outside 0..size-1 throws
		// IndexOutOfBoundsException.
		return objects.get(position);
	}

	@Override
	public int getCount(){
		return objects.size();
	}

	private String getString(int resId){
		return getContext().getString(resId);
	}

	@Override
	public int getViewTypeCount(){
		// Two view types let ListView recycle header views only into header rows and cell views
		// only into cell rows; the casts in getView depend on this split.
		return 2;
	}

	@Override
	public int getItemViewType(int position){
		// Type 1 is only for extra-large headers; ordinary section headers are type 0 and share
		// the cell layout with items.
		return getItem(position).isExtraLargeHeader() == true ? 1 : 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View viewToReturn = null;
		

		if (getItemViewType(position) == 1){


			if (convertView == null){
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so the view is created only once per recycled header
				// view and then reused.
				convertView = vi.inflate(R.layout.extralarge_header, null);
			}

			DravirexEngineBean header = getItem(position); 

			TextView title = (TextView)convertView.findViewById(R.id.extraLargeHeaderTitleText);
			title.setText(header.getTile());
			Typeface font = DravirexEngineTypefaces.get(getContext(), DravirexEngineCommon.SANS_OT_BOLD);
			title.setTypeface(font);

			ImageView headerImage = (ImageView)convertView.findViewById(R.id.extraLargeHeaderImage);



			// An imageRES of -1 means the header has no image. VISIBLE is set explicitly in the
			// other case because a recycled header may have been hidden before.
			if (header.getImageRES() == -1)
			{
				headerImage.setVisibility(View.GONE);
			} else
			{
				headerImage.setVisibility(View.VISIBLE);
				headerImage.setImageResource(header.getImageRES());
			}
			viewToReturn = convertView;
		}
		else{

			



			RelativeLayout cellLinearLayout;

			//neue zelle erzeugen da kein recyclebarer view uebergeben wurde.
			if (convertView == null){
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cellLinearLayout = (RelativeLayout) vi.inflate(R.layout.list_item, null);

				viewToReturn = cellLinearLayout;
			}
			else{
				
				// Because of the two view types, a recycled view here always comes from a type-0
				// row, so it is the RelativeLayout inflated in the branch above.
				cellLinearLayout = (RelativeLayout) convertView;
				viewToReturn = cellLinearLayout;
			}






			// Every cell holds both an item view and a header view; one of the two is shown,
			// depending on whether the bean is a section header.
			DravirexEngineListViewTourPOIItem removeableListItem = (DravirexEngineListViewTourPOIItem) cellLinearLayout.findViewById(R.id.list_item_item);
			// The snowflake is hidden on every bind so a recycled cell never keeps one from an
			// earlier POI; only the POI branch shows it again.
			removeableListItem.hideSchneeflocke(true);
			
			DravirexEngineListViewHeader removeableListHeader = (DravirexEngineListViewHeader) cellLinearLayout.findViewById(R.id.list_item_header);

			// A new StateListDrawable is built on every bind. Selected and pressed use the color
			// of the bean's class. Classes are compared exactly, so a subclass, or any other
			// class, gets only the white idle state.
			if(DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView){
				// selection colors by item type
				StateListDrawable cellSelectionStateList = new StateListDrawable();

				if(objects.get(position).getClass().equals(DravirexEngineTour.class)){
					cellSelectionStateList.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(DravirexEngineCommon.TOUR_COLOR));
					cellSelectionStateList.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(DravirexEngineCommon.TOUR_COLOR));
				}
				else if(objects.get(position).getClass().equals(DravirexEnginePOI.class) || objects.get(position).getClass().equals(DravirexEngineRegion.class) || objects.get(position).getClass().equals(DravirexEngineSubRegion.class)){
					cellSelectionStateList.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(DravirexEngineCommon.POIS_COLOR));
					cellSelectionStateList.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(DravirexEngineCommon.POIS_COLOR));
				}
				else if(objects.get(position).getClass().equals(DravirexEngineArticle.class)){
					cellSelectionStateList.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(DravirexEngineCommon.MAGAZIN_COLOR));
					cellSelectionStateList.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(DravirexEngineCommon.MAGAZIN_COLOR));
				}

				// Negative attributes mean the state is absent, so white applies only when the
				// cell is not selected, focused or pressed. States are matched in the order added,
				// so the colored states added above win over it.
				cellSelectionStateList.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, new ColorDrawable(Color.WHITE));
				removeableListItem.setBackgroundDrawable(cellSelectionStateList);
			}


			// Plain section headers reuse the cell, show only their title and get no click or
			// context-menu wiring.
			if (objects.get(position).isSectionHeader())
			{
				//hide the item, show header
				removeableListItem.setVisibility(View.GONE);
				removeableListHeader.setVisibility(View.VISIBLE);
				//set the title of the header
				removeableListHeader.setText(objects.get(position).getTile());
			} else
			{
				//show the item, hide the header
				createContextMenuAndClickListener(position, removeableListItem);
				removeableListHeader.setVisibility(View.GONE);
				removeableListItem.setVisibility(View.VISIBLE);


				if (objects.get(position).getClass().equals(DravirexEngineTour.class)){

					DravirexEngineTour dravirexTour = (DravirexEngineTour) objects.get(position);

					// Tours show the classic details block; in the new layouts the newer details
					// and the description are hidden for tours.
					removeableListItem.findViewById(R.id.tour_poi_content_tourDetails).setVisibility(View.VISIBLE);
					if( DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView ){
						removeableListItem.findViewById(R.id.tour_poi_content_tourDetails_new).setVisibility(View.GONE);
						removeableListItem.findViewById(R.id.tour_poi_content_description).setVisibility(View.GONE);
					}
					removeableListItem.setTitleText(dravirexTour.getTile());
					// The value and the unit string are joined with a space, for example a
					// distance of 12 and a unit "km" give "12 km".
					removeableListItem.setDistanceText(dravirexTour.getDistance() + " " + getString(R.string.tour_distance_unit));
					removeableListItem.setDurationText(dravirexTour.getTimeRequired() + " " + getString(R.string.tour_duration_unit));
					removeableListItem.setHeightText(dravirexTour.getAltitude() + " " + getString(R.string.tour_height_unit));
					removeableListItem.setMaxHeightText(dravirexTour.getMaxElevation() + " " + getString(R.string.tour_elevation_unit));


					ImageView regionImageView = removeableListItem.getThumImageView();
					String img_url = dravirexTour.getImageURL();

					// FOR LARGE IMAGES IN EXTRA LARGE LIST VIEW:
					if(DravirexEngineCommon.useNewExtraLargeLayoutForListView){
						// In the extra-large layout the thumbnail path segment is swapped, for
						// example ".../thumb_150/a.jpg" becomes ".../thumb_large/a.jpg".
						img_url = img_url.replace("/thumb_150/", "/thumb_large/");
					}

					// The tag holds the remote URL after the size swap and before the swap to a
					// local file below.
					regionImageView.setTag(img_url);

					String itemId = objects.get(position).getId();
					// When the tour was downloaded, its folder "<download path>/<id>/" exists and
					// the image is looked up there under the md5 of the URL. Only the folder's
					// existence is tested.
					String path = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + itemId + "/";
					File imageTourFolder = new File(path);
					if (imageTourFolder.exists()){
						img_url = path + DravirexEngineCoreUtils.md5(img_url + "");
					}
					if (!img_url.startsWith("http")){
						img_url = "file://" + img_url;
					}
					// Loading is asynchronous; the options reset the recycled ImageView first so
					// that a stale thumbnail does not show.
					imageLoader.displayImage(img_url, regionImageView, options);


					// SubcategoryMarker for both NEW Layouts:
					if (DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView){
						ImageView markerView = removeableListItem.getMarkerImageView();
						markerView.setVisibility(View.VISIBLE);
						// Category and subcategory are parsed as ints; a non-numeric value throws
						// NumberFormatException out of getView.
						int subcategory_id = Integer.parseInt(((DravirexEngineTour) objects.get(position)).getSubCategroy());
						int category_id = Integer.parseInt(((DravirexEngineTour) objects.get(position)).getCategory());
						// On a cache miss the "list" marker is built and stored; on a hit the same
						// drawable is simply put back under its key.
						Drawable markerDrawable = listViewMarkerCache.get(subcategory_id + "");
						if (markerDrawable == null){
							markerDrawable = DravirexEngineCoreUtils.getDravirexMarker(getContext(), category_id, subcategory_id, "list");
						} else {
							Log.v("top21", "marker: got from Cache");
						}
						listViewMarkerCache.put(subcategory_id + "", markerDrawable);
						markerView.setImageDrawable(markerDrawable);

					}
					if (DravirexEngineCommon.useNewExtraLargeLayoutForListView){
						// Levels 1, 2 and 3 map to easy, medium and hard, colored green, orange
						// and red. Any other level leaves the label null and hides the difficulty.
						int difficulty_level = dravirexTour.getDifficultyLevel();
						String stringDifficultyLevel = null;
						int texcolor = Color.BLACK;
						if (difficulty_level == 1){
							stringDifficultyLevel = getString(R.string.level_easy);
							texcolor = Color.rgb(97, 169, 0);
						} else if (difficulty_level == 2){
							stringDifficultyLevel = getString(R.string.level_medium);
							texcolor = Color.rgb(255, 168, 0);
						} else if (difficulty_level == 3){
							stringDifficultyLevel = getString(R.string.level_hard);
							texcolor = Color.rgb(189, 10, 10);
						}
						if (stringDifficultyLevel == null){
							removeableListItem.setDifficultyHidden();
						} else {
							removeableListItem.setDifficulty(stringDifficultyLevel, texcolor);
						}
					}


				} // ENDE ALS 'IF' OBJEKT EIN TOUR-OBJEKT IST



				else if(objects.get(position).getClass().equals(DravirexEnginePOI.class) || objects.get(position).getClass().equals(DravirexEngineRegion.class) || objects.get(position).getClass().equals(DravirexEngineSubRegion.class)){


					DravirexEngineBean poi = objects.get(position);

					// For POIs, regions and subregions the classic tour details are hidden. In the
					// new layouts the newer details show only for POIs, because regions and
					// subregions hide them again.
					removeableListItem.findViewById(R.id.tour_poi_content_tourDetails).setVisibility(View.GONE);

					if(DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView){
						removeableListItem.findViewById(R.id.tour_poi_content_tourDetails_new).setVisibility(View.VISIBLE);

						// regions and subregions show no tour details
						if (objects.get(position) instanceof DravirexEngineRegion || objects.get(position) instanceof DravirexEngineSubRegion){
							removeableListItem.findViewById(R.id.tour_poi_content_tourDetails_new).setVisibility(View.GONE);
						}
						removeableListItem.findViewById(R.id.tour_poi_content_description).setVisibility(View.VISIBLE);
						removeableListItem.setDescriptionText(poi.getDescription());
						// Only POIs carry a position, so regions and subregions keep whatever
						// position text the view already has.
						if(poi instanceof DravirexEnginePOI) removeableListItem.setPositionText( ((DravirexEnginePOI) poi).getPosition() );
					}


					removeableListItem.setTitleText(poi.getTile());


					ImageView regionImageView = removeableListItem.getThumImageView();
					String img_url = poi.getImageURL();

					// Here the tag holds the URL as it stood before the size swap below.
					regionImageView.setTag(img_url);

					// FOR LARGE IMAGES IN EXTRA LARGE LIST VIEW:
					if(DravirexEngineCommon.useNewExtraLargeLayoutForListView) img_url = img_url.replace("/thumb_150/", "/thumb_large/");

					String itemId = objects.get(position).getId();
					// Downloaded POI images are looked up in the POI download folder, keyed by the
					// item id.
					String path = DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + itemId + "/";
					File imageTourFolder = new File(path);
					if (imageTourFolder.exists()){
						img_url = path + DravirexEngineCoreUtils.md5(img_url + "");
					}
					if (!img_url.startsWith("http")){
						img_url = "file://" + img_url;
					}
					imageLoader.displayImage(img_url, regionImageView, options);

					// Markers appear only for POIs in the new layouts. Regions, subregions and the
					// old layout hide the marker and the snowflake.
					if((DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView) && objects.get(position) instanceof DravirexEnginePOI){
						ImageView markerView = removeableListItem.getMarkerImageView();
						markerView.setVisibility(View.VISIBLE);
						int subcategory_id = Integer.parseInt(((DravirexEnginePOI) objects.get(position)).getSubCategory());
						int category_id = Integer.parseInt(((DravirexEnginePOI) objects.get(position)).getCategory());
						Drawable markerDrawable = listViewMarkerCache.get(subcategory_id + "");
						if (markerDrawable == null) {
							markerDrawable = DravirexEngineCoreUtils.getDravirexMarker(getContext(), category_id, subcategory_id, "list");
						}
						listViewMarkerCache.put(subcategory_id + "", markerDrawable);
						markerView.setImageDrawable(markerDrawable);

						// The snowflake shows only when the global flag is on and the POI reports
						// winter operation; otherwise it stays hidden from the start of the bind.
						if(DravirexEngineCommon.SHOW_WINTER_OPERATION && poi instanceof DravirexEnginePOI && ((DravirexEnginePOI) poi).hasWinterOperation()){
							removeableListItem.hideSchneeflocke(false);
						}

					} else {
						// hide Markerview if total old liste
						removeableListItem.getMarkerImageView().setVisibility(View.GONE);
						removeableListItem.hideSchneeflocke(true);
					}
				} // ENDE ALS 'ELSE IF' OBJEKT EIN POI-OBJEKT IST


				else if(objects.get(position).getClass().equals(DravirexEngineArticle.class)){


					DravirexEngineBean article = objects.get(position);

					// The exact-class check above makes this cast succeed.
					DravirexEngineArticle mag = (DravirexEngineArticle)article;
					removeableListItem.findViewById(R.id.tour_poi_content_tourDetails).setVisibility(View.GONE);



					if(DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView){
						removeableListItem.findViewById(R.id.tour_poi_content_tourDetails_new).setVisibility(View.GONE);
						removeableListItem.findViewById(R.id.tour_poi_content_description).setVisibility(View.VISIBLE);
						removeableListItem.setDescriptionText(mag.getDescription());
					}

					removeableListItem.setTitleText(mag.getTile());

					ImageView regionImageView = removeableListItem.getThumImageView();
					ImageView markerView = removeableListItem.getMarkerImageView();

					String img_url = mag.getImageURL();

					// FOR LARGE IMAGES IN EXTRA LARGE LIST VIEW:
					if(DravirexEngineCommon.useNewExtraLargeLayoutForListView) img_url = img_url.replace("/thumb_150/", "/thumb_large/");

					regionImageView.setTag(img_url);

					String itemId = objects.get(position).getId();

					// Downloaded article images are looked up in the article download folder,
					// keyed by the item id.
					String path = DravirexEngineCoreUtils.getDownloadArticleFolderPath() + "/" + itemId + "/";
					File imageTourFolder = new File(path);
					if (imageTourFolder.exists()){
						img_url = path + DravirexEngineCoreUtils.md5(img_url + "");
					}
					if (!img_url.startsWith("http")){
						img_url = "file://" + img_url;
					}
					imageLoader.displayImage(img_url, regionImageView, options);

					if(DravirexEngineCommon.useNewLayoutForListView || DravirexEngineCommon.useNewExtraLargeLayoutForListView){
						// Articles have no marker; clearing the drawable removes one left over
						// from a recycled tour or POI row, while the visibility is left as it was.
						markerView.setImageDrawable(null);
					}
				} // ENDE ALS 'ELSE IF' OBJEKT EIN MAGAZIN-OBJEKT IST






				// CHECK IF EVENT IS REGION:  -> if yes -> no download option (unless the extra large layout is used)
				if( (objects.get(position).getClass().equals(DravirexEngineRegion.class) || objects.get(position).getClass().equals(DravirexEngineSubRegion.class)) && !DravirexEngineCommon.useNewExtraLargeLayoutForListView ){
					removeableListItem.findViewById(R.id.tour_poi_content_download).setVisibility(View.GONE);
				}

				else{

					// DOWNLOADABLE:
					if (DravirexEngineCommon.downloadableTousAndPois && !DravirexEngineCommon.useNewLayoutForListView && !DravirexEngineCommon.useNewExtraLargeLayoutForListView){
						if (removeableListItem.getInfoImageView() != null){
							removeableListItem.getInfoImageView().setVisibility(View.VISIBLE);
							// The click behaviour itself comes from the interface, which receives
							// the bean and the icon.
							setOnClickOnAccessoryView(position, removeableListItem.getInfoImageView());
						}
					}
					else{
						if (removeableListItem.getInfoImageView() != null){
							removeableListItem.getInfoImageView().setVisibility(View.GONE);
						}
					}

				}  // ENDE ELSE (WENN DOWNLOAD-OPTION ANGEZEIGT WIRD, WENN EVENT NICHT REGION)
			} // ENDE VON 'ELSE' (WENN OBJEKT KEIN HEADER IST)
		} // ENDE VOM ASCHLUSS WENN OBJEKT NICHT EXTREMLARGE IST



		// Each branch above sets viewToReturn, so a row view is returned for every type.
		return viewToReturn;
	}

	/**
	 * sets the onClickListener on the info imageView, to show the context menu of the item (if available)
	 * 
	 * @param position
	 * @param cellAccessoryView
	 */
	private void setOnClickOnAccessoryView(final int position,final ImageView cellAccessoryView){
		if (adapterInterface != null){
			// Does nothing when no interface has been set.
			adapterInterface.tourList_setOnClickOnAccessoryView(getItem(position), cellAccessoryView);
		}
	}

	/**
	 * sets the onClickListener on the cell itself, where the context menu will be displayed and opened on clicking and holding
	 * 
	 * @param position
	 * @param cellLinearLayout
	 */
	private void createContextMenuAndClickListener(final int position,final DravirexEngineListViewTourPOIItem cellLinearLayout){
		if (adapterInterface != null){
			// Does nothing when no interface has been set; it is called on every bind of a
			// non-header item, so implementations may replace listeners on recycled views.
			adapterInterface.tourList_createContextMenuAndClickListener(getItem(position), cellLinearLayout);
		}
	}





	//interface
	public interface DravirexEngineTourListAdapterInterface{
		/**
		 * Receives the bean and the info icon so the implementation can attach a click listener.
		 */
		public void tourList_setOnClickOnAccessoryView(final DravirexEngineBean poiObject,final ImageView cellAccessoryView);
		/**
		 * Receives the bean and its item view so the implementation can attach a click listener
		 * and a context menu.
		 */
		public void tourList_createContextMenuAndClickListener(final DravirexEngineBean poiObject,final DravirexEngineListViewTourPOIItem cellLinearLayout);
	}

}
