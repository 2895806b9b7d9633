package com.dravirex.engine.info;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.map.DravirexEngineMapFragment;
import com.dravirex.engine.regionactivity.DravirexEngineRegion;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.sentresbeans.DravirexEngineSubcategory;
import com.dravirex.engine.sortresultactivity.DravirexEngineSortResultActivity;
import com.dravirex.engine.subregionactivity.DravirexEngineSubRegion;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineDialogDismissInterface;
import com.dravirex.engine.utils.DravirexEngineDownloadTourAndPOITask;
import com.dravirex.engine.utils.DravirexEngineFragmentManager;
import com.dravirex.engine.utils.DravirexEngineListViewTourPOIItem;
import com.dravirex.engine.utils.DravirexEngineTourListAdapter;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A retained fragment, set up in onActivityCreated, so resultHashMap, the filter state and
 * firstRun outlive a configuration change; it is the adapter's callback target and the listener
 * passed to every download task it starts.
 */
public class DravirexEngineInfoFragment extends SherlockFragment implements DravirexEngineDialogDismissInterface, DravirexEngineTourListAdapter.DravirexEngineTourListAdapterInterface {

    /**
     * Created in onCreateView over resultHashMap; its public objects list is the flat row list
     * that applyFilter fills and downloadAllItems reads.
     */
    private DravirexEngineTourListAdapter tourListAdapter;
    private ListView tourResultListView;
    private LinearLayout linearLayout;
    private RelativeLayout relativeLayout;
    /**
     * Inflated in onCreateView and made visible by onPostExecute only when more than one kind of
     * result exists, or on tours_season lists when any tour exists.
     */
    private LinearLayout filterBar;
    /**
     * Bottom label naming the active sort and filters; updateActiveFilterTV writes its text and
     * applyFilter recolours it to match the chosen type.
     */
    private TextView filtersActive;
    /**
     * Cached copy of the prefixed sort_key preference; the query builders compare it against names
     * such as NAME_ASC or DISTANCE_DESC, and any other value adds no ORDER BY clause.
     */
    private String sortkey;
    /**
     * Adds the R-tree bounding-box join and bounds to the selection-based tour and POI queries;
     * the fetch-all branch uses the AROUND_ME_LISTVIEW preference instead.
     */
    private boolean aroundMe;
    /**
     * Selection ids read by checkGlobalDravirexAppValues; an empty string means no restriction of
     * that kind in the selection-based tour and POI queries.
     */
    private String selectedRegionID;
    private String selectedSubRegionID;
    private String selectedCategoryID;
    private String selectedSubCategoryID;
    private String selectedPOIID;
    private String selectedSubPOIID;
    private boolean selectedWholeTyrol;
    /**
     * When true, the selection-based tour load also loads POIs through getPOISFromDatabase.
     */
    private boolean selectAllCategoriesAndPOIS;
    /**
     * Search text; a non-blank value switches both selection-based queries to the full-text search
     * tables and drops the region, category and around-me clauses.
     */
    private String searchValue;
    /**
     * Row bean whose context menu was opened last; onContextItemSelected acts on it because the
     * menu item itself carries only an id.
     */
    private DravirexEngineBean selectedItem;
    /**
     * Download progress dialog, replaced by showDialog and dismissed when the download queue is
     * finished; the retriever task keeps its own separate dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Set false by a row click so the next applyFilter after returning from the detail screen
     * skips setAdapter, which would jump the list back to the top; applyFilter sets it true again
     * right after checking it.
     */
    private boolean shouldRefreshLv = true;
    /**
     * Filter codes kept in filter_selection: 1 to 3 pick a result type, 4 and 5 split tours by
     * season, and 0 means none chosen yet.
     */
    private final int FILTER_SELECTION_TOUREN = 1;
    private final int FILTER_SELECTION_POI = 2;
    private final int FILTER_SELECTION_MAGAZIN = 3;
    private final int FILTER_SELECTION_SUMMER = 4;
    private final int FILTER_SELECTION_WINTER = 5;
    private final int FILTER_SELECTION_NONE = 0;
    /**
     * Current filter code; seeded from DravirexEngineCommon.filterActive, then overridden by
     * fragmentTag in onCreateView, and compared by the toggle buttons to decide between selecting
     * and clearing.
     */
    int filter_selection = 0;
    /**
     * Result store keyed by "Touren", "POI" and, when the magazine is available, "Magazin"; each
     * value maps a section key to its beans, header first where one is built, and TreeMap keeps
     * the sections in key order.
     */
    HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>> resultHashMap = new HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>>();
    /**
     * Beans still to download in a download-all run; null when no run is active.
     */
    private ArrayList<DravirexEngineBean> downloadQueue;
    /**
     * Index of the next bean in downloadQueue to start; it also feeds the progress text.
     */
    private int downloadCounter = 0;
    /**
     * Subcategory and title pairs seen while loading, deduplicated with contains; sent to the sort
     * activity as the category filter choices. Loads append to it and nothing in this class clears
     * it.
     */
    private ArrayList<DravirexEngineSubcategory> subcatCache = new ArrayList<DravirexEngineSubcategory>();
    /**
     * Per-type emptiness flags set by onPostExecute and applyFilter; onOptionsItemSelected uses
     * them to decide whether sorting is possible and which kind to sort.
     */
    private boolean isPOIempty = false;
    private boolean isTOURempty = false;
    private boolean isMagazinempty = false;
    /**
     * Remembers whether onPostExecute showed the filter bar, so onResume can restore the bar
     * without reloading.
     */
    private boolean filterViewIsVisible = false;
    /**
     * Tag from the arguments; "info" is the default and the only tag with an empty preference
     * prefix. It also decides which result types the fetch-all query loads and which default
     * filter applies.
     */
    private String fragmentTag = "info";
    /**
     * Kind of list from the arguments, such as "search", "magazin", "pois", "regions",
     * "subregions", "wholeArea", "aroundMe" or "region"; null when no arguments were given.
     */
    private String selectionType = null;
    /**
     * Optional type restriction, bound as tour type, POI mobile type, subregion type or article
     * type depending on which query runs.
     */
    private String selectionObjectType = null;
    /**
     * App category from the arguments; a positive value becomes the subcategory lists in
     * checkGlobalDravirexAppValues, and -1 means none.
     */
    private int appCategory = -1;
    /**
     * Region id parsed from the regionID argument; -1 when absent, which leaves the region filter
     * empty.
     */
    private int selectionRegion = -1;
    /**
     * Comma-separated ids of the loaded tours and POIs, kept here when the map button shows and
     * handed to the map activity; otherwise the ids are written to the tab_change preferences.
     */
    private String tourIDs = null;
    private String poiIDs = null;
    /**
     * Id lists from the arguments that restrict the fetch-all queries; an empty array adds no
     * clause.
     */
    private int[] filterCategories = {};
    private int[] filterSubcategories = {};
    private int[] filterBooks = {};
    
    /**
     * Display settings for the shared image loader: a transparent image for an empty URI, the
     * small preload drawable while loading, disc and memory caching, RGB_565 bitmaps and a 300 ms
     * fade-in.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(android.R.color.transparent)
            .resetViewBeforeLoading(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .showStubImage(DravirexEngineCommon.preLoadDrawableSmall)
            .cacheOnDisc(true)
            .cacheInMemory(true)
            .displayer(new FadeInBitmapDisplayer(300))
            .build();
    
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    
    /**
     * True for a "magazin" selection whatever the global flag says; otherwise follows
     * DravirexEngineCommon.magazinAvailable. The "Magazin" map exists only if this was true when
     * onCreateView first ran, so code that reads that map checks this first.
     */
    private boolean isMagazinAvailable(){
        if(selectionType != null && selectionType.equals("magazin")) 
            return true;
        
        return DravirexEngineCommon.magazinAvailable;
    }
    
    private boolean isListEmpty() {
        boolean isEmpty = false;
        try{
        // Empty means no POI sections, no tour sections and either no magazine map or no magazine
        // sections. Any exception, such as a missing "POI" or "Touren" map, is swallowed and
        // leaves the answer false, so the list then counts as non-empty.
        if (resultHashMap == null) {
            isEmpty = true;
        } else {
            if(resultHashMap.get("POI").size() == 0 && resultHashMap.get("Touren").size() == 0
                    && (resultHashMap.get("Magazin") == null || resultHashMap.get("Magazin").size() <= 0)) {
                isEmpty = true;
            }
        }
        }catch(Exception e){}
        return isEmpty;
    }

    //Check if all tours should be displayed
    private boolean shouldFetchAllTours() {
        // Worked cases: "magazin" or "pois" give true; "search" gives false; anything else, null
        // included, follows DravirexEngineCommon.shouldFetchAllToursInListView. The result picks
        // the fetch-all branch of getToursFromDatabase and suppresses both the empty dialog and
        // the download-all button.
        boolean fetchMagazineOrPOIs = (selectionType != null && selectionType.equals("magazin")) || (selectionType != null && selectionType.equals("pois"));
        return fetchMagazineOrPOIs ? true : DravirexEngineCommon.shouldFetchAllToursInListView && !"search".equals(selectionType);
    }
    
    /**
     * Shown when the arguments ask for it or the host is DravirexEngineFragmentActivity, never for
     * regions, subregions or the magazine. It also decides where the id lists are kept after
     * loading.
     */
    private boolean shouldShowMapButton(){
        // Worked cases: arguments with showMapButton true and selectionType "pois" give true; a
        // DravirexEngineFragmentActivity host with selectionType "regions" gives false; no
        // arguments in another host gives false.
        return ((getArguments() != null && getArguments().getBoolean("showMapButton") == true) || getSherlockActivity() instanceof DravirexEngineFragmentActivity) && (selectionType == null || (!selectionType.equals("regions") && !selectionType.equals("subregions") && !selectionType.equals("magazin")));
    }

    private void deleteFromBackpack(DravirexEngineBean selectedItem){
        // closeDB follows each single backpack operation, the same pattern the other user-database
        // calls in this class use.
        DravirexEngineUserDatabaseConnector.getInstance().deleteFromBackpack(selectedItem);
        DravirexEngineUserDatabaseConnector.getInstance().closeDB();
    }

    private void addToBackpack(DravirexEngineBean selectedItem){
        DravirexEngineUserDatabaseConnector.getInstance().addToBackpack(selectedItem);
        DravirexEngineUserDatabaseConnector.getInstance().closeDB();
    }

    /**
     * Handles the context menu built in tourList_createContextMenuAndClickListener: ids 0 and 1
     * remove from or add to the backpack, 14 deletes the downloaded files and record, and 15
     * starts a download; all of them act on selectedItem.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.v("tourlog", "ContextItem Selected: " + item.getTitle());
        if(item.getItemId() == 0){
            deleteFromBackpack(selectedItem);
        }else if(item.getItemId() == 1){
            addToBackpack(selectedItem);
        }else if(item.getItemId() == 14){
            try{
            // getClass().equals matches the exact class only, so a subclass of a bean type falls
            // through every branch. The type code passed to deleteDownloadedTourPOI is 1 for
            // tours, 2 for POIs and 3 for articles, the same codes isTourPoiDownloaded takes.
            if(selectedItem.getClass().equals(DravirexEngineTour.class)){
                String folderDir = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + selectedItem.getId();
                File selectedTourFile = (new File(folderDir));
                if(selectedTourFile.exists()){
                    // Only the direct files inside the item folder are deleted before the folder
                    // itself; java.io.File.delete does not remove a folder that still holds
                    // entries.
                    File[] files = selectedTourFile.listFiles();
                    for(File currentFile : files){
                        currentFile.delete();
                    }
                    selectedTourFile.delete();
                    // The database record is removed only when the folder existed, so a record
                    // without a folder is left as it is.
                    DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(selectedItem.getId(), 1);
                }
            }else if(selectedItem.getClass().equals(DravirexEnginePOI.class)){
                String folderDir = DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + selectedItem.getId();
                File selectedTourFile = (new File(folderDir));
                if(selectedTourFile.exists()){
                    File[] files = selectedTourFile.listFiles();
                    for(File currentFile : files){
                        currentFile.delete();
                    }
                    selectedTourFile.delete();
                    DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(selectedItem.getId(), 2);
                }
            }else if(selectedItem.getClass().equals(DravirexEngineArticle.class)){
                String folderDir = DravirexEngineCoreUtils.getDownloadArticleFolderPath() + "/" + selectedItem.getId();
                File selectedArticleFile = (new File(folderDir));
                if(selectedArticleFile.exists()){
                    File[] files = selectedArticleFile.listFiles();
                    for(File currentFile : files){
                        currentFile.delete();
                    }
                    selectedArticleFile.delete();
                    DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(selectedItem.getId(), 3);
                }
            }
            DravirexEngineUserDatabaseConnector.getInstance().closeDB();
            // Rebuilds the action bar menu after the change.
            getSherlockActivity().supportInvalidateOptionsMenu();
            }catch(Exception e){e.printStackTrace();}
            
        }else if(item.getItemId() == 15){
            try{
            if(selectedItem.getClass().equals(DravirexEngineTour.class)){
                // Opens the progress dialog for this download; an exception here is printed and
                // the download below still starts.
                showDialog(1);
            }else if(selectedItem.getClass().equals(DravirexEnginePOI.class)){
                showDialog(2);
            }else{
                showDialog(3);
            }
            }catch(Exception e){
                e.printStackTrace();
            }
            // A null icon view is passed because this path has no row icon to update. No
            // download-all queue is active here, so a completion report through
            // dismissDialogWhenAsyncTaskFinished goes straight to closing the dialog and showing
            // the result.
            new DravirexEngineDownloadTourAndPOITask(this, null).execute(selectedItem);
        }

        // The superclass result is returned even for the ids handled above.
        return super.onContextItemSelected(item);
    }

    /**
     * Request code 1 is the sort activity started from the options menu.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Log.v("tourlog", "from Sort, we need to reload");
                // Setting the search flag makes the next onResume, which the platform calls after
                // this callback, clear the maps and reload with the new sort and category
                // settings.
                boolean search = true;
                getSherlockActivity().getSharedPreferences("dravirex", 0).edit().putBoolean("dravirex_search_button_clicked", search).commit();
            }
            // The label is refreshed whatever the result code.
            updateActiveFilterTV();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void updateActiveFilterTV(){
       // Builds the bottom label from the prefixed preferences. Worked case: sort_key
       // DISTANCE_ASC, AROUND_ME_LISTVIEW true, category_key not ALL and the POI filter with
       // WINTER_OPERATION on give the title, the radius text and km value, then "; " and the
       // winter text, "; " and the category text, then " / " and the sort text. An unknown sort
       // key leaves the sort text empty.
       sortkey = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC");
       String sortText = "";
        if (sortkey.equals("NAME_ASC")) {
            sortText =  getString(R.string.NAME_ASC);
        } else if (sortkey.equals("NAME_DESC")) {
            sortText =  getString(R.string.NAME_DESC);
        } else if (sortkey.equals("TIME_REQUIRED_ASC")) {
            sortText =  getString(R.string.TIME_REQUIRED_ASC);
        } else if (sortkey.equals("TIME_REQUIRED_DESC")) {
            sortText =  getString(R.string.TIME_REQUIRED_DESC);
        } else if (sortkey.equals("DISTANCE_ASC")) {
            sortText =  getString(R.string.DISTANCE_ASC);
        } else if (sortkey.equals("DISTANCE_DESC")) {
            sortText =  getString(R.string.DISTANCE_DESC);
        } else if (sortkey.equals("HEIGHT_ASC")) {
            sortText =  getString(R.string.HEIGHT_ASC);
        } else if (sortkey.equals("HEIGHT_DESC")) {
            sortText =  getString(R.string.HEIGHT_DESC);
        } else if (sortkey.equals("ELEV_ASC")) {
            sortText =  getString(R.string.ELEV_ASC);
        } else if (sortkey.equals("ELEV_DESC")) {
            sortText =  getString(R.string.ELEV_DESC);
        }else if (sortkey.equals("DIFFICULTY_ASC")) {
            sortText =  getString(R.string.DIFFICULTY_ASC);
        }else if (sortkey.equals("DIFFICULTY_DESC")) {
            sortText =  getString(R.string.DIFFICULTY_DESC);
        }
        
      
        // Default text; it stays only when none of around-me, winter or category applies.
        filtersActive.setText(getString(R.string.filterTitle) + ": " + sortText);
        
        //Checks if winter operation is on otherwise no need to display the winter filter values
        String winterOperationText = "";
        // Winter text is considered only under the POI filter, code 2.
        if (2 == filter_selection) {
            boolean winterOperation = getSherlockActivity().getSharedPreferences("dravirex", 0).getBoolean(getFilterSettingsPrefix() + "WINTER_OPERATION", false);
            if (winterOperation) {
                winterOperationText = getString(R.string.WINTER_OPEN);
            }

        }
        String categoryFilterText = "";
        if (!getSherlockActivity().getSharedPreferences("dravirex", 0).getString(getFilterSettingsPrefix() + "category_key", "ALL").equals("ALL")) {
            categoryFilterText = getString(R.string.categoryfilter_active);
        }
        
        boolean aroundLv = getSherlockActivity().getSharedPreferences("dravirex",0).getBoolean(getFilterSettingsPrefix() + "AROUND_ME_LISTVIEW", false);
        // Around-me takes precedence: the radius comes from DravirexEngineCommon.getAroundMeRadius
        // and the other parts are chained with "; " before the sort text.
        if(aroundLv){
            if(!winterOperationText.equals("")){
                winterOperationText = "; " + winterOperationText;
            }
            if(!categoryFilterText.equals("")){
                categoryFilterText = "; " + categoryFilterText;
            }
            
            filtersActive.setText(getString(R.string.filterTitle) + ": " + getString(R.string.AROUND_ME_RADIUS) + " " + DravirexEngineCommon.getAroundMeRadius(getSherlockActivity()) + "km" + winterOperationText + categoryFilterText + " / " + sortText);
        }else if(!winterOperationText.equals("") && !categoryFilterText.equals("")){
            filtersActive.setText(getString(R.string.filterTitle) + ": " + winterOperationText + " / " + categoryFilterText + " / " +  sortText);
        }else if(!winterOperationText.equals("")){
            filtersActive.setText(getString(R.string.filterTitle) + ": " + winterOperationText + " / " +  sortText);
        }else if(!categoryFilterText.equals("")){
            // Category alone uses "; " before the sort text, while the other combined forms use "
            // / ".
            filtersActive.setText(getString(R.string.filterTitle) + ": " + categoryFilterText + "; " +  sortText);
        }
    }

    /**
     * Reads the arguments before any view exists; onCreateView and checkGlobalDravirexAppValues
     * depend on selectionType, the filter arrays, fragmentTag, appCategory and selectionRegion set
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("breakdev", "onCreate DravirexEngineInfoFragment");
        Bundle args = getArguments();
        
        if (args != null) {
            String title = args.getString("title");
            if (title != null) {
                getSherlockActivity().setTitle(title);
            }
            
            selectionType = args.getString("selectionType");
            // searchText is read only for "search"; in a DravirexEngineFragmentManager host
            // checkGlobalDravirexAppValues later replaces searchValue with the search_value
            // preference.
            if("search".equals(selectionType)){
                searchValue = args.getString("searchText");
            }
            Log.v("breakdevInfo", "selectionTypeInfoFrgment=" + selectionType);
            // Absent arrays keep the empty defaults, which add no clause to the fetch-all queries.
            if (args.getIntArray("categories") != null) {
                filterCategories = args.getIntArray("categories");
            }
            if (args.getIntArray("subcategories") != null) {
                filterSubcategories = args.getIntArray("subcategories");
            }
            if (args.getIntArray("bookIDs") != null) {
                filterBooks = args.getIntArray("bookIDs");
            }
            selectionObjectType = args.getString("selectionObjectType");
            String tag = args.getString("tag");
            if(tag != null)
                fragmentTag = tag;
            appCategory = args.getInt("appCategory",-1);
            // Integer.parseInt below throws NumberFormatException for a non-numeric regionID,
            // which makes onCreate fail.
            String region = args.getString("regionID");
            if(region != null)
                selectionRegion = Integer.parseInt(region);
        }
        
        // Only a fresh creation clears the category filter, so a restored fragment keeps it;
        // onCreateView resets the sort keys under the same condition.
        if(savedInstanceState == null)
            getSherlockActivity().getSharedPreferences("dravirex", 0).edit().remove(getFilterSettingsPrefix() + "category_key").commit();
        
        // Forces the first onResume to load data.
        firstRun = true;
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Dispatches on the ids added in onCreateOptionsMenu: 0 downloads every listed item, 1 opens
     * the sort or filter screen, 2 opens the map with the loaded ids.
     */
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Every item, the map button included, is answered with the empty dialog while the list is
        // empty, unless fetch-all mode is on.
        if (isListEmpty() && !shouldFetchAllTours()) {
            showEmptyDialog();
            return true;
        } else if (item.getItemId() == 0) {
            // Download-all requires a connection; showDialog(4) runs before downloadAllItems
            // because the queue walker writes its progress into that dialog.
            boolean isConnected = DravirexEngineCoreUtils.checkNetworkState(getSherlockActivity());
            if (isConnected) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setTitle(getString(R.string.HINT));
                builder.setMessage(getString(R.string.ALL_POI_DOWNLOAD_WARNING));
                builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        showDialog(4);
                        downloadAllItems();
                    }
                });
                builder.setNegativeButton(getString(R.string.ABBRECHEN), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.dismiss();
                        return;
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setMessage(getString(R.string.noInternet));
                builder.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.dismiss();
                        return;
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
            return true;
        } else if (item.getItemId() == 1) {
            // Sorting is offered only when at least one of POIs or tours is missing, so the sort
            // screen deals with one kind. Worked cases: POIs and magazine empty gives "tours";
            // tours and POIs empty gives "article"; magazine and tours empty gives "pois"; only
            // tours empty gives "pois".
            if (isPOIempty || isTOURempty) {
                Intent intent = new Intent(getSherlockActivity(), DravirexEngineSortResultActivity.class);
                String sortFor;
                if (isPOIempty && isMagazinempty) {
                    sortFor = "tours";
                } else {
                    sortFor = "pois";
                }
                if (isTOURempty && isPOIempty) {
                    sortFor = "article";
                }
                if (isMagazinempty && isTOURempty) {
                     sortFor = "pois";
                }
                intent.putExtra("sortFor", sortFor);
                intent.putExtra("categoryFilter", subcatCache);
                // The prefix lets the sort activity write to this fragment's own preference keys.
                intent.putExtra("settingsPrefix", getFilterSettingsPrefix());
                intent.putExtra("selectionType", selectionType);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The result comes back to onActivityResult with request code 1.
                startActivityForResult(intent, 1);

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setMessage(getString(R.string.sort_not_possible));
                builder.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
            return true;
        }else if (item.getItemId() == 2) {
            Log.v("tourlog", "start tour & poi list with poi=" + poiIDs + "; tour=" + tourIDs);
            
            Intent i = new Intent(getSherlockActivity(), DravirexEngineFragmentActivity.class);
            i.putExtra("fragmentClass", DravirexEngineMapFragment.class.getName());
            i.putExtra("title", getSherlockActivity().getTitle());
            // Null id lists become empty strings, so the map activity receives a string extra in
            // every case.
            i.putExtra("poiList", poiIDs == null ? "" : poiIDs);
            i.putExtra("tourList", tourIDs == null ? "" : tourIDs);
            startActivity(i);
            
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Worked case: tag "info" gives "", so the key stays "sort_key"; tag "pois" gives the key
     * "poissort_key".
     */
    private String getFilterSettingsPrefix(){
        return fragmentTag.equals("info") ? "" : fragmentTag;
    }

    /**
     * Turns a comma-separated id string into SQL placeholders and appends the trimmed ids to args
     * in the same order. Worked case: "12, 7" returns "?,?" and adds "12" and "7". String.split
     * drops trailing empty parts, so "3,4," gives two placeholders, while "" gives one placeholder
     * bound to "".
     */
    private static String bindIdList(String ids, ArrayList<Object> args) {
        StringBuilder placeholders = new StringBuilder();
        for (String id : ids.split(",")) {
            if (placeholders.length() > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
            args.add(id.trim());
        }
        return placeholders.toString();
    }

    /**
     * Adds nothing while the list is empty; onPostExecute invalidates the menu after loading, so
     * this runs again once data is there.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(!isListEmpty()){
            // Ids 0, 2 and 1 used here are the ids onOptionsItemSelected dispatches on.
            if (DravirexEngineCommon.downloadableTousAndPois && !shouldFetchAllTours() && !"regions".equals(selectionType) && !"subregions".equals(selectionType)) {
                menu.add(0, 0, 0, getString(R.string.download_all_items_in_list)).setIcon(R.drawable.button_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(shouldShowMapButton())
                menu.add(0, 2, 0, getString(R.string.map)).setIcon(R.drawable.button_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Without braces the else pairs with the inner if, so the outer test skips the filter
            // item only for a magazine list of type adSponsor; otherwise id 1 is labelled filter
            // in fetch-all mode and sort elsewhere.
            if(!"magazin".equals(selectionType) || selectionObjectType == null || !selectionObjectType.equals("adSponsor"))
                if(shouldFetchAllTours())
                    menu.add(0, 1, 0, getString(R.string.filter_action)).setIcon(R.drawable.button_filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                else
                    menu.add(0, 1, 0, getString(R.string.sort)).setIcon(R.drawable.button_filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    
            super.onCreateOptionsMenu(menu, inflater); 
        }
    }

    private void downloadAllItems() {
        // Takes the adapter's current rows minus section headers, so the queue follows the active
        // filter, then starts the first download through the completion callback with success
        // true.
        downloadCounter = 0;
        downloadQueue = new ArrayList<DravirexEngineBean>();
        for (DravirexEngineBean bean : tourListAdapter.objects) {
            if (bean.isSectionHeader() == false) {
                downloadQueue.add(bean);
            }
        }

        dismissDialogWhenAsyncTaskFinished(true);

    }

    /**
     * Builds the view tree: a filter bar and the list inside a vertical LinearLayout, wrapped in a
     * RelativeLayout with the active-filter label pinned to the bottom.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // A tag missing from the arguments becomes "info" just below.
        fragmentTag = getArguments() != null ? getArguments().getString("tag") : "info";
        
        if(fragmentTag == null){
            fragmentTag = "info";
        }
        // Only on the first creation are the result maps made and, for a fresh start, the prefixed
        // sort, around-me and winter preferences reset; a retained instance keeps its loaded maps
        // on later calls.
        if(firstRun){
            resultHashMap.put("Touren", new TreeMap<String, ArrayList<DravirexEngineBean>>());
            resultHashMap.put("POI", new TreeMap<String, ArrayList<DravirexEngineBean>>());
            if(isMagazinAvailable()){
                resultHashMap.put("Magazin", new TreeMap<String, ArrayList<DravirexEngineBean>>());
            }

            if(savedInstanceState == null){
                getSherlockActivity().getSharedPreferences("dravirex", 0).edit().putString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC").putBoolean(getFilterSettingsPrefix() + "AROUND_ME_LISTVIEW", false).putBoolean(getFilterSettingsPrefix() + "WINTER_OPERATION", false).commit();
            }
        }
        
        // Selection values must be read before the first load.
        checkGlobalDravirexAppValues();
        
        filter_selection = DravirexEngineCommon.filterActive;
        
        // The tag overrides the global default: tours_season starts at summer, pois at POI, tours
        // at tours and magazin at magazine.
        if (fragmentTag.equalsIgnoreCase("tours_season")) {
            filter_selection = FILTER_SELECTION_SUMMER;
        } else if (fragmentTag.equalsIgnoreCase("pois")) {
            filter_selection = FILTER_SELECTION_POI;
        } else if (fragmentTag.equalsIgnoreCase("tours")) {
            filter_selection = FILTER_SELECTION_TOUREN;
        } else if (fragmentTag.equalsIgnoreCase("magazin")) {
            filter_selection = FILTER_SELECTION_MAGAZIN;
        }

        // Inflated without a parent, so its layout parameters are set by hand; it stays hidden
        // until onPostExecute decides.
        filterBar = (LinearLayout) inflater.inflate(R.layout.touren_poi_filterbar, null);
        filterBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        filterBar.setVisibility(View.GONE);
        
        setupFilterBar(filterBar);

        linearLayout = new LinearLayout(getSherlockActivity());
        
        linearLayout.addView(filterBar);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        linearLayout.setLayoutParams(lp);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        tourResultListView = new ListView(getSherlockActivity());
        tourResultListView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tourResultListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
        // The adapter receives the same resultHashMap object that the retriever task fills.
        tourListAdapter = new DravirexEngineTourListAdapter(getSherlockActivity(), resultHashMap);
        // Registers this fragment for the two tourList_ row callbacks.
        tourListAdapter.setInterface(this);
        tourResultListView.setAdapter(tourListAdapter);
        linearLayout.addView(tourResultListView);
        float scale = getResources().getDisplayMetrics().density;
        // dp to pixels with rounding: density 2.0 gives 30 * 2.0 + 0.5 = 60.5, cast down to 60.
        int padding_30dp = (int) ((30 * scale) + 0.5f);
        // The bottom padding leaves room for the label overlaid at the bottom of the
        // RelativeLayout.
        linearLayout.setPadding(0, 0, 0, padding_30dp);

        relativeLayout = new RelativeLayout(getSherlockActivity());
        relativeLayout.addView(linearLayout);

        filtersActive = new TextView(getSherlockActivity());
        filtersActive.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        filtersActive.setGravity(Gravity.LEFT);
        filtersActive.setTextColor(Color.WHITE);
        filtersActive.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));
        int padding_5dp = (int) ((5 * scale) + 0.5f);
        int padding_10dp = (int) ((10 * scale) + 0.5f);
        filtersActive.setPadding(padding_10dp, padding_5dp, 0, padding_5dp);
        // Must run after filtersActive exists, since it writes into it.
        updateActiveFilterTV();

        RelativeLayout.LayoutParams onBottom = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        onBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        onBottom.addRule(RelativeLayout.CENTER_HORIZONTAL);

        relativeLayout.addView(filtersActive, onBottom);

        filtersActive.setBackgroundColor(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR);

        return relativeLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v("breakdev", "onSaveInstanceState DravirexEngineInfoFragment");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v("breakdev", "onActivityCreated DravirexEngineInfoFragment");

        // Keeping the instance is what lets onCreateView find firstRun false and reuse the loaded
        // maps after a configuration change.
        setRetainInstance(true);
        super.onActivityCreated(savedInstanceState);
    }
    
    /**
     * True until onResume has started a load; showEmptyDialog and the search flag set it back to
     * true to force a reload on the next resume.
     */
    boolean firstRun = true;

    /**
     * Sets the action bar title, then either starts a reload or restores the filter bar and
     * reapplies the current filter.
     */
    @Override
    public void onResume() {
        Log.v("onResume", "onCreateView DravirexEngineInfoFragment");
        if (getArguments() != null && getArguments().getString("title") != null) {
            getSherlockActivity().getSupportActionBar().setTitle(getArguments().getString("title"));
        } else {
            
            String actionBarString = getString(R.string.app_name);
            
            if (fragmentTag.equals("tours_season")) {
                actionBarString = getString(R.string.tours);
            } else if (fragmentTag.equals("pois")) {
                actionBarString = getString(R.string.pois_long);
            } else if (fragmentTag.equals("tours")) {
                actionBarString = getString(R.string.tours);
            } else {
                // Other tags take the title stored under current_list, falling back to the app
                // name.
                actionBarString = getSherlockActivity().getSharedPreferences("dravirex", 0).getString("current_list", actionBarString);
            }
            
            getSherlockActivity().getSupportActionBar().setTitle(actionBarString);
        }
        tourListAdapter.notifyDataSetChanged();

        // The search flag is set after sorting by onActivityResult and cleared by a successful
        // load or a cancel; when set, the maps are emptied and the adapter shows them empty before
        // the reload.
        Boolean isSearchClicked = getSherlockActivity().getSharedPreferences("dravirex", 0).getBoolean("dravirex_search_button_clicked", false);
        if (isSearchClicked) {
            resultHashMap.get("Touren").clear();
            resultHashMap.get("POI").clear();
            if(isMagazinAvailable()){
                resultHashMap.get("Magazin").clear();
            }
            tourListAdapter.setObjectsWithCategoryData(resultHashMap);
            tourListAdapter.notifyDataSetChanged();
            firstRun = true;
        }
        
        if (firstRun) {
            
            // A DravirexEngineFragmentManager host is told to reload its map whenever the list
            // reloads.
            if (getSherlockActivity() instanceof DravirexEngineFragmentManager) {
                ((DravirexEngineFragmentManager) getSherlockActivity()).setForceReloadMap();
            }
            
            refreshTourTable();
            
            // Cleared right after starting the task, not when the task ends.
            firstRun = false;
        } else {
            if (!filterViewIsVisible) {
                filterBar.setVisibility(View.GONE);
            } else {
                filterBar.setVisibility(View.VISIBLE);
            }
            //Apply the active filter; a reload applies it in onPostExecute, as its maps are filled off the UI thread
            if(filter_selection != FILTER_SELECTION_NONE)
                applyFilter(filter_selection);
        }
                
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.v("breakdev", "onStart DravirexEngineInfoFragment");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.v("breakdev", "onStop DravirexEngineInfoFragment");
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.v("breakdev", "onPause DravirexEngineInfoFragment");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.v("breakdev", "onDestory DravirexEngineInfoFragment");
        super.onDestroy();
    }

    private void showEmptyDialog() {
        // Setting firstRun makes the next resume retry the load.
        firstRun = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

        // In the standalone activity the only button closes the activity; other hosts also offer a
        // button that selects the first action bar tab.
        if (getSherlockActivity() instanceof DravirexEngineFragmentActivity) {
            builder.setMessage(R.string.EMPTY_NORESULT_LIST).setCancelable(false)
                    .setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            getSherlockActivity().finish();
                        }
                    });
        } else {
            builder.setMessage(R.string.EMPTY_INFO_LIST).setCancelable(false)
                    .setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.toWhereWhat), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            getSherlockActivity().getSupportActionBar().selectTab((getSherlockActivity().getSupportActionBar().getTabAt(0)));
                        }
                    });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void refreshTourTable() {
        // Scrolls to the top, then starts a new retriever task; the task constructor builds its
        // dialog from the activity, so this has to run on the UI thread while attached.
        tourResultListView.setSelection(0);
        new DatabaseRetrieverTask().execute();
    }

    private void showTipp() {
        // The "show" flag lives in its own preferences file; choosing not to show again stores
        // false there.
        boolean show = getSherlockActivity().getSharedPreferences("info_list_tipp_dialog", 0).getBoolean("show", true);
        if (show) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
            builder.setMessage(R.string.INFO_LIST_TIPP).setCancelable(false)
                    .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.DONT_SHOW_ANYMORE), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            getSherlockActivity().getSharedPreferences("info_list_tipp_dialog", 0).edit().putBoolean("show", false).commit();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    //Reads the list selection from the shared preferences or from the fragment arguments
    private void checkGlobalDravirexAppValues() {
        // A DravirexEngineFragmentManager host reads every selection from the "dravirex"
        // preferences; other hosts derive them from the arguments.
        if (getSherlockActivity() instanceof DravirexEngineFragmentManager) {
            selectedWholeTyrol = getSherlockActivity().getSharedPreferences("dravirex", 0).getBoolean("select_whole_tyrol_from_where", true);
            aroundMe = getSherlockActivity().getSharedPreferences("dravirex", 0).getBoolean("around_me", false);
            selectAllCategoriesAndPOIS = getSherlockActivity().getSharedPreferences("dravirex", 0).getBoolean("selecte_all_categories", false);

            selectedRegionID = getSherlockActivity().getSharedPreferences("dravirex", 0).getString("select_region_for_subregion_view", "");
            selectedSubRegionID = getSherlockActivity().getSharedPreferences("dravirex", 0).getString("selected_sub_region_id_where", "");
            selectedCategoryID = getSherlockActivity().getSharedPreferences("dravirex", 0).getString("selected_category_id_where", "");
            selectedSubCategoryID = getSherlockActivity().getSharedPreferences("dravirex", 0).getString("selected_subcategory_id_where", "");
            selectedPOIID = getSherlockActivity().getSharedPreferences("dravirex", 0).getString("selected_poi_category_for_subcategory_view", "");
            selectedSubPOIID = getSherlockActivity().getSharedPreferences("dravirex", 0).getString("selected_sub_poi_id", "");

            searchValue = getSherlockActivity().getSharedPreferences("dravirex", 0).getString("search_value", "");
            
        } else {
           String subcat_string = null;
            // Worked case: appCategory 3 whose subcategory list is [4, 9, 12] yields "4,9,12",
            // used for both the tour and the POI subcategory filters.
            if(appCategory > 0){
                subcat_string = "";
                ArrayList<Integer> subcategoryFilter = DravirexEngineCoreUtils.getSubcategoryArrayForAppCategoryWithID(appCategory);
                for(int i = 0 ; i < subcategoryFilter.size() ;i++){
                    subcat_string += subcategoryFilter.get(i);
                   if( i < subcategoryFilter.size() - 1 )
                       subcat_string += ",";
                }
            }
          
            selectedSubCategoryID = "";
            selectedSubPOIID = "";
            
            if(subcat_string != null){
              selectedSubCategoryID = subcat_string;
              selectedSubPOIID = subcat_string;
              
            }
            // selectionType must not be null in this branch. Types other than the four below leave
            // region, category and around-me fields as they were; "search" keeps the searchValue
            // read in onCreate.
            if(selectionType.equals("wholeArea")){
                selectedWholeTyrol = true;
                aroundMe = false;
                selectAllCategoriesAndPOIS = true;
                selectedSubRegionID = "";
                selectedCategoryID  = "";
                selectedPOIID = "";
                searchValue = "";
                selectedRegionID = "";
            }else if(selectionType.equals("aroundMe")){
                selectedWholeTyrol = true;
                aroundMe = true;
                // With a positive appCategory this flag is false, so after tours the POIs load
                // only when the host is DravirexEngineFragmentActivity.
                selectAllCategoriesAndPOIS = appCategory > 0 ? false : true;
                selectedSubRegionID = "";
                selectedCategoryID  = "";
                selectedPOIID = "";
                searchValue = "";
                selectedRegionID = "";
            }else if(selectionType.equals("region")){
                selectedWholeTyrol = false;
                aroundMe = false;
                selectAllCategoriesAndPOIS = false;
                selectedSubRegionID = "";
                selectedCategoryID  = "";
                selectedPOIID = "";
                searchValue = "";
                selectedRegionID = "";
                // A region id of -1 leaves selectedRegionID empty, so no region clause is added.
                if(selectionRegion >= 0)
                    selectedRegionID  = "" + selectionRegion;
            }else if(selectionType.equals("search")){
                selectedWholeTyrol = false;
                aroundMe = false;
                selectAllCategoriesAndPOIS = false;
                selectedSubRegionID = "";
                selectedCategoryID  = "";
                selectedPOIID = "";
                selectedRegionID = "";
            } 
                
        }
        
        // Refreshes the cached sort key for the next query.
        sortkey = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC");
       
        Log.v("InfoActivity", "_searchValue " + searchValue + " _selectedWholeTyrol '" + selectedWholeTyrol + "' _aroundMe '" + aroundMe + "' _selectedRegionID '" + selectedRegionID + "'  _selectedSubRegionID '" + selectedSubRegionID + "'_selectedCategoryID '" + selectedCategoryID + "' _selectedSubCategoryID '" + selectedSubCategoryID + "' _selectedPOIID '" + selectedPOIID + "' _selectedSubPOIID '" + selectedSubPOIID + "'");
        
    }

    /**
     * Rebuilds adapter.objects from resultHashMap for the chosen type, restyles the buttons, bar
     * and label, updates the emptiness flags and refreshes the label text.
     */
    private void applyFilter(int type) {
        
        //No filter is applied, don't change anything in this method
        if(type == FILTER_SELECTION_NONE)
            return;
        
        // Stored so the toggle listeners and onResume compare against the latest choice.
        filter_selection = type;
        final Button tourFilterBtn = (Button) filterBar.findViewById(R.id.tour_filter_btn);
        final Button poiFilterBtn = (Button) filterBar.findViewById(R.id.poi_filter_btn);
        final Button magazinFilterBtn = (Button) filterBar.findViewById(R.id.magazin_filter_btn);
        

        // All buttons start selected; the branches below deselect the ones not chosen.
        tourFilterBtn.setSelected(true);
        poiFilterBtn.setSelected(true);
        magazinFilterBtn.setSelected(true);

        // Season lists hide the type buttons and show summer and winter buttons in the tour
        // colour, with the chosen one inverted.
        if (fragmentTag.equals("tours_season")) {

            tourFilterBtn.setVisibility(View.GONE);
            poiFilterBtn.setVisibility(View.GONE);
            magazinFilterBtn.setVisibility(View.GONE);

            final Button winterFilterBtn = (Button) filterBar.findViewById(R.id.winter_filter_btn);
            final Button summerFilterBtn = (Button) filterBar.findViewById(R.id.summer_filter_btn);
            winterFilterBtn.setBackgroundColor(Color.rgb(255, 255, 255));
            winterFilterBtn.setTextColor(DravirexEngineCommon.TOUR_COLOR);

            summerFilterBtn.setBackgroundColor(Color.rgb(255, 255, 255));
            summerFilterBtn.setTextColor(DravirexEngineCommon.TOUR_COLOR);

            filterBar.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);
            filtersActive.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);

            winterFilterBtn.setVisibility(View.VISIBLE);
            summerFilterBtn.setVisibility(View.VISIBLE);

            winterFilterBtn.setSelected(false);
            summerFilterBtn.setSelected(false);

            if (type == FILTER_SELECTION_SUMMER) {

                summerFilterBtn.setSelected(true);
                summerFilterBtn.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);
                summerFilterBtn.setTextColor(Color.rgb(255, 255, 255));

            } else if (type == FILTER_SELECTION_WINTER) {

                winterFilterBtn.setSelected(true);
                winterFilterBtn.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);
                winterFilterBtn.setTextColor(Color.rgb(255, 255, 255));

            }

        } else {

            // The chosen button gets the type colour with white text, the others white with
            // coloured text; bar and label take the same colour.
            if (type == FILTER_SELECTION_NONE || FILTER_SELECTION_POI == type) {
                tourFilterBtn.setSelected(false);
                magazinFilterBtn.setSelected(false);
                filterBar.setBackgroundColor(DravirexEngineCommon.POIS_COLOR);

                tourFilterBtn.setBackgroundColor(Color.rgb(255, 255, 255));
                tourFilterBtn.setTextColor(DravirexEngineCommon.POIS_COLOR);

                poiFilterBtn.setBackgroundColor(DravirexEngineCommon.POIS_COLOR);
                poiFilterBtn.setTextColor(Color.rgb(255, 255, 255));

                magazinFilterBtn.setBackgroundColor(Color.rgb(255, 255, 255));
                magazinFilterBtn.setTextColor(DravirexEngineCommon.POIS_COLOR);
                
                filtersActive.setBackgroundColor(DravirexEngineCommon.POIS_COLOR);

            }
            if (type == FILTER_SELECTION_TOUREN || type == FILTER_SELECTION_NONE) {

                poiFilterBtn.setSelected(false);
                magazinFilterBtn.setSelected(false);
                filterBar.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);

                tourFilterBtn.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);
                tourFilterBtn.setTextColor(Color.rgb(255, 255, 255));

                poiFilterBtn.setBackgroundColor(Color.rgb(255, 255, 255));
                poiFilterBtn.setTextColor(DravirexEngineCommon.TOUR_COLOR);
                
                magazinFilterBtn.setBackgroundColor(Color.rgb(255, 255, 255));
                magazinFilterBtn.setTextColor(DravirexEngineCommon.TOUR_COLOR);
                
                filtersActive.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);
            }
           
            if(type == FILTER_SELECTION_MAGAZIN || type == FILTER_SELECTION_NONE){
                poiFilterBtn.setSelected(false);
                tourFilterBtn.setSelected(false);
                filterBar.setBackgroundColor(DravirexEngineCommon.MAGAZIN_COLOR);

                tourFilterBtn.setBackgroundColor(Color.rgb(255, 255, 255));
                tourFilterBtn.setTextColor(DravirexEngineCommon.MAGAZIN_COLOR);

                poiFilterBtn.setBackgroundColor(Color.rgb(255, 255, 255));
                poiFilterBtn.setTextColor(DravirexEngineCommon.MAGAZIN_COLOR);
                
                magazinFilterBtn.setBackgroundColor(DravirexEngineCommon.MAGAZIN_COLOR);
                magazinFilterBtn.setTextColor(Color.rgb(255, 255, 255));
                
                filtersActive.setBackgroundColor(DravirexEngineCommon.MAGAZIN_COLOR);
                
            }
            
            // The magazine button is hidden whenever the magazine is unavailable, whatever type
            // was chosen.
            if(!isMagazinAvailable())
                magazinFilterBtn.setVisibility(View.GONE);

        }
        
        //Clear list before applying the filter
        tourListAdapter.clear();
        // Both the adapter and its backing objects list are cleared, since the list is refilled
        // directly below.
        tourListAdapter.objects.clear();
        tourListAdapter.notifyDataSetChanged();
        // Skipped once after a row click because setAdapter resets the scroll position.
        if(shouldRefreshLv){
            tourResultListView.setAdapter(tourListAdapter); //trigger update
        }
        shouldRefreshLv = true;
        
        //apply filter
        if (type == FILTER_SELECTION_WINTER || type == FILTER_SELECTION_SUMMER) {
            // Season filtering works on tours only, so the POI and magazine flags are marked
            // empty.
            isTOURempty = true;
            isPOIempty = true;
            isMagazinempty = true;
            TreeMap<String, ArrayList<DravirexEngineBean>> tree = resultHashMap.get("Touren");
            Iterator<ArrayList<DravirexEngineBean>> beans = tree.values().iterator();

            while (beans.hasNext()) {
                ArrayList<DravirexEngineBean> group = beans.next();
                Iterator<DravirexEngineBean> it1 = group.iterator();
                while (it1.hasNext()) {
                    DravirexEngineBean bean = it1.next();

                    // Headers built by the fetch-all query carry a category and are kept with
                    // their season; headers without one are skipped by the null check below.
                    if (bean instanceof DravirexEngineTour) {

                        String cat = ((DravirexEngineTour) bean).getCategory();
                        if (cat == null || cat.trim().equals("")) {
                            Log.v("breakdev", "noCatString for item:" + bean.getTile());
                            continue;
                        }
                        boolean isWinterTour = false;
                        // Integer.parseInt throws on a non-numeric category. A tour counts as
                        // winter when its category equals CATEGORY_WINTER; summer takes all
                        // others.
                        if (Integer.parseInt(cat) == DravirexEngineCommon.CATEGORY_WINTER) {
                            isWinterTour = true;
                        }
                        if ((type == FILTER_SELECTION_WINTER && isWinterTour) || (type == FILTER_SELECTION_SUMMER && !isWinterTour)) {
                            tourListAdapter.objects.add(bean);
                            isTOURempty = false;
                        }

                    }
                }
            }
        } else {
            // Type filters copy whole sections in TreeMap key order, headers included.
            isTOURempty = true;
            if (type == FILTER_SELECTION_NONE || type == FILTER_SELECTION_TOUREN) {
                TreeMap<String, ArrayList<DravirexEngineBean>> tree = resultHashMap.get("Touren");
                Iterator<ArrayList<DravirexEngineBean>> beans = tree.values().iterator();

                while (beans.hasNext()) {
                    ArrayList<DravirexEngineBean> group = beans.next();
                    Iterator<DravirexEngineBean> it1 = group.iterator(); //ITERATE HERE OVER TOURS BY CATEGORY TYPES
                    while (it1.hasNext()) {
                        DravirexEngineBean bean = it1.next();
                        tourListAdapter.objects.add(bean);
                        isTOURempty = false;
                    }
                }
            }

            isPOIempty = true;
            if (type == FILTER_SELECTION_NONE || type == FILTER_SELECTION_POI) {
                TreeMap<String, ArrayList<DravirexEngineBean>> tree = resultHashMap.get("POI");
                Iterator<ArrayList<DravirexEngineBean>> beans = tree.values().iterator();

                while (beans.hasNext()) {
                    ArrayList<DravirexEngineBean> group = beans.next();
                    Iterator<DravirexEngineBean> it1 = group.iterator(); //ITERATE HERE OVER POIS BY CATEGORY TYPES
                    while (it1.hasNext()) {
                        DravirexEngineBean bean = it1.next();
                        tourListAdapter.objects.add(bean);
                        isPOIempty = false;
                    }
                }
                
                // The POI and magazine queries here order by name only, so another sort key is
                // reset to NAME_ASC and the label updated.
                sortkey = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC");
                if (!sortkey.equals("NAME_ASC") && !sortkey.equals("NAME_DESC")) {
                    getSherlockActivity().getSharedPreferences("dravirex", 0).edit().putString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC").commit();
                    updateActiveFilterTV();
                }
                
               
            }

            isMagazinempty = true;
            if(type == FILTER_SELECTION_NONE || type == FILTER_SELECTION_MAGAZIN){
                
                TreeMap<String,ArrayList<DravirexEngineBean>> tree = resultHashMap.get("Magazin");
                // No magazine map exists when the magazine was unavailable at creation.
                if(tree != null){
                  Iterator<ArrayList<DravirexEngineBean>> beans = tree.values().iterator();
                  
                    while (beans.hasNext()) {
                      ArrayList<DravirexEngineBean> group = beans.next();
                      Iterator<DravirexEngineBean> it1 = group.iterator();
                      while(it1.hasNext()){
                          DravirexEngineBean bean = it1.next();
                          tourListAdapter.objects.add(bean);
                          isMagazinempty = false;
                      }
                    }
                }
                
                sortkey = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC");
                if(!sortkey.equals("NAME_ASC") && !sortkey.equals("NAME_DESC")){
                    getSherlockActivity().getSharedPreferences("dravirex", 0).edit().putString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC").commit();
          	        updateActiveFilterTV();
          	    }
            }
            
        }
        
        updateActiveFilterTV();
        tourListAdapter.notifyDataSetChanged();

    }

    /**
     * Hides the bar, styles the buttons and installs toggles: tapping the active button again
     * calls applyFilter with code 0 unless DravirexEngineCommon.onlyOneFilter is set, in which
     * case the same filter is applied again.
     */
    private void setupFilterBar(LinearLayout filterbar) {

        filterBar = filterbar;
        filterbar.setVisibility(View.GONE);

        final Button tourFilterBtn = (Button) filterbar.findViewById(R.id.tour_filter_btn);
        final Button poiFilterBtn = (Button) filterbar.findViewById(R.id.poi_filter_btn);
        final Button magazinFilterBtn = (Button) filterbar.findViewById(R.id.magazin_filter_btn);
        final Button winterFilterBtn = (Button) filterbar.findViewById(R.id.winter_filter_btn);
        final Button summerFilterBtn = (Button) filterbar.findViewById(R.id.summer_filter_btn);
        DravirexEngineCoreUtils.createDravirexButtonNoRoundCorner(getSherlockActivity(), tourFilterBtn);
        DravirexEngineCoreUtils.createDravirexButtonNoRoundCorner(getSherlockActivity(), poiFilterBtn);
        if(isMagazinAvailable()){
            DravirexEngineCoreUtils.createDravirexButtonNoRoundCorner(getSherlockActivity(), magazinFilterBtn);
        }else{
            magazinFilterBtn.setVisibility(View.GONE);
        }
        tourFilterBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (filter_selection == FILTER_SELECTION_TOUREN && !DravirexEngineCommon.onlyOneFilter) {
                    applyFilter(FILTER_SELECTION_NONE);
                } else{
                    applyFilter(FILTER_SELECTION_TOUREN);
                }
            }
        });

        poiFilterBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (filter_selection == FILTER_SELECTION_POI && !DravirexEngineCommon.onlyOneFilter) {
                    applyFilter(FILTER_SELECTION_NONE);
                } else{
                    applyFilter(FILTER_SELECTION_POI);
                }
            }
        });
        // No magazine listener without the magazine, matching the hidden button.
        if(isMagazinAvailable()){
            magazinFilterBtn.setOnClickListener(new OnClickListener()  {

                public void onClick(View v) {
                    if (filter_selection == FILTER_SELECTION_MAGAZIN && !DravirexEngineCommon.onlyOneFilter) {
                        applyFilter(FILTER_SELECTION_NONE);
                    } else{
                        applyFilter(FILTER_SELECTION_MAGAZIN);
                    }
                }
            });
        }
        // Season buttons respond only on tours_season lists.
        if (fragmentTag.equals("tours_season")) {
            winterFilterBtn.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    if (filter_selection == FILTER_SELECTION_WINTER && !DravirexEngineCommon.onlyOneFilter) {
                        applyFilter(FILTER_SELECTION_NONE);
                    } else{
                        applyFilter(FILTER_SELECTION_WINTER);
                    }
                }
            });

            summerFilterBtn.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    if (filter_selection == FILTER_SELECTION_SUMMER && !DravirexEngineCommon.onlyOneFilter) {
                        applyFilter(FILTER_SELECTION_NONE);
                    } else{
                        applyFilter(FILTER_SELECTION_SUMMER);
                    }
                }
            });
        }

    }

    /**
     * Drives the download-all queue one item at a time. downloadAllItems calls it with true to
     * start, and it is also the DravirexEngineDialogDismissInterface callback. Each call counts a
     * failure if reported, then starts the next queued item. Once the queue is used up, it closes
     * the progress dialog, shows the success or error dialog and resets errCounter.
     */
    @Override
    @SuppressLint("NewApi") 
    public void dismissDialogWhenAsyncTaskFinished(boolean success) {
     // errCounter accumulates over the whole queue and is reset after the result dialog is shown.
     if(!success)
         errCounter++;
        // With no queue, as after a single download, control goes straight to the final branch.
        if (downloadQueue != null && downloadCounter < downloadQueue.size()) {
            try{
               // The counter is shown before it is incremented: the first of 5 items reads "0|5".
               // Any exception here, such as a missing dialog, is ignored.
               progressDialog.setMessage(getString(R.string.DOWNLOADING_ALL) + "  " + downloadCounter + "|" + downloadQueue.size());
               progressDialog.setCanceledOnTouchOutside(false);
            }catch(Exception e){
               //nothing to do
            }

            final DravirexEngineBean nextBean = downloadQueue.get(downloadCounter);
            if (nextBean.isSectionHeader() == false) {
                downloadCounter++;
                // From API 11 the task goes on the shared thread pool executor; older versions use
                // plain execute.
                if (Build.VERSION.SDK_INT >= 11) {
                    new DravirexEngineDownloadTourAndPOITask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextBean);
                } else {
                    final DravirexEngineDownloadTourAndPOITask dlTask = new DravirexEngineDownloadTourAndPOITask(this);
                    dlTask.execute(nextBean);
                }
            } else {
                dismissDialogWhenAsyncTaskFinished(true);
            }

        } else {
            // Queue state is reset only when a progress dialog exists.
            if(progressDialog != null){
                progressDialog.dismiss();
                downloadCounter = 0;
                downloadQueue = null;
            }
            // One result dialog for the whole run: success only with zero failures.
            if(errCounter == 0)
                showSuccessfulDownloadDialog();
            else
                showErrorDownloadDialog();
            errCounter = 0;
        }
        // Refreshes rows so their download icons reflect the new state.
        tourListAdapter.notifyDataSetChanged();
    }

    /**
     * Failure count for the current download run.
     */
    int errCounter = 0;
    private void showSuccessfulDownloadDialog() {
       // Exceptions while building or showing the dialog are swallowed, so nothing appears if
       // either fails.
       try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
            builder.setMessage(R.string.DOWNLOAD_SUCCESS)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
        }
        
    }

    /**
     * Ids 1 to 3 open the same downloading-data dialog for a tour, POI or article, and 4 opens the
     * download-all dialog. Each replaces the progressDialog field that the completion callback
     * dismisses; other ids do nothing.
     */
    private void showDialog(int id) {

        if (id == 1) {
            progressDialog = new ProgressDialog(getSherlockActivity());

            progressDialog.setTitle(getString(R.string.DRAVIREX_SOUTH));
            progressDialog.setMessage(getString(R.string.DOWNLOADING_DATA));
            progressDialog.show();
        } else if (id == 2) {
            progressDialog = new ProgressDialog(getSherlockActivity());
            progressDialog.setTitle(getString(R.string.DRAVIREX_SOUTH));
            progressDialog.setMessage(getString(R.string.DOWNLOADING_DATA));
            progressDialog.show();
        }else if (id == 3) {
            progressDialog = new ProgressDialog(getSherlockActivity());
            progressDialog.setTitle(getString(R.string.DRAVIREX_SOUTH));
            progressDialog.setMessage(getString(R.string.DOWNLOADING_DATA));
            progressDialog.show();
        } else if (id == 4) {
            progressDialog = new ProgressDialog(getSherlockActivity());
            progressDialog.setTitle(getString(R.string.DRAVIREX_SOUTH));
            progressDialog.setMessage(getString(R.string.ALL_DOWNLOADING));
            progressDialog.show();
        }
    }

    private void showErrorDownloadDialog() {
       
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
            builder.setMessage(R.string.DOWNLOAD_ERROR)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
        }
    }

   
    /**
     * Called by the adapter per row: sets the accessory icon from the download state and installs
     * a click handler that deletes or downloads. Rows in the new list layouts are left untouched.
     */
    @Override
    public void tourList_setOnClickOnAccessoryView(final DravirexEngineBean object, final ImageView cellAccessoryView) {
        
        if(DravirexEngineCommon.useNewExtraLargeLayoutForListView || DravirexEngineCommon.useNewLayoutForListView)
            return;
        
        // Any earlier listener is removed before the state is read.
        cellAccessoryView.setOnClickListener(null);
        // Final buffer so the listener can read the type; it stays empty for beans other than
        // tours, POIs and articles.
        final StringBuffer type = new StringBuffer();
        if(object.getClass().equals(DravirexEngineTour.class)){
          type.append("Tour");
          String folderDir = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + object.getId();
          File selectedTourFile = (new File(folderDir));
          // A row shows as downloaded only when both the folder exists and the user database has
          // the record with type code 1.
          if(selectedTourFile.exists() && DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(1, object.getId())){
              cellAccessoryView.setImageResource(R.drawable.download_icon_done);
              cellAccessoryView.setTag("downloaded");
          }else{
            //Download Icon
            cellAccessoryView.setImageResource(R.drawable.download_icon);
            cellAccessoryView.setTag("to_downloaded");
          }
        }else if(object.getClass().equals(DravirexEnginePOI.class)){
          type.append("POI");
          String folderDir = DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + object.getId();
          File selectedTourFile = (new File(folderDir));
          if(selectedTourFile.exists() && DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(2, object.getId())){
                cellAccessoryView.setImageResource(R.drawable.download_icon_done);
                cellAccessoryView.setTag("downloaded");
          }else{
              //Download Icon
              cellAccessoryView.setImageResource(R.drawable.download_icon);
              cellAccessoryView.setTag("to_downloaded");
          }
        }else if(object.getClass().equals(DravirexEngineArticle.class)){
            type.append("Article");
            String folderDir = DravirexEngineCoreUtils.getDownloadArticleFolderPath() + "/" + object.getId();
            File selectedArticleFile = (new File(folderDir));
            if(selectedArticleFile.exists() && DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(3, object.getId())){
                cellAccessoryView.setImageResource(R.drawable.download_icon_done);
                cellAccessoryView.setTag("downloaded");
            }else{
                //Download Icon
                cellAccessoryView.setImageResource(R.drawable.download_icon);
                cellAccessoryView.setTag("to_downloaded");
            }
        }
        
        // closeDB follows the isTourPoiDownloaded check.
        DravirexEngineUserDatabaseConnector.getInstance().closeDB();
        
        //Set Listener
        cellAccessoryView.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
               // The tag is read at click time, so after a delete or a download the same listener
               // takes the other path.
               final  String action = (String)cellAccessoryView.getTag();
               final String typeString = type.toString();
                if(action.equals("downloaded")){
                    String message = typeString;
                    // Worked case: a POI substitutes the POI label with a trailing dash for %TYPE,
                    // while a tour keeps the plain word "Tour".
                    if(message.equals("POI")){
                        message = getString(R.string.POINT_OF_INTEREST)+"-";
                    }else if(message.equals("Article")){
                        message = getString(R.string.article)+"-";
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                    String msg = getString(R.string.DELETE_ENTRY_DIALOG).replaceAll("%TYPE", message);
                    builder.setMessage(msg).setCancelable(false)
                            .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            if(object.getClass().equals(DravirexEngineTour.class)){
                                String folderDir = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + object.getId();
                                File selectedTourFile = (new File(folderDir));
                                // Deletion repeats the folder and record check, then resets icon
                                // and tag so the next click offers a download.
                                if(selectedTourFile.exists() && DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(1, object.getId())){
                                    File[] files = selectedTourFile.listFiles();
                                    for(File currentFile : files){
                                        currentFile.delete();
                                    }
                                    selectedTourFile.delete();
                                    DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(object.getId(), 1);
                                    cellAccessoryView.setImageResource(R.drawable.download_icon);
                                    cellAccessoryView.setTag("to_downloaded");
                                }
                            }else if(object.getClass().equals(DravirexEnginePOI.class)){
                                String folderDir = DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + object.getId();
                                File selectedTourFile = (new File(folderDir));
                                if(selectedTourFile.exists() && DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(2, object.getId())){
                                    File[] files = selectedTourFile.listFiles();
                                    for(File currentFile : files){
                                        currentFile.delete();
                                    }
                                    selectedTourFile.delete();
                                    DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(object.getId(), 2);
                                    cellAccessoryView.setImageResource(R.drawable.download_icon);
                                    cellAccessoryView.setTag("to_downloaded");
                                }
                            }else if(object.getClass().equals(DravirexEngineArticle.class)){
                                 String folderDir = DravirexEngineCoreUtils.getDownloadArticleFolderPath() + "/" + object.getId();
                                    File selectedArticleFile = (new File(folderDir));
                                    if(selectedArticleFile.exists() && DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(3, object.getId())){
                                        File[] files = selectedArticleFile.listFiles();
                                        for(File currentFile : files){
                                            currentFile.delete();
                                        }
                                        selectedArticleFile.delete();
                                        DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(object.getId(), 3);
                                        cellAccessoryView.setImageResource(R.drawable.download_icon);
                                        cellAccessoryView.setTag("to_downloaded");
                                    }
                            }
                            DravirexEngineUserDatabaseConnector.getInstance().closeDB();
                            
                        }
                    }).setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    
                }else if(action.equals("to_downloaded")){
                    if(typeString.equals("Tour")){
                        showTourDownloadDialog();
                    }else if(typeString.equals("POI")){
                        showPOIDownloadDialog();
                    }else if(typeString.equals("Article")){
                        showArticleDownloadDialog();
                    }
                }
            }

            private void showTourDownloadDialog() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setMessage(getString(R.string.ASK_FOR_DOWNLOAD))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        startDownload();
                    }
                }).setNegativeButton(getString(R.string.ABBRECHEN), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                // Runs as soon as the dialog is shown, before the user answers.
                tourListAdapter.notifyDataSetChanged();
            }

            private void showPOIDownloadDialog() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setMessage(getString(R.string.DOWNLOAD_POI_DIALOG))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        startDownload();
                    }
                }).setNegativeButton(getString(R.string.ABBRECHEN), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                tourListAdapter.notifyDataSetChanged();
            }
            
            private void showArticleDownloadDialog() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setMessage(getString(R.string.DOWNLOAD_ARTICLE_DIALOG))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        startDownload();
                    }
                }).setNegativeButton(getString(R.string.ABBRECHEN), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                tourListAdapter.notifyDataSetChanged();
            }

            // Opens the matching progress dialog and starts the download with this row's icon
            // view, so the task receives the view to update.
            @SuppressLint("NewApi")
            private void startDownload() {

                if (object.getClass().equals(DravirexEngineTour.class)) {
                    Log.v("tourlog", "showDialog 1");
                    showDialog(1);
                } else if (object.getClass().equals(DravirexEnginePOI.class)) {
                    Log.v("tourlog", "showDialog 2");
                    showDialog(2);
                }else if (object.getClass().equals(DravirexEngineArticle.class)) {
                    Log.v("tourlog", "showDialog 3");
                    showDialog(3);
                }
                
                if (Build.VERSION.SDK_INT >= 11) {
                    new DravirexEngineDownloadTourAndPOITask(DravirexEngineInfoFragment.this,cellAccessoryView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
                } else {
                    final DravirexEngineDownloadTourAndPOITask dlTask = new DravirexEngineDownloadTourAndPOITask(DravirexEngineInfoFragment.this, cellAccessoryView);
                    dlTask.execute(object);
                }

                
            }
        });
    }

    /**
     * Called by the adapter per row: installs a long-press context menu, except for regions,
     * subregions and articles, and a click handler that opens the detail screen.
     */
    @Override
    public void tourList_createContextMenuAndClickListener(final DravirexEngineBean object, final DravirexEngineListViewTourPOIItem cellLinearLayout) {
        
        cellLinearLayout.setOnCreateContextMenuListener(null);
        if(!"regions".equals(selectionType) && !"subregions".equals(selectionType) && !(object instanceof DravirexEngineArticle)){
            cellLinearLayout.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
                        if(object.isSectionHeader() == false){
                                    // Stored for onContextItemSelected, which receives only the
                                    // menu item.
                                    selectedItem = object;
                                    menu.setHeaderTitle(object.getTile());
                                    if(DravirexEngineCommon.backpackActive){
                                       // Backpack and download entries appear only when the
                                       // matching global feature flags are set; ids 0, 1, 14 and
                                       // 15 are the ones onContextItemSelected handles.
                                       if (checkIfItemIsInBackPack(selectedItem)) {
                                            menu.add(0, 0, 0,  getString(R.string.DELETE_FROM_BACKPACK));
                                        } else {
                                            menu.add(0, 1, 0,  getString(R.string.ADD_TO_BACKPACK));
                                        }
                                    }
                                    if(DravirexEngineCommon.downloadableTousAndPois){
                                        // Type code 1 for tours, 2 for POIs, 3 for articles.
                                        int type = 1;
                                        if(object instanceof DravirexEnginePOI){
                                            type = 2;
                                        }else if(object instanceof DravirexEngineArticle){
                                            type = 3;
                                        }
                                        boolean isDownloaded = DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(type, object.getId());
                                        if(isDownloaded){
                                            menu.add(0, 14, 0,  getString(R.string.DELETE_ITEM));
                                        }else{
                                            menu.add(0, 15, 0,  getString(R.string.DOWNLOAD_ITEM));
                                        }
                                    }
                                }
                    }
                });
        }
        
        cellLinearLayout.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                if (object.isSectionHeader() == false) {
                    // Keeps the scroll position when the list is rebuilt on return.
                    shouldRefreshLv = false;
                    Intent intent = new Intent(getSherlockActivity(), DravirexEngineDetailFragmentManager.class);
                    intent.putExtra("id", object.getId());

                    // The exact class decides the detail type; a bean of another class opens the
                    // detail screen without detail_type.
                    if (object.getClass().equals(DravirexEngineTour.class)) {
                        intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.TOUR.getCode());
                    } else if (object.getClass().equals(DravirexEnginePOI.class)) {
                        intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.POI.getCode());
                    }else if(object.getClass().equals(DravirexEngineArticle.class)) {
                        intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN.getCode());
                    }else if(object.getClass().equals(DravirexEngineRegion.class)){
                        intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.REGION.getCode());
                    }else if(object.getClass().equals(DravirexEngineSubRegion.class)){
                        intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.SUBREGION.getCode());
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }

            }
        });
    }
    
    private boolean checkIfItemIsInBackPack(DravirexEngineBean item){
        // Any exception is printed and treated as not in the backpack.
        boolean isInPackback = false;
        try{
            isInPackback = DravirexEngineUserDatabaseConnector.getInstance().isItemInBackPack(item);
            DravirexEngineUserDatabaseConnector.getInstance().closeDB();
        }catch(Exception e){
            e.printStackTrace();
        }
        return isInPackback;
    } 

    /**
     * Loads results into resultHashMap on a background thread behind a cancellable progress
     * dialog, then shows them on the UI thread.
     */
    private class DatabaseRetrieverTask extends AsyncTask<String, String, Boolean> {

        /**
         * Shadows the outer download dialog field; this one belongs to the load only.
         */
        private ProgressDialog progressDialog;
        private boolean isSearchClicked;

        public DatabaseRetrieverTask() {
            // Built at construction, so the task has to be created on the UI thread while the
            // fragment is attached.
            progressDialog = new ProgressDialog(getSherlockActivity());
            progressDialog.setMessage(getSherlockActivity().getString(R.string.DOWNLOADING_PREPARE));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                   // Cancelling the dialog cancels the task; the query loops check isCancelled
                   // between rows and return early, and onCancelled then runs instead of
                   // onPostExecute.
                   DatabaseRetrieverTask.this.cancel(true); 
                }
            });
        }
        
        @Override
        protected void onCancelled() {
            
           // Drops partial results, clears the search flag and, in a DravirexEngineFragmentManager
           // host, closes the activity; exceptions are printed.
           super.onCancelled();
           try{
               resultHashMap.get("Touren").clear();
               resultHashMap.get("POI").clear();
               if(isMagazinAvailable())
                   resultHashMap.get("Magazin").clear();
               getSherlockActivity().getSharedPreferences("dravirex", 0).edit().putBoolean("dravirex_search_button_clicked", false).commit();
               if(getSherlockActivity() instanceof DravirexEngineFragmentManager)
                    getSherlockActivity().finish();
           }catch(Exception e){
               e.printStackTrace();
           }
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // Overwritten to true, so every run clears and reloads regardless of the value read in
            // onPreExecute.
            isSearchClicked = true;
            if (isSearchClicked) {
                resultHashMap.get("Touren").clear();
                resultHashMap.get("POI").clear();
                if(isMagazinAvailable()){
                    resultHashMap.get("Magazin").clear();
                }

                try {
                    // Any exception aborts the load and returns false, which skips handing the
                    // maps to the adapter.
                    getToursFromDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            }
            return true;

        }

        @Override
        protected void onPreExecute() {

            progressDialog.show();
            // checkGlobalDravirexAppValues runs here on the UI thread so the selection fields are
            // set before the background queries read them.
            isSearchClicked = getSherlockActivity().getSharedPreferences("dravirex", 0).getBoolean("dravirex_search_button_clicked", false);
            checkGlobalDravirexAppValues();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            
            // Only a successful load resets the search flag and passes the maps to the adapter.
            if (result) {
                getSherlockActivity().getSharedPreferences("dravirex", 0).edit().putBoolean("dravirex_search_button_clicked", false).commit();
                Log.v("InfoActivity", "SEARCH_BUTTON_CLICKED has been set to false");
                tourListAdapter.setObjectsWithCategoryData(resultHashMap);
                tourListAdapter.notifyDataSetChanged();
            }

            progressDialog.dismiss();

            TreeMap<String, ArrayList<DravirexEngineBean>> tours = resultHashMap.get("Touren");
            TreeMap<String, ArrayList<DravirexEngineBean>> pois = resultHashMap.get("POI");
            TreeMap<String, ArrayList<DravirexEngineBean>> mag = isMagazinAvailable() ? resultHashMap.get("Magazin") : null;

            Button btn;
            // With every type empty the empty dialog appears, unless fetch-all mode is on.
            if (tours.size() == 0 && pois.size() == 0 && (mag == null || mag.size() == 0)) {
               if(!shouldFetchAllTours())
                showEmptyDialog(); /* FIRST TIME EMPTY DIALOG */
            } else {
              if (pois.size() == 0) {
                isPOIempty = true;
              } else {
                isPOIempty = false;
              }
              if (tours.size() == 0) {
                isTOURempty = true;
              } else {
                isTOURempty = false;
              }
              if (isMagazinAvailable() && (mag != null && mag.size() != 0)) {
                isMagazinempty = false;
              } else {
                isMagazinempty = true;
              }

              // A season list shows the bar when any tour exists.
              if (fragmentTag.equals("tours_season")) {
                if (tours.size() == 0) {
                  filterBar.setVisibility(View.GONE);
                  filterViewIsVisible = false;
                } else {
                  filterBar.setVisibility(View.VISIBLE);
                  filterViewIsVisible = true;
                }
              } else {
                // Other lists show the bar only with both tours and POIs; worked case: 3 tour
                // sections and 0 POI sections hide it, and without magazine results the magazine
                // button is hidden too.
                if (tours.size() == 0 || pois.size() == 0) {

                  if (!isMagazinAvailable() || mag == null || mag.size() == 0) {
                    btn = ((Button) filterBar.findViewById(R.id.magazin_filter_btn));
                    btn.setVisibility(View.GONE);
                  }
                  filterBar.setVisibility(View.GONE);
                  filterViewIsVisible = false;
                } else {
                  filterBar.setVisibility(View.VISIBLE);
                  filterViewIsVisible = true;
                }
              }

              // With no filter chosen yet, the first non-empty type in the order POI, tours,
              // magazine is applied.
              if (filterViewIsVisible && filter_selection == 0) {
                if (!isPOIempty) {
                  applyFilter(FILTER_SELECTION_POI);
                } else if (!isTOURempty) {
                  applyFilter(FILTER_SELECTION_TOUREN);
                } else if (!isMagazinempty && isMagazinAvailable()) {
                  applyFilter(FILTER_SELECTION_MAGAZIN);
                }
              }

            }
            // Applies the current filter whatever the outcome; code 0 returns at once.
            applyFilter(filter_selection);
            // Rebuilds the options menu now that emptiness is known.
            getSherlockActivity().supportInvalidateOptionsMenu();

        }

        /**
         * Chooses the query by selectionType: regions, subregions, the fetch-all branch, the
         * selection-based tour branch, or POIs only. Every row goes into resultHashMap, and the
         * main database connection is closed at the end.
         */
        public void getToursFromDatabase() throws Exception {

            String catKey = "";

            // A category_key other than ALL is a comma-separated subcategory list written by the
            // sort screen.
            String _catKey = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(getFilterSettingsPrefix() + "category_key", "ALL");

            String subcategoryFilter = null;
            if (!_catKey.equals("ALL")) {
                subcategoryFilter = _catKey;
            }
            
            // Regions go into the "POI" map under the single key "REGIONS" without a header; only
            // the name sort keys order them.
            if(selectionType != null && selectionType.equals("regions")){
                String sql = "SELECT DISTINCT ST.TITLE AS TITLE, ST.ID, ST.TEASER_STRING, SP.THUMB_URL FROM DRAVIREX_REGION_TRANSLATION ST JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID ";
                sql += " WHERE ST.LANG = ? AND SP.position=1 AND SP.ITEM_TYPE='Region' ";
                if (sortkey.equals("NAME_ASC")) {
                sql += " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("ST.TITLE") + " ASC";
                } else if (sortkey.equals("NAME_DESC")) {
                sql += " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("ST.TITLE") + " DESC";
                }
                
                // One parameter: the language for ST.LANG.
                Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql,new String[]{DravirexEngineCoreUtils.getSupportedLanguages()});
                while (stmt.moveToNext()) {
                    if (isCancelled()) {
                        return;
                    }
                    catKey = "REGIONS";
                    // The section list is created when the first row arrives.
                    if(!resultHashMap.get("POI").containsKey(catKey)){
                        ArrayList<DravirexEngineBean> beanList = new ArrayList<DravirexEngineBean>();
                        TreeMap<String,ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("POI");
                        subCategoryList.put(catKey, beanList);
                        resultHashMap.put("POI", subCategoryList);
                    }
                    DravirexEngineRegion region = new DravirexEngineRegion();
                    region.setId(stmt.getString(1));
                    region.setTile(stmt.getString(0));
                    region.setDescription(stmt.getString(2));
                    region.setImageURL(stmt.getString(3));
                    TreeMap<String, ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("POI");
                    ArrayList<DravirexEngineBean> categoryArrayList = subCategoryList.get(catKey);
                    categoryArrayList.add(region);
                }
                stmt.close();
               
            }else if(selectionType != null && selectionType.equals("subregions")){
                String sql = "SELECT DISTINCT ST.TITLE AS TITLE, ST.ID, ST.TEASER_STRING, SP.THUMB_URL FROM DRAVIREX_SUBREGION_TRANSLATION ST "
                           + " JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = ST.ID "
                           + " JOIN DRAVIREX_REGION_TRANSLATION SRT ON SRT.ID = SRS.REGION_ID "
                           + " JOIN DRAVIREX_SUBREGION_TYPES STYPE ON ST.ID = STYPE.ID "
                           + " JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID "
                           + " JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID ";
                // Three language placeholders, then the optional subregion type; the parameters
                // are added in that order.
                sql += " WHERE ST.LANG = ? AND SRT.LANG= ? AND SPS.ITEM_TYPE = 'Subregion' AND SPS.LANG = ? AND SPS.PUBLISHED = 1 AND SP.position=1 AND SP.ITEM_TYPE='Subregion' ";
                if(selectionObjectType != null){
                  sql += " AND STYPE.SUBREGION_TYPE = ? ";
                }
                if (sortkey.equals("NAME_ASC")) {
                sql += " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("ST.TITLE") + " ASC";
                } else if (sortkey.equals("NAME_DESC")) {
                sql += " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("ST.TITLE") + " DESC";
                }
                
                ArrayList<String> subregionParams = new ArrayList<String>();
                subregionParams.add(DravirexEngineCoreUtils.getSupportedLanguages());
                subregionParams.add(DravirexEngineCoreUtils.getSupportedLanguages());
                subregionParams.add(DravirexEngineCoreUtils.getSupportedLanguages());
                if(selectionObjectType != null){
                  subregionParams.add(selectionObjectType);
                }
                Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql, subregionParams.toArray(new String[subregionParams.size()]));
                while (stmt.moveToNext()) {
                    if (isCancelled()) {
                        return;
                    }
                    // Subregions share the single key "SUBREGIONS" in the "POI" map.
                    catKey = "SUBREGIONS";
                    if(!resultHashMap.get("POI").containsKey(catKey)){
                        ArrayList<DravirexEngineBean> beanList = new ArrayList<DravirexEngineBean>();
                        TreeMap<String,ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("POI");
                        subCategoryList.put(catKey, beanList);
                        resultHashMap.put("POI", subCategoryList);
                    }
                    DravirexEngineSubRegion region = new DravirexEngineSubRegion();
                    region.setId(stmt.getString(1));
                    region.setTile(stmt.getString(0));
                    region.setDescription(stmt.getString(2));
                    region.setImageURL(stmt.getString(3));
                    TreeMap<String, ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("POI");
                    ArrayList<DravirexEngineBean> categoryArrayList = subCategoryList.get(catKey);
                    categoryArrayList.add(region);
                }
                stmt.close();
                
            }else{
                // This branch is used for magazine and POI selections, and, except for a search,
                // whenever shouldFetchAllToursInListView is set globally. fragmentTag decides which sections load.
                if (shouldFetchAllTours()) {
                    // Join and bounds for the around-me square; the same variables are reused with
                    // the POI table below.
                    String joinAroundMe = " JOIN DRAVIREX_RTREE_TOURS SRTREE ON SRTREE.ID = ST.ID ";
                    String whereAroundMe = " AND SRTREE.minY <= ? AND SRTREE.maxY >= ? AND SRTREE.minX <= ? AND SRTREE.maxX >= ? ";
                    
                    // Around-me on these lists uses the prefixed AROUND_ME_LISTVIEW preference,
                    // not the aroundMe field.
                    boolean aroundLv = getSherlockActivity().getSharedPreferences("dravirex", 0).getBoolean(getFilterSettingsPrefix() + "AROUND_ME_LISTVIEW", false);
                   
                    //Fetch tours
                    if(fragmentTag.equals("info") || fragmentTag.equals("tours_season") || fragmentTag.equals("tours") || fragmentTag.equals("magazin")){
                        // Tours load for the info, tours_season, tours and magazin tags.
                        String sql = "SELECT DISTINCT STS.TITLE AS TITLE, ST.ID, ST.TIME_REQUIRED, ST.DISTANCE, ST.ALTITUDE, ST.ELEVATION_MAX, SCT.TITLE AS CAT, SP.THUMB_URL, 'TOUR' AS TYPE, 0, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID FROM DRAVIREX_TOURS ST "
                            + " JOIN DRAVIREX_TOURS_TRANSLATION STS ON STS.ID = ST.ID "
                            + " JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID "
                            + " JOIN DRAVIREX_PUBLISH_STATE SPT ON SPT.ID = ST.ID "
                            + " JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = ST.SUBREGION_ID "
                            + " JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = ST.TOUR_SUBCATEGORY_ID "
                            + " JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = ST.TOUR_SUBCATEGORY_ID ";
                       
                    if(aroundLv){
                        sql += joinAroundMe;
                    }
                           
                    // Three language placeholders come first in the WHERE clause.
                    String where = "WHERE SP.ITEM_TYPE = 'Tour' AND SCT.LANG = ? AND STS.LANG = ? AND SPT.ITEM_TYPE = 'Tour' AND SPT.LANG = ? AND SPT.PUBLISHED = 1 AND SP.position=1 ";
                    // Worked case: category_key "3,5" adds IN(?,?) and appends "3" and "5" to
                    // whereParams.
                    ArrayList<Object> whereParams = new ArrayList<Object>();
                   //Filter by subcategory
                    if(subcategoryFilter != null)
                       where += " AND SCS.SUBCATEGORY_ID IN(" + bindIdList(subcategoryFilter, whereParams) + ") ";
                   //Filter by tour type
                   if(selectionObjectType != null){
                       where += " AND ST.TOUR_TYPE = ? ";
                       whereParams.add(selectionObjectType);
                   }
                   
                   //Filter by categories
                   if (filterCategories != null && filterCategories.length > 0) {
                       where += " AND SCS.CATEGORY_ID IN (";
                        
                            // Argument ids are written into the SQL as integers followed by -1, so
                            // the list never ends in a comma; worked case: [2, 6] gives IN
                            // (2,6,-1).
                            for (int i = 0; i < filterCategories.length; i++) {
                                where += filterCategories[i] + ",";
                            }
                        where += "-1) ";
                   }
                   
                   //Filter by subcategories
                   if (filterSubcategories != null && filterSubcategories.length > 0) {
                       where += " AND SCS.SUBCATEGORY_ID IN (";
                        
                            for (int i = 0; i < filterSubcategories.length; i++) {
                                where += filterSubcategories[i] + ",";
                            }
                        where += "-1) ";
                   }
                   
                   //Filter by bookIDs
                   if (filterBooks != null && filterBooks.length > 0) {
                       where += " AND ST.ID IN(SELECT TOUR_ID FROM DRAVIREX_BOOKS_TOUR WHERE BOOK_ID IN (";
                        
                            // Book ids restrict tours to those listed for the given books in the
                            // book-tour table; the two closing parentheses end the inner IN list
                            // and the subquery.
                            for (int i = 0; i < filterBooks.length; i++) {
                                where += filterBooks[i] + ",";
                            }
                        where += "-1) ";
                        where += ") ";
                   }
                   sql += where;
                   // Bounds come after all WHERE conditions, matching the parameter order built
                   // below.
                   if(aroundLv){
                    sql += whereAroundMe;
                   }
                    String sortSQL = "";
                    if (sortkey.equals("NAME_ASC")) {
                        sortSQL = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("STS.TITLE") + " ASC";
                    } else if (sortkey.equals("NAME_DESC")) {
                        sortSQL = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("STS.TITLE") + " DESC";
                    } else if (sortkey.equals("TIME_REQUIRED_ASC")) {
                        sortSQL = " ORDER BY ST.TIME_REQUIRED ASC";
                    } else if (sortkey.equals("TIME_REQUIRED_DESC")) {
                        sortSQL = " ORDER BY ST.TIME_REQUIRED DESC";
                    } else if (sortkey.equals("DISTANCE_ASC")) {
                        sortSQL = " ORDER BY ST.DISTANCE ASC";
                    } else if (sortkey.equals("DISTANCE_DESC")) {
                        sortSQL = " ORDER BY ST.DISTANCE DESC";
                    } else if (sortkey.equals("HEIGHT_ASC")) {
                        sortSQL = " ORDER BY ST.ALTITUDE ASC";
                    } else if (sortkey.equals("HEIGHT_DESC")) {
                        sortSQL = " ORDER BY ST.ALTITUDE DESC";
                    } else if (sortkey.equals("ELEV_ASC")) {
                        sortSQL = " ORDER BY ST.ELEVATION_MAX ASC";
                    } else if (sortkey.equals("ELEV_DESC")) {
                        sortSQL = " ORDER BY ST.ELEVATION_MAX DESC";
                    } else if (sortkey.equals("DIFFICULTY_ASC")) {
                        sortSQL = " ORDER BY ST.DIFFICULTY_LEVEL ASC";
                    } else if (sortkey.equals("DIFFICULTY_DESC")) {
                        sortSQL = " ORDER BY ST.DIFFICULTY_LEVEL DESC";
                    }
                    sql += " " + sortSQL;
                    String lang = DravirexEngineCoreUtils.getSupportedLanguages();
                    
                    ArrayList<Object> params = new ArrayList<Object>();
                    // Languages fill slots 0 to 2, bounds slots 3 to 6, then whereParams are
                    // inserted at 3. Worked order: three languages, subcategory ids, tour type,
                    // then the four bounds, which is the order of the placeholders in the SQL.
                    params.add(0,lang);
                    params.add(1,lang);
                    params.add(2,lang);
                    
                     if (aroundLv) {
                        Location loc = DravirexEngineGPSModule.getInstance(getSherlockActivity()).getLastKnownLocation();
                        if (loc != null) {
                            double lat1 = loc.getLatitude();
                            double lon1 = loc.getLongitude();
                            double around_me_radius = DravirexEngineCommon.getAroundMeRadius(getSherlockActivity());
                            // Courses of 315 and 135 degrees point north-west and south-east from
                            // the location.
                            double topleftcrs = 315;
                            double bottomrightcrs = 135;

                            // half of the diagonal of the square around the location
                            double squaredist = (Math.sqrt(Math.pow(around_me_radius, 2) + Math.pow(around_me_radius, 2))) / 2;
                            // Worked case: radius 10 gives sqrt(200) / 2, about 7.07, that is
                            // radius / sqrt(2). Index 0 of each point is bound against the Y
                            // columns and index 1 against the X columns, so a tour matches when
                            // its stored rectangle overlaps the square.
                            double[] topleft = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat1, lon1, topleftcrs, squaredist);
                            double[] bottomright = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat1, lon1, bottomrightcrs, squaredist);
                            
                            params.add(3,topleft[0]);
                            params.add(4,bottomright[0]);
                            params.add(5,bottomright[1]);
                            params.add(6,topleft[1]);
                        }else{
                            Log.v("gpsTest","loc is null ");
                            params.add(3,0);
                            params.add(4,0);
                            params.add(5,0);
                            params.add(6,0);
                        }
                    }
               
                    params.addAll(3, whereParams);
                    Log.v("InfoActivity", "-------------------- sql for tours " +  sql + params.toString());
                    ArrayList<String> tourIds = new ArrayList<String>();
                    Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql, params.toArray());
                    
                    while (stmt.moveToNext()) {
                        if (isCancelled()) {
                            return;
                        }
                        // Column 6 is the subcategory title: it keys the section and names its
                        // header, and TreeMap orders sections by this title.
                        if (!resultHashMap.get("Touren").containsKey(stmt.getString(6))) {
                            DravirexEngineTour tourHeader = new DravirexEngineTour(stmt.getString(6), true); // for every section we should have a header:sectionheader
                            // The header carries the category id, which the season filter reads.
                            tourHeader.setCategory(stmt.getString(11));
                            ArrayList<DravirexEngineBean> firstItemIsCategory = new ArrayList<DravirexEngineBean>();
                            firstItemIsCategory.add(tourHeader);
                            TreeMap<String, ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("Touren");
                            subCategoryList.put(stmt.getString(6), firstItemIsCategory);
                            resultHashMap.put("Touren", subCategoryList);
                        }

                        DravirexEngineTour tour = new DravirexEngineTour();
                        tour.setTile(stmt.getString(0));
                        tour.setId(stmt.getString(1));
                        tourIds.add(stmt.getString(1));
                        // Minutes become h:mm; worked cases: 135 gives "2:15", 65 gives "1:05", 0
                        // gives "0:00".
                        if (stmt.getInt(2) != 0) {

                            int timeHH = stmt.getInt(2) / 60;
                            int timeMM = stmt.getInt(2) % 60;
                            tour.setTimeRequired(timeHH + ":" + (timeMM < 10 ? "0" + timeMM : timeMM));
                        } else {
                            tour.setTimeRequired("0:00");
                        }
                        tour.setDistance(stmt.getString(3));
                        tour.setAltitude(stmt.getString(4));
                        tour.setMaxElevation(stmt.getString(5));

                        tour.setImageURL(stmt.getString(7));
                        tour.setSubCategroy(stmt.getString(10));
                        tour.setCategory(stmt.getString(11));
                        // Each title pair is added once, deduplicated by contains.
                        DravirexEngineSubcategory cat = new DravirexEngineSubcategory(tour.getSubCategroy(), stmt.getString(6));
                        if (!subcatCache.contains(cat)) {
                            subcatCache.add(cat);
                        }

                        TreeMap<String, ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("Touren");
                        ArrayList<DravirexEngineBean> categoryArrayList = subCategoryList.get(stmt.getString(6));
                        categoryArrayList.add(tour);
                    }
                    stmt.close();
                    
                    // Ids go to tourIDs when the map button shows, otherwise to the tab_change
                    // preferences.
                    String idsString = DravirexEngineCoreUtils.createCommaSeparatedListOfIds(tourIds);
                    if(shouldShowMapButton())
                    	tourIDs = idsString;
                    else
                        getSherlockActivity().getSharedPreferences("tab_change", 0).edit().putString("list_tour_ids", idsString).commit();
               }
              
                  //Fetch Pois
                if (fragmentTag.equals("info") || fragmentTag.equals("pois")) {
                    
                    // POIs load for the info and pois tags; the around-me strings switch to the
                    // POI R-tree table.
                    joinAroundMe = " JOIN DRAVIREX_RTREE_POIS SRTREE ON SRTREE.ID = ST.ID ";
                    whereAroundMe = " AND SRTREE.minY <= ? AND SRTREE.maxY >= ? AND SRTREE.minX <= ? AND SRTREE.maxX >= ? ";
               	    // Winter filtering needs both the prefixed WINTER_OPERATION preference and the
               	    // global SHOW_WINTER_OPERATION flag.
               	    boolean onlyWinter = getSherlockActivity().getSharedPreferences("dravirex", 0).getBoolean(getFilterSettingsPrefix() + "WINTER_OPERATION", false);
               	    if(!DravirexEngineCommon.SHOW_WINTER_OPERATION)
               	        onlyWinter = false;
                    String sql = "SELECT DISTINCT STS.TITLE AS TITLE, ST.ID, STS.TEASER_STRING, SRT.TITLE, ST.ALTITUDE, '', SCT.TITLE AS CAT, SP.THUMB_URL, 'POI' AS TYPE, ST.POI_COM, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, ST.WINTER_OPERATION FROM DRAVIREX_POIS ST "
                            + " JOIN DRAVIREX_POIS_TRANSLATION STS ON STS.ID = ST.ID "
                            + " JOIN DRAVIREX_PUBLISH_STATE SPT ON SPT.ID = ST.ID "
                            + " JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID "
                            + " JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = ST.SUBREGION_ID "
                            + " JOIN DRAVIREX_SUBREGION_TRANSLATION SRT ON SRT.ID = ST.SUBREGION_ID "
                            + " JOIN DRAVIREX_POI_SUBCATEGORY SPS ON ST.ID = SPS.POI_ID "
                            + " JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPS.SUBCATEGORY_ID = SCS.SUBCATEGORY_ID "
                            + " JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SCS.SUBCATEGORY_ID ";
                    if(aroundLv){
                        sql += joinAroundMe;
                    }
                    // Four language placeholders here, one more than for tours because of the
                    // subregion title join.
                    String where = "WHERE SP.ITEM_TYPE = 'POI' AND SRT.LANG = ? AND SCT.LANG = ? AND STS.LANG = ? AND SPT.ITEM_TYPE = 'POI' AND SPT.LANG = ? AND SPS.PRIMARY_SUB_CATEGORY=1 AND SPT.PUBLISHED = 1 AND SP.position=1 ";
                    final ArrayList<Object> whereParams = new ArrayList<Object>();
                    
                    if(subcategoryFilter != null)
                       where += " AND SCS.SUBCATEGORY_ID IN(" + bindIdList(subcategoryFilter, whereParams) + ") ";
                    
                    //Filter by categories
                   if (filterCategories != null && filterCategories.length > 0) {
                       where += " AND SCS.CATEGORY_ID IN (";
                        
                            for (int i = 0; i < filterCategories.length; i++) {
                                where += filterCategories[i] + ",";
                            }
                        where += "-1) ";
                   }
                   
                   //Filter by subcategories
                   if (filterSubcategories != null && filterSubcategories.length > 0) {
                       where += " AND SCS.SUBCATEGORY_ID IN (";
                        
                            for (int i = 0; i < filterSubcategories.length; i++) {
                                where += filterSubcategories[i] + ",";
                            }
                        where += "-1) ";
                   }
                   sql += where;
                   if(aroundLv){
                    sql += whereAroundMe;
                   }
                    
                    //Filter by winter operation
                    if(onlyWinter){
                       sql +=" AND ST.WINTER_OPERATION = ?";
                    }
                    
                    if(selectionObjectType != null){
                      sql += " AND ST.MOBILE_TYPE = ? ";
                    }
                    
                    String sortSQL = "";
                    if (sortkey.equals("NAME_ASC")) {
                        sortSQL = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("STS.TITLE") + " ASC";
                    } else if (sortkey.equals("NAME_DESC")) {
                        sortSQL = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("STS.TITLE") + " DESC";
                    }
                    sql += " " + sortSQL;
                    Log.v("breakdev", "poiSQL: " + sql);
                    
                    final String lang = DravirexEngineCoreUtils.getSupportedLanguages();
                    final ArrayList<Object> params = new ArrayList<Object>();
                    
                    // Slot trace: languages at 0 to 3, mobile type at 4, bounds inserted at 4 push
                    // it to 8, the winter value 1 goes in front of it, and whereParams go in at 4.
                    // Final order: four languages, subcategory ids, bounds, winter value, mobile
                    // type, matching the SQL clause order.
                    params.add(0,lang);
                    params.add(1,lang);
                    params.add(2,lang);
                    params.add(3,lang);
                   if(selectionObjectType != null){
                       params.add(4,selectionObjectType);
                   }
                    if (aroundLv) {
                        Location loc = DravirexEngineGPSModule.getInstance(getSherlockActivity()).getLastKnownLocation();
                        if (loc != null) {
                            double lat1 = loc.getLatitude();
                            double lon1 = loc.getLongitude();
                            double around_me_radius = DravirexEngineCommon.getAroundMeRadius(getSherlockActivity());
                            double topleftcrs = 315;
                            double bottomrightcrs = 135;

                            // half of the diagonal of the square around the location
                            double squaredist = (Math.sqrt(Math.pow(around_me_radius, 2) + Math.pow(around_me_radius, 2))) / 2;
                            double[] topleft = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat1, lon1, topleftcrs, squaredist);
                            double[] bottomright = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat1, lon1, bottomrightcrs, squaredist);
                          
                            params.add(4,topleft[0]);
                            params.add(5,bottomright[0]);
                            params.add(6,bottomright[1]);
                            params.add(7,topleft[1]);
                        }else{
                             params.add(4,0);
                             params.add(5,0);
                             params.add(6,0);
                             params.add(7,0);
                        }
                    }
                    if(onlyWinter){
                        if(aroundLv)
                            params.add(8,1);
                        else
                            params.add(4,1);
                    }
                    params.addAll(4, whereParams);
                    ArrayList<String> poiIds = new ArrayList<String>();
                    Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql, params.toArray());
                    while (stmt.moveToNext()) {
                       if (isCancelled()) {
                           return;
                       }
                       // In the hotel app the current POI is left out of the list, but its id
                       // still goes into the map id list.
                       if(DravirexEngineCommon.appType.equals("hotel") && stmt.getString(1).equals("" + DravirexEngineCommon.currentPOI)){
                         poiIds.add(""+  DravirexEngineCommon.currentPOI);
                         continue;
                       }
                       String arr_parent_key = stmt.getString(6);
                       // Without category separation all POIs share the key "0" and get no header.
                       if(!DravirexEngineCommon.enableCategorySeparationForPOI)
                           arr_parent_key = "0";
                       if (!resultHashMap.get("POI").containsKey(arr_parent_key)) {
                           ArrayList<DravirexEngineBean> firstItemIsCategory = new ArrayList<DravirexEngineBean>();
                           if(DravirexEngineCommon.enableCategorySeparationForPOI){
                             DravirexEnginePOI tourHeader = new DravirexEnginePOI(stmt.getString(6), true); // for every section we should have a header:sectionheader
                             firstItemIsCategory.add(tourHeader);
                           }
                           TreeMap<String,ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("POI");
                           subCategoryList.put(arr_parent_key, firstItemIsCategory);
                           resultHashMap.put("POI", subCategoryList);
                       }

                       DravirexEnginePOI tour = new DravirexEnginePOI();
                       tour.setId(stmt.getString(1));
                       poiIds.add(stmt.getString(1));
                       tour.setTile(stmt.getString(0));
                       tour.setImageURL(stmt.getString(7));
                       tour.setDescription(stmt.getString(2));
                       tour.setPosition(stmt.getString(3));
                       // Altitude is appended to the subregion title; worked case: a title with
                       // altitude 1200 becomes "title (1200)".
                       if (!stmt.getString(4).equals("")) {
                           tour.setPosition(tour.getPosition() + " (" + stmt.getString(4) + ")");
                       }
                       tour.setSubCategory(stmt.getString(10));
                       tour.setCategory(stmt.getString(11));
                       // Column 12 is 1 for winter operation.
                       int winterOperation = stmt.getInt(12);
                       tour.setWinterOperation(winterOperation == 1);
                       DravirexEngineSubcategory cat = new DravirexEngineSubcategory(tour.getSubCategory(),stmt.getString(6));
                           if(!subcatCache.contains(cat)){
                               subcatCache.add(cat);
                           }
                        TreeMap<String,ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("POI");
                        ArrayList<DravirexEngineBean> categoryArrayList = subCategoryList.get(arr_parent_key);
                        categoryArrayList.add(tour);
                    }
                    stmt.close();
                    String idsString = DravirexEngineCoreUtils.createCommaSeparatedListOfIds(poiIds);
                    if(shouldShowMapButton())
                    	poiIDs = idsString;
                    else
                        getSherlockActivity().getSharedPreferences("tab_change", 0).edit().putString("list_poi_ids", idsString).commit();
                    
                }
                
               //Fetch Magazine articles
                if (isMagazinAvailable()) {
                    
                    // CAT is empty and column 8 is the constant 'ARTICLE', so all articles land in
                    // one section without a header.
                    String sqlMag = "SELECT DISTINCT SAT.TITLE AS TITLE, SA.ID, SAT.TEASER_STRING, '' AS CAT , '', '', '' , SP.THUMB_URL, 'ARTICLE' AS TYPE, 0,0,0 FROM DRAVIREX_ARTICLES SA "
                                  + " JOIN DRAVIREX_ARTICLE_TRANSLATIONS SAT ON SAT.ID = SA.ID "
                                  + " JOIN DRAVIREX_PUBLISH_STATE SPT ON SPT.ID = SA.ID "
                                  + " JOIN DRAVIREX_PHOTOS SP ON SA.ID = SP.ITEM_ID ";
                    String whereMag = "WHERE SP.ITEM_TYPE = 'Article' AND SAT.LANG = ? AND SPT.ITEM_TYPE = 'Article' AND SPT.LANG = ? AND SPT.PUBLISHED = 1 AND SP.position=1 ";
                    
                    ArrayList<Object> magParams = new ArrayList<Object>();
                    // The argument type takes precedence over the global magazinArticleType; with
                    // neither, no type clause is added.
                    if(selectionObjectType != null){
                        whereMag += "AND SA.ARTICLE_TYPE = ? ";
                        magParams.add(selectionObjectType);
                    }else if(DravirexEngineCommon.magazinArticleType != null){
                        whereMag += "AND SA.ARTICLE_TYPE = ? ";
                        magParams.add(DravirexEngineCommon.magazinArticleType);
                    }
                    
                    
                    String  sortSQL = "";
                        if (sortkey.equals("NAME_ASC")) {
                            sortSQL = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("SAT.TITLE") + " ASC";
                        } else if (sortkey.equals("NAME_DESC")) {
                            sortSQL = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("SAT.TITLE") + " DESC";
                        }
                        sqlMag += whereMag + sortSQL;
                    Log.v("tourlog", "sqlMagazin=" + sqlMag);
                    

                    String lang = DravirexEngineCoreUtils.getSupportedLanguages();
                   
                    // Languages are inserted in front of the optional type value, matching the
                    // placeholder order.
                    magParams.add(0, lang);
                    magParams.add(1, lang);
                    Cursor stmtMag = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlMag, magParams.toArray());
                    while (stmtMag.moveToNext()) {
                        if (isCancelled()) {
                            return;
                        }
                        // isMagazinAvailable guards this block, so the map is present whenever it
                        // was created in onCreateView.
                        if (!resultHashMap.get("Magazin").containsKey(stmtMag.getString(8))) {
                            ArrayList<DravirexEngineBean> firstItemIsCategory = new ArrayList<DravirexEngineBean>();
                            TreeMap<String, ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("Magazin");
                            subCategoryList.put(stmtMag.getString(8), firstItemIsCategory);
                            resultHashMap.put("Magazin", subCategoryList);
                        }
                        DravirexEngineArticle mag = new DravirexEngineArticle();
                        mag.setId(stmtMag.getString(1));
                        mag.setTile(stmtMag.getString(0));
                        mag.setImageURL(stmtMag.getString(7));
                        mag.setDescription(stmtMag.getString(2));
                        TreeMap<String, ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("Magazin");
                        ArrayList<DravirexEngineBean> categoryArrayList = subCategoryList.get(stmtMag.getString(8));
                        categoryArrayList.add(mag);
                    }
                    stmtMag.close();
                }
                
              } else if (getSherlockActivity() instanceof DravirexEngineFragmentActivity
                      || selectedPOIID.trim().length() == 0 && selectedSubPOIID.trim().length() == 0) {
                
                // This branch runs when hosted in DravirexEngineFragmentActivity, or when neither a
                // POI category nor a POI subcategory is selected, since && binds tighter than ||.
                // It loads tours; POIs follow only for that activity or when
                // selectAllCategoriesAndPOIS is set.
                String sql = "SELECT DISTINCT STS.TITLE AS TITLE, ST.ID, ST.TIME_REQUIRED, ST.DISTANCE, ST.ALTITUDE,ST.ELEVATION_MAX, SCT.TITLE AS CAT_TITLE, SP.THUMB_URL, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, ST.DIFFICULTY_LEVEL FROM DRAVIREX_TOURS ST "
                            + " JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID "
                            + " JOIN DRAVIREX_TOURS_TRANSLATION STS ON ST.ID = STS.ID ";

                // Joins for subcategory titles and photos; the category table join is put in front
                // of them below.
                String sqlCategoryPartOld = " JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  ST.TOUR_SUBCATEGORY_ID "
                        + " JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "
                        + " JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID ";


                // Three language placeholders, bound first.
                String sqlWhere = " WHERE SP.ITEM_TYPE = 'Tour' AND SCT.LANG = ? AND STS.LANG = ? AND SPS.LANG = ? AND SPS.ITEM_TYPE = 'Tour' AND SPS.PUBLISHED = 1 AND SP.position=1";
                ArrayList<Object> filterParams = new ArrayList<Object>();
                
                // The parameters of the preference subcategory filter follow the languages,
                // matching this clause's place in the WHERE text.
                if(subcategoryFilter != null){
                    sqlWhere += " AND SCS.SUBCATEGORY_ID IN(" + bindIdList(subcategoryFilter, filterParams) + ") ";
                }

                String sqlRegion = " JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = ST.SUBREGION_ID ";
                String sqlRegionWhere = " AND SRS.REGION_ID = ? ";
                
                String sqlSubRegionWhere = " AND SRS.SUBREGION_ID IN (?) ";
                
                String sqlCategory = " JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = ST.TOUR_SUBCATEGORY_ID ";
                String sqlCategoryPart = sqlCategory + sqlCategoryPartOld;
                String sqlCategoryWhere = " AND SCS.CATEGORY_ID IN (?) ";

                ArrayList<Object> subCategoryParams = new ArrayList<Object>();
                // Built before it is known whether it is used; subCategoryParams enter the bind
                // list only when this clause is chosen below.
                String sqlSubCategoryWhere = " AND ST.TOUR_SUBCATEGORY_ID IN (" + bindIdList(selectedSubCategoryID, subCategoryParams) + ") ";

                // The search text is placed inside the MATCH literal with single quotes doubled
                // and wrapped in asterisks; only the language after it is a placeholder, bound
                // last.
                String sqlSeachWhere = " AND DRAVIREX_TOUR_SEARCH MATCH '*" +  searchValue.replace("'", "''") + "*' and stsearch.lang = ?";
                
                String joinAroundMe = " JOIN DRAVIREX_RTREE_TOURS SRTREE ON SRTREE.ID = ST.ID";
                String whereAroundMe = " AND SRTREE.minY <= ? AND SRTREE.maxY >= ? AND SRTREE.minX <= ? AND SRTREE.maxX >= ? ";

                // Without search, joins go before the WHERE clause and conditions after it, in the
                // same order the parameters are added below: region or subregion, category or
                // subcategory, then bounds.
                if (searchValue.trim().length() == 0) {
                    if (selectedRegionID.trim().length() != 0) {
                        sql += sqlRegion;
                    } else if (selectedSubRegionID.trim().length() != 0) {
                        sql += sqlRegion;
                    }
                    sql += sqlCategoryPart;
                    
                    if (aroundMe) {
                        sql += joinAroundMe;
                    }
                    
                    sql += sqlWhere;
                    
                    if (selectedRegionID.trim().length() != 0) {
                        sql += sqlRegionWhere;
                    } else if (selectedSubRegionID.trim().length() != 0) {
                        sql += sqlSubRegionWhere;
                    }
                    if (selectedCategoryID.trim().length() != 0) {
                        sql += sqlCategoryWhere;
                    } else if (selectedSubCategoryID.trim().length() != 0) {
                        sql += sqlSubCategoryWhere;
                    }
                    
                    if (aroundMe) {
                     sql += whereAroundMe;
                    }
                } else {
                    // A search replaces the whole statement and leaves out the region, category
                    // and around-me choices.
                    sql = "SELECT DISTINCT STS.TITLE AS TITLE, ST.ID, ST.TIME_REQUIRED, ST.DISTANCE, ST.ALTITUDE,ST.ELEVATION_MAX, SCT.TITLE AS CAT_TITLE, SP.THUMB_URL, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, ST.DIFFICULTY_LEVEL FROM DRAVIREX_TOUR_SEARCH stsearch JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = ST.TOUR_SUBCATEGORY_ID JOIN DRAVIREX_TOURS ST ON ST.ID=stsearch.ID JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID JOIN DRAVIREX_TOURS_TRANSLATION STS ON ST.ID = STS.ID JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  ST.TOUR_SUBCATEGORY_ID JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID ";
                    sql += sqlWhere + sqlSeachWhere;
                }
                Log.v("InfoActivity", "-------- dravirexC sortkey " + sortkey);
                String sortSQL = "";
                if (sortkey.equals("NAME_ASC")) {
                    sortSQL = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("STS.TITLE") + " ASC";
                } else if (sortkey.equals("NAME_DESC")) {
                    sortSQL = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("STS.TITLE") + " DESC";
                } else if (sortkey.equals("TIME_REQUIRED_ASC")) {
                    sortSQL = " ORDER BY ST.TIME_REQUIRED ASC";
                } else if (sortkey.equals("TIME_REQUIRED_DESC")) {
                    sortSQL = " ORDER BY ST.TIME_REQUIRED DESC";
                } else if (sortkey.equals("DISTANCE_ASC")) {
                    sortSQL = " ORDER BY ST.DISTANCE ASC";
                } else if (sortkey.equals("DISTANCE_DESC")) {
                    sortSQL = " ORDER BY ST.DISTANCE DESC";
                } else if (sortkey.equals("HEIGHT_ASC")) {
                    sortSQL = " ORDER BY ST.ALTITUDE ASC";
                } else if (sortkey.equals("HEIGHT_DESC")) {
                    sortSQL = " ORDER BY ST.ALTITUDE DESC";
                } else if (sortkey.equals("ELEV_ASC")) {
                    sortSQL = " ORDER BY ST.ELEVATION_MAX ASC";
                } else if (sortkey.equals("ELEV_DESC")) {
                    sortSQL = " ORDER BY ST.ELEVATION_MAX DESC";
                } else if (sortkey.equals("DIFFICULTY_ASC")) {
                    sortSQL = " ORDER BY ST.DIFFICULTY_LEVEL ASC";
                } else if (sortkey.equals("DIFFICULTY_DESC")) {
                    sortSQL = " ORDER BY ST.DIFFICULTY_LEVEL DESC";
                }
                sql += " " + sortSQL;
                
                String lang = DravirexEngineCoreUtils.getSupportedLanguages();
                // Worked order without search: three languages, preference subcategory ids, region
                // "4", then "2" and "9" from selectedSubCategoryID "2,9", and no bounds when
                // around-me is off. With search: three languages, preference ids, then one more
                // language.
                ArrayList<Object> params = new ArrayList<Object>();
                params.add(0,lang);
                params.add(1,lang);
                params.add(2,lang);
                params.addAll(filterParams);
                // bind tracks the next slot so each conditional value lands right after the
                // previous one.
                int bind = params.size();
                if (searchValue.trim().length() == 0) {
                    if (selectedRegionID.trim().length() != 0) {
                        params.add(bind,selectedRegionID);
                        ++bind;
                    } else if (selectedSubRegionID.trim().length() != 0) {
                         params.add(bind,selectedSubRegionID);
                        ++bind;
                    }
                    if (selectedCategoryID.trim().length() != 0) {
                        params.add(bind,selectedCategoryID);
                        ++bind;
                    } else if (selectedSubCategoryID.trim().length() != 0) {
                        params.addAll(bind, subCategoryParams);
                        bind += subCategoryParams.size();
                    }
                    
                    if (aroundMe) {
                    	// Bounds are added only when a last known location exists.
                    	Location loc = DravirexEngineGPSModule.getInstance(getSherlockActivity()).getLastKnownLocation();
                        if (loc != null) {
                            double lat1 = loc.getLatitude();
                            double lon1 = loc.getLongitude();
                            double around_me_radius = DravirexEngineCommon.getAroundMeRadius(getSherlockActivity());
                            double topleftcrs = 315;
                            double bottomrightcrs = 135;

                            // half of the diagonal of the square around the location
                            double squaredist = (Math.sqrt(Math.pow(around_me_radius, 2) + Math.pow(around_me_radius, 2))) / 2;
                            double[] topleft = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat1, lon1, topleftcrs, squaredist);
                            double[] bottomright = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat1, lon1, bottomrightcrs, squaredist);
                          
                            
                            params.add(bind++,topleft[0]);
                            params.add(bind++,bottomright[0]);
                            params.add(bind++,bottomright[1]);
                            params.add(bind++,topleft[1]);
                        }
                    }
                } else {
                    params.add(bind, DravirexEngineCoreUtils.getSupportedLanguages());
                }

                Log.v("tourlog", "tourSQL: " + sql);
                ArrayList<String> tourIds = new ArrayList<String>();
                Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql, params.toArray());
                while (stmt.moveToNext()) {
                    if (isCancelled()) {
                        return;
                    }
                    // Sections are keyed by CAT_TITLE, column 6; these headers carry no category.
                    if (!resultHashMap.get("Touren").containsKey(stmt.getString(6))) {
                        DravirexEngineTour tourHeader = new DravirexEngineTour(stmt.getString(6), true); // for every section we should have a header:sectionheader
                        ArrayList<DravirexEngineBean> firstItemIsCategory = new ArrayList<DravirexEngineBean>();
                        firstItemIsCategory.add(tourHeader);
                        TreeMap<String, ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("Touren");
                        subCategoryList.put(stmt.getString(6), firstItemIsCategory);
                        resultHashMap.put("Touren", subCategoryList);
                    }

                    DravirexEngineTour tour = new DravirexEngineTour();
                    tour.setTile(stmt.getString(0));
                    tour.setId(stmt.getString(1));
                    tourIds.add(stmt.getString(1));
                    if (stmt.getInt(2) != 0) {

                        int timeHH = stmt.getInt(2) / 60;
                        int timeMM = stmt.getInt(2) % 60;
                        tour.setTimeRequired(timeHH + ":" + (timeMM < 10 ? "0" + timeMM : timeMM));
                    } else {
                        tour.setTimeRequired("0:00");
                    }
                    tour.setDistance(stmt.getString(3));
                    tour.setAltitude(stmt.getString(4));
                    tour.setMaxElevation(stmt.getString(5));

                    tour.setImageURL(stmt.getString(7));
                    tour.setSubCategroy(stmt.getString(8));
                    tour.setCategory(stmt.getString(9));
                    // Column 10 is the difficulty level, selected only by this query.
                    tour.setDifficultyLevel(stmt.getInt(10));
                    DravirexEngineSubcategory cat = new DravirexEngineSubcategory(tour.getSubCategroy(), stmt.getString(6));
                    if (!subcatCache.contains(cat)) {
                        subcatCache.add(cat);
                    }

                    TreeMap<String, ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("Touren");
                    ArrayList<DravirexEngineBean> categoryArrayList = subCategoryList.get(stmt.getString(6));
                    categoryArrayList.add(tour);
                }
                
                String idsString = DravirexEngineCoreUtils.createCommaSeparatedListOfIds(tourIds);
                if(shouldShowMapButton())
                	tourIDs = idsString;
                else
                    getSherlockActivity().getSharedPreferences("tab_change", 0).edit().putString("list_tour_ids", idsString).commit();

                stmt.close();
                // POIs follow for the standalone activity or when all categories and POIs are
                // selected.
                if ((getSherlockActivity() instanceof DravirexEngineFragmentActivity) || selectAllCategoriesAndPOIS){
                    getPOISFromDatabase();
                }
              } else {
                // Reached outside the standalone activity when a POI category or subcategory is
                // chosen; only POIs load.
                getPOISFromDatabase();
              }

            }
            // Closes the main database once this load's queries are done.
            DravirexEngineDatabaseConnector.getInstance().closeDB();
        }
        
        /**
         * Loads POIs for the selection-based branches from the same selection fields; sections are
         * keyed by subcategory title, each with a header.
         */
        private void getPOISFromDatabase() throws Exception{
            
            // Read again here because this method can run without the tour code that read it.
            String _catKey = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(getFilterSettingsPrefix() + "category_key", "ALL");
            
               String subcategoryFilter = null;
               if (!_catKey.equals("ALL")) {
                   subcategoryFilter = _catKey;
               }
                
                String sqlPoi = "SELECT DISTINCT SP.ID,SPT.TITLE,SCT.TITLE AS CAT, SPHOTO.THUMB_URL, SPT.TEASER_STRING, SRT.TITLE, SP.ALTITUDE, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, SP.WINTER_OPERATION FROM DRAVIREX_POIS SP "
                                + " JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID "
                                + " JOIN DRAVIREX_POIS_TRANSLATION SPT ON SP.ID = SPT.ID "
                                + " JOIN DRAVIREX_SUBREGION_TRANSLATION SRT ON SRT.ID = SP.SUBREGION_ID "
                                + " JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID "
                                + " JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID "
                                + " JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "
                                + " JOIN DRAVIREX_PHOTOS SPHOTO ON SP.ID = SPHOTO.ITEM_ID";

                // Four language placeholders come first.
                String sqlPoiWhere = " WHERE SPHOTO.ITEM_TYPE='POI' AND SRT.LANG = ? AND SCT.LANG = ? AND SPT.LANG = ? AND SPS.LANG = ? AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 AND SPHOTO.position=1 AND SPOIS.PRIMARY_SUB_CATEGORY=1 ";
                ArrayList<Object> filterParams = new ArrayList<Object>();
                
                if(subcategoryFilter != null){
                   sqlPoiWhere += " AND SCS.SUBCATEGORY_ID IN(" + bindIdList(subcategoryFilter, filterParams) + ") ";
                }

                String sqlSubRegionWhere = " AND SRS.SUBREGION_ID IN (?) ";
                String sqlRegion = " JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = SP.SUBREGION_ID ";
                String sqlRegionWhere = " AND SRS.REGION_ID = ? ";
                String sqlCategory = " JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = SPOIS.SUBCATEGORY_ID ";
                String sqlCategoryWhere = " AND SCS.CATEGORY_ID IN (?) ";
                ArrayList<Object> subCategoryParams = new ArrayList<Object>();
                // selectedSubPOIID ids fill subCategoryParams now; they are bound only if this
                // clause is chosen.
                String sqlSubCategoryWhere = " AND SPOIS.SUBCATEGORY_ID IN (" + bindIdList(selectedSubPOIID, subCategoryParams) + ") ";
                String sqlSeachWhere = " AND DRAVIREX_POI_SEARCH MATCH '*" +  searchValue.replace("'", "''") + "*' and spsearch.lang = ?";
                
                String joinAroundMe = " JOIN DRAVIREX_RTREE_POIS SRTREE ON SRTREE.ID = SP.ID";
                String whereAroundMe = " AND SRTREE.minY <= ? AND SRTREE.maxY >= ? AND SRTREE.minX <= ? AND SRTREE.maxX >= ? ";
                if (searchValue.trim().length() == 0) {
                    if (selectedRegionID.trim().length() != 0) {
                    sqlPoi += sqlRegion;
                    } else if (selectedSubRegionID.trim().length() != 0) {
                    sqlPoi += sqlRegion;
                    }
                    sqlPoi += sqlCategory;
                    if (aroundMe) {
                        sqlPoi += joinAroundMe;
                    }
                    sqlPoi += sqlPoiWhere;
                    if (selectedRegionID.trim().length() != 0) {
                    sqlPoi += sqlRegionWhere;
                    } else if (selectedSubRegionID.trim().length() != 0) {
                    sqlPoi += sqlSubRegionWhere;
                    }
                    if (selectedPOIID.trim().length() != 0) {
                    sqlPoi += sqlCategoryWhere;
                    } else if (selectedSubPOIID.trim().length() != 0) {
                    sqlPoi += sqlSubCategoryWhere;
                    }
                    if (aroundMe){
                        sqlPoi += whereAroundMe;
                    }
                } else {
                  sqlPoi = "SELECT DISTINCT SP.ID,SPT.TITLE,SCT.TITLE AS CAT, SPHOTO.THUMB_URL, SPT.TEASER_STRING, SRT.TITLE, SP.ALTITUDE, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, SP.WINTER_OPERATION FROM DRAVIREX_POI_SEARCH spsearch JOIN DRAVIREX_SUBREGION_TRANSLATION SRT ON SRT.ID = SP.SUBREGION_ID JOIN DRAVIREX_POIS SP ON spsearch.ID=SP.ID JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID JOIN DRAVIREX_POIS_TRANSLATION SPT ON SP.ID = SPT.ID JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID JOIN DRAVIREX_PHOTOS SPHOTO ON SP.ID = SPHOTO.ITEM_ID ";
                  // The search statement adds the category join, the base WHERE and the MATCH
                  // clause; region, POI category and around-me choices are left out.
                  sqlPoi = sqlPoi + sqlCategory + " " + sqlPoiWhere + sqlSeachWhere;
                }

                String sort = "";
                if (sortkey.equals("NAME_ASC")) {
                    sort = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("SPT.TITLE") + " ASC";
                } else if (sortkey.equals("NAME_DESC")) {
                    sort = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("SPT.TITLE") + " DESC";
                }
                sqlPoi += " " + sort;
                Log.v("InfoActivity", "sql for poi " + sqlPoi);

                // The outer query orders by category title; the name ordering sits inside the
                // subquery.
                sqlPoi = "select * from ( " + sqlPoi + ") order by CAT ";

                String lang = DravirexEngineCoreUtils.getSupportedLanguages();
                // Same order as the SQL: four languages, preference subcategory ids, region or
                // subregion, POI category or subcategory ids, then bounds; with search only one
                // extra language follows.
                ArrayList<Object> params = new ArrayList<Object>();
                params.add(0,lang);
                params.add(1,lang);
                params.add(2,lang);
                params.add(3,lang);
                params.addAll(filterParams);
                int bind = params.size();
                if (searchValue.trim().length() == 0) {
                    if (selectedRegionID.trim().length() != 0) {
                        params.add(bind++,selectedRegionID);
                    } else if (selectedSubRegionID.trim().length() != 0) {
                        params.add(bind++,selectedSubRegionID);
                    }
                    if (selectedPOIID.trim().length() != 0) {
                        params.add(bind++,selectedPOIID);
                    } else if (selectedSubPOIID.trim().length() != 0) {
                        params.addAll(bind, subCategoryParams);
                        bind += subCategoryParams.size();
                    }
                    if (aroundMe) {
                    	Location loc = DravirexEngineGPSModule.getInstance(getSherlockActivity()).getLastKnownLocation();
                        if (loc != null) {
                            double lat1 = loc.getLatitude();
                            double lon1 = loc.getLongitude();
                            double around_me_radius = DravirexEngineCommon.getAroundMeRadius(getSherlockActivity());
                            double topleftcrs = 315;
                            double bottomrightcrs = 135;

                            // half of the diagonal of the square around the location
                            double squaredist = (Math.sqrt(Math.pow(around_me_radius, 2) + Math.pow(around_me_radius, 2))) / 2;
                            double[] topleft = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat1, lon1, topleftcrs, squaredist);
                            double[] bottomright = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat1, lon1, bottomrightcrs, squaredist);
                          
                            params.add(bind++,topleft[0]);
                            params.add(bind++,bottomright[0]);
                            params.add(bind++,bottomright[1]);
                            params.add(bind++,topleft[1]);
                        }
                    }
                } else {
                    params.add(bind,DravirexEngineCoreUtils.getSupportedLanguages());
                }
                ArrayList<String> poiIds = new ArrayList<String>();
                Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlPoi, params.toArray());

                while (stmt.moveToNext()) {
                    if (isCancelled()) {
                        return;
                    }
                    // Column 2, the subcategory title, keys the section and names its header.
                    if (!resultHashMap.get("POI").containsKey(stmt.getString(2))) {
                        DravirexEnginePOI tourHeader = new DravirexEnginePOI(stmt.getString(2), true); // for every section we should have a header:sectionheader
                        ArrayList<DravirexEngineBean> firstItemIsCategory = new ArrayList<DravirexEngineBean>();
                        firstItemIsCategory.add(tourHeader);
                        TreeMap<String,ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("POI");
                        subCategoryList.put(stmt.getString(2), firstItemIsCategory);
                        resultHashMap.put("POI", subCategoryList);
                    }

                    DravirexEnginePOI tour = new DravirexEnginePOI();
                    tour.setId(stmt.getString(0));
                    poiIds.add(stmt.getString(0));
                    tour.setTile(stmt.getString(1));
                    tour.setImageURL(stmt.getString(3));
                    tour.setDescription(stmt.getString(4));
                    tour.setPosition(stmt.getString(5));
                    // The column 6 altitude is appended when not empty, as in the fetch-all POI
                    // branch.
                    if (!stmt.getString(6).equals("")) {
                        tour.setPosition(tour.getPosition() + " (" + stmt.getString(6) + ")");
                    }
                    tour.setSubCategory(stmt.getString(7));
                    tour.setCategory(stmt.getString(8));
                    int winterOperation = stmt.getInt(9);
                    tour.setWinterOperation(winterOperation == 1);
                    DravirexEngineSubcategory cat = new DravirexEngineSubcategory(tour.getSubCategory(), stmt.getString(2));
                    if (!subcatCache.contains(cat)) {
                        subcatCache.add(cat);
                    }
                    TreeMap<String, ArrayList<DravirexEngineBean>> subCategoryList = resultHashMap.get("POI");
                    ArrayList<DravirexEngineBean> categoryArrayList = subCategoryList.get(stmt.getString(2));
                    categoryArrayList.add(tour);
                }
                stmt.close();
                
                String idsString = DravirexEngineCoreUtils.createCommaSeparatedListOfIds(poiIds);
                // Ids go to poiIDs when the map button shows, otherwise to the tab_change
                // preferences.
                if(shouldShowMapButton())
                	poiIDs = idsString;
                else
                	getSherlockActivity().getSharedPreferences("tab_change", 0).edit().putString("list_poi_ids", idsString).commit();
             
        }
    }
    
}
