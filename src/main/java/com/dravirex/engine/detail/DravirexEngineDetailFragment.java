package com.dravirex.engine.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.CallbackManager;
import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.rating.DravirexEngineRatingQueueTask;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineDialogDismissInterface;
import com.dravirex.engine.utils.DravirexEngineDownloadTourAndPOITask;
import com.dravirex.engine.utils.DravirexEngineRatingCountGetter;
import com.dravirex.engine.utils.DravirexEngineRatingCountInterface;
import com.dravirex.engine.utils.DravirexGalleryViewPager;
import com.dravirex.engine.utils.DravirexVerticalHorizontalListView;
import com.viewpagerindicator.CirclePageIndicator;

import de.torderen.tourguide.R;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Detail screen for a tour, POI, article or subregion. It offers backpack and download actions in
 * the options menu and a one-vote rating counter. Detail types used here are 1 for tours, 2 for
 * POIs, 5 for articles and 6 for the default subregion.
 */
public class DravirexEngineDetailFragment extends SherlockFragment implements
        DravirexEngineDialogDismissInterface, DravirexEngineStartupListener,
        DravirexEngineRatingCountInterface {
    
    protected static final int GALLERY_INTENT_ID = 1;
    protected static final int CAMERA_INTENT_ID = 2;
    
    protected ProgressDialog progressDialog;
    protected WebView detailWebView;
    protected String resultAfterInsertIntoTemplate;
    protected LinearLayout linearLayout;
    protected DravirexVerticalHorizontalListView wrapperLayout;
    protected TextView title_textView;
    protected DravirexGalleryViewPager gallery;
    protected CirclePageIndicator cpi;
    private RelativeLayout galleryWrapper;
    protected ProgressDialog dialog;
    protected DravirexEngineBean dravirexBean;
    protected Uri imageUri;
    protected String subCatID;
    protected DravirexEngineDetailPOICOMBean dravirexDetailPOICOMBean = new DravirexEngineDetailPOICOMBean();
    protected String localizedTitle = null;
    protected String localizedUrl = null;
    /**
     * -10 marks an id and type not yet set by onCreate.
     */
    protected int detail_id = -10;
    protected int detail_type = -10;
    protected ArrayList<String> galleryURLs = new ArrayList<String>();
    protected int importComplete = 0;
    protected Boolean forceUpdateUI = false;
    protected Boolean winterOperation = false;
    protected String qr_addon = "";

    /**
     * -1 means not known. The counter is shown only for values of 0 and above.
     */
    int rating_count = -1;
    int remote_rating = -1;
    
    /**
     * Set when there was no network at resume. From then on the local rating_count is displayed
     * and incremented.
     */
    boolean localRatingFallback = false;
    
    CallbackManager callbackManager = null;

    protected HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>> nearbyItems = new HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>>();

    /** determines if this fragment has already started fetching its data */
    Boolean fetched = false;
    
    /**
     * Started in onResume and cancelled in onPause.
     */
    FetchDetailItems fdi = null;
    
	Bitmap tourScaledBitmap = null;
	Bitmap magazinScaledBitmap = null;
	Bitmap poiScaledBitmap = null;

     public int getDetailID() {
        return detail_id;
    }

    public int getDetailType() {
        return detail_type;
    }

    /**
     * Views are detached from linearLayout and the adapter is cleared before the references are
     * dropped.
     */
    public void onDestroy() {
        // important to remove all views from parent view (linearlayout)
        // because that's the parent of wrapperLayout
        if (linearLayout != null)
            linearLayout.removeAllViews();
        // just in case
        if (wrapperLayout != null)
            wrapperLayout.setAdapter(null);
        destroyUsedBitmapsBitmaps();

        wrapperLayout = null;
        linearLayout = null;
        detailWebView = null;
        title_textView = null;
        super.onDestroy();
    }
    
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.v("top21", "DravirexEngineDetailFragment: onCreateView");
        return generateUI();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Remove all four backpack and download items before adding one from each pair. Without
        // this, every invalidation of the menu would add duplicates.
        menu.removeItem(10);
        menu.removeItem(11);
        menu.removeItem(14);
        menu.removeItem(15);
        // Menu ids: 10 adds to the backpack, 11 removes from it, 14 deletes a download and 15
        // starts one. They must match onOptionsItemSelected.
        if (dravirexBean != null) {
            // check if this item is already inside the backpack
            if (DravirexEngineCommon.backpackActive
                    && detail_type != 5) {
                // not shown for magazine articles
                if (checkIfItemIsInBackPack(dravirexBean)) {
                    menu.add(0,
                            11,
                            0, getString(R.string.DELETE_FROM_BACKPACK))
                            .setIcon(R.drawable.bag_minus)
                            .setShowAsAction(
                                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    menu.add(0,
                            10, 0,
                            getString(R.string.ADD_TO_BACKPACK))
                            .setIcon(R.drawable.bag_plus)
                            .setShowAsAction(
                                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            if (DravirexEngineCommon.downloadableTousAndPois) {
                if (isItemAlreadyDownloaded()) {
                    menu.add(0, 14, 0,
                            getString(R.string.DELETE_ITEM))
                            .setIcon(R.drawable.button_downloaddone)
                            .setShowAsAction(
                                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    menu.add(0, 15, 0,
                            getString(R.string.DOWNLOAD_ITEM))
                            .setIcon(R.drawable.button_download)
                            .setShowAsAction(
                                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }


        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 10) {
            addToBackpack(dravirexBean);
            return true;
        }

        else if (item.getItemId() == 11) {
            deleteFromBackpack(dravirexBean);
            return true;
        } else if (item.getItemId() == 14) {
            deleteItem();
            return true;
        } else if (item.getItemId() == 15) {
            downloadItem();
            return true;
        } else {
            return  super.onOptionsItemSelected(item);
        }


    }
    
    /**
     * A vote counts as cast when the "alreadyVoted" preference contains "tours/", "pois/" or
     * "articles/" followed by the id.
     */
    private boolean hasAlreadyVotedForCurrentItem() {
        boolean result = false;
        if (dravirexBean != null) {
            SharedPreferences prefs = getSherlockActivity().getSharedPreferences("rating", Context.MODE_PRIVATE);
            String votedItems = prefs.getString("alreadyVoted", new String());
            String currentItem = "";
            if (dravirexBean instanceof DravirexEngineTour) {
                currentItem = "tours/"+dravirexBean.getId();
            } else if (dravirexBean instanceof DravirexEnginePOI) {
                currentItem = "pois/"+dravirexBean.getId();
            } else if (dravirexBean instanceof DravirexEngineArticle) {
                currentItem = "articles/"+dravirexBean.getId();
            }
            if (votedItems.contains(currentItem)) {
                result = true;
            }
        }
        return result;
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (DravirexEngineCommon.ratingActive) {
            int currentRatingCounter = rating_count;
            // The remote count is shown unless there was no network at resume time.
            if (DravirexEngineCommon.ratingFetchFromRemote && !localRatingFallback) {
                currentRatingCounter = remote_rating;
            }
            // A negative count means it is not known yet, and the counter view stays untouched.
            if (currentRatingCounter >= 0) {
                // The counter views belong to the activity layout, not to the menu.
                TextView ratingCounter = (TextView)getSherlockActivity().findViewById(R.id.tv_ratingCounter);
                final RelativeLayout rl = (RelativeLayout)getSherlockActivity().findViewById(R.id.ratingCounterLayout);
                final TextView fRatingCounter = ratingCounter;
                if (ratingCounter != null && rl != null) {
                    ratingCounter.setText(currentRatingCounter+"");
                    if (hasAlreadyVotedForCurrentItem()) {
                        // View.setAlpha exists only from API 11. Older devices show an already
                        // voted counter without dimming.
                        if (Build.VERSION.SDK_INT>=11) {
                            rl.setAlpha(0.5f);
                        }
                    } else {
                        rl.setVisibility(View.VISIBLE);
                        rl.setOnClickListener(new View.OnClickListener() {

                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(View v) {
                                Log.v("top21","VoteButton Clicked");
                                // Check again at click time, because the preferences may have
                                // changed since the menu was built.
                                if (hasAlreadyVotedForCurrentItem()) {
                                    rl.setOnClickListener(null);
                                } else {
                                    // The counter incremented depends on localRatingFallback
                                    // alone, not on ratingFetchFromRemote.
                                    if (localRatingFallback) {
                                        rating_count++;
                                        fRatingCounter.setText(rating_count+"");
                                    } else {
                                        remote_rating++;
                                        fRatingCounter.setText(remote_rating+"");
                                    }
                                    // The listener is removed after the first click so one visit
                                    // can cast only one vote.
                                    rl.setOnClickListener(null);
                                    if (Build.VERSION.SDK_INT>=11) {
                                        rl.setAlpha(0.5f);
                                    }
                                    performPositiveRating();
                                }
                            }
                        });
                    }
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void downloadItem() {
        if (dravirexBean instanceof DravirexEngineTour) {
            showTourDownloadDialog();
        } else if (dravirexBean instanceof DravirexEnginePOI) {
            showPOIDownloadDialog();
        }
        else if (dravirexBean instanceof DravirexEngineArticle) {
            showArticleDownloadDialog();
        }
    }
    
    /**
     * Records a vote in the "ratingQueue" preference and starts the task that works through that
     * queue.
     */
    protected void performPositiveRating() {
        String typeandId = "";
        if (dravirexBean instanceof DravirexEngineTour) {
            typeandId = "tours/"+dravirexBean.getId();
        } else if (dravirexBean instanceof DravirexEnginePOI) {
            typeandId = "pois/"+dravirexBean.getId();
        } else if (dravirexBean instanceof DravirexEngineArticle) {
            typeandId = "articles/"+ dravirexBean.getId();
        }
        SharedPreferences prefs = getSherlockActivity().getSharedPreferences("rating", Context.MODE_PRIVATE);
        String queue = prefs.getString("ratingQueue", new String());
        String alreadyVoted = prefs.getString("alreadyVoted", new String());
        // make sure that nothing gets added twice to this queue
        if (!queue.contains(typeandId) && !alreadyVoted.contains(typeandId)) {
            // The queue is a comma separated list, e.g. "pois/7" becomes "pois/7,tours/3" after
            // rating tour 3.
            if (queue.equals("")) {
                queue = typeandId;
            } else {
                queue += ","+typeandId;
            }
            // Both writes are committed synchronously before the queue task is started.
            prefs.edit().remove("ratingQueue").commit();
            prefs.edit().putString("ratingQueue", queue).commit();
            new DravirexEngineRatingQueueTask(getSherlockActivity()).execute(new Boolean[0]);
        }

    }

    protected void showTourDownloadDialog() {

        // The dialog cannot be cancelled, so only its two buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getSherlockActivity());
        builder.setMessage(getString(R.string.ASK_FOR_DOWNLOAD))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.okay),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startDownload();
                            }
                        })
                .setNegativeButton(getString(R.string.ABBRECHEN),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    protected void showPOIDownloadDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getSherlockActivity());
        builder.setMessage(getString(R.string.DOWNLOAD_POI_DIALOG))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.okay),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startDownload();
                            }
                        })
                .setNegativeButton(getString(R.string.ABBRECHEN),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    protected void showArticleDownloadDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getSherlockActivity());
        builder.setMessage(getString(R.string.DOWNLOAD_ARTICLE_DIALOG))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.okay),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startDownload();
                            }
                        })
                .setNegativeButton(getString(R.string.ABBRECHEN),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    protected void startDownload() {

        // This matches the exact class, unlike the instanceof checks elsewhere, so a subclass of a
        // tour or POI falls into the last branch.
        if (dravirexBean.getClass().equals(DravirexEngineTour.class)) {

            showDialog(1);
        } else if (dravirexBean.getClass().equals(DravirexEnginePOI.class)) {

            showDialog(2);

        } else {
            showDialog(3);
        }
        new DravirexEngineDownloadTourAndPOITask(this, null).execute(dravirexBean);

    }

    /**
     * Asks before removing the downloaded folder and the database entry of the current item.
     */
    protected void deleteItem() {
        String type = "";
        if (dravirexBean instanceof DravirexEngineTour) {
            type = getString(R.string.TOURS);
        } else if (dravirexBean instanceof DravirexEnginePOI) {
            type = getString(R.string.pois);
        } else if (dravirexBean instanceof DravirexEngineArticle) {
            type = getString(R.string.article);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getSherlockActivity());
        // replaceAll treats "%TYPE" as a regular expression. It contains no special characters, so
        // it matches literally.
        String msg = getString(R.string.DELETE_ENTRY_DIALOG).replaceAll(
                "%TYPE", type);
        // The dialog cannot be cancelled, so only YES or NO close it.
        builder.setMessage(msg).setCancelable(false)
                .setPositiveButton(getString(R.string.YES),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (dravirexBean.getClass().equals(
                                        DravirexEngineTour.class)) {
                                    String folderDir = DravirexEngineCoreUtils
                                            .getDownloadTourFolderPath()
                                            + "/"
                                            + dravirexBean.getId();
                                    File selectedTourFile = new File(folderDir);
                                    // The database entry is removed only if the folder exists on
                                    // disk.
                                    if (selectedTourFile.exists()) {
                                        // File.delete removes only empty directories, so the files
                                        // inside are deleted before the folder itself.
                                        for (File file : selectedTourFile
                                                .listFiles()) {
                                            file.delete();
                                        }
                                        selectedTourFile.delete();
                                        // The second argument is 1 for a tour, 2 for a POI and 3
                                        // for an article.
                                        DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(dravirexBean.getId(), 1);
                                       
                                    }
                                } else if (dravirexBean.getClass().equals(
                                        DravirexEnginePOI.class)) {
                                    String folderDir = DravirexEngineCoreUtils
                                            .getDownloadPOIFolderPath() + "/"
                                            + dravirexBean.getId();
                                    File selectedTourFile = new File(folderDir);
                                    if (selectedTourFile.exists()) {
                                        for (File file : selectedTourFile
                                                .listFiles()) {
                                            file.delete();
                                        }
                                        selectedTourFile.delete();
                                        DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(dravirexBean.getId(), 2);
                                        
                                    }
                                }

                                else if (dravirexBean.getClass().equals(
                                        DravirexEngineArticle.class)) {
                                    String folderDir = DravirexEngineCoreUtils
                                            .getDownloadArticleFolderPath()
                                            + "/"
                                            + dravirexBean
                                                    .getId();
                                    File selectedArticleFile = new File(
                                            folderDir);
                                    if (selectedArticleFile.exists()) {
                                        for (File file : selectedArticleFile
                                                .listFiles()) {
                                            file.delete();
                                        }
                                        selectedArticleFile.delete();
                                        DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(dravirexBean.getId(), 3);
                                        
                                    }
                                }
                                // The database is closed after the branch for every type, even
                                // when nothing was deleted.
                                DravirexEngineUserDatabaseConnector.getInstance().closeDB();
                                // Rebuilds the menu so the delete icon turns back into the
                                // download icon.
                                getSherlockActivity().supportInvalidateOptionsMenu();
                            }
                        })
                .setNegativeButton(getString(R.string.NO),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * The only test for a download is whether the folder "<download path>/<id>" exists for the
     * bean's type.
     */
    protected boolean isItemAlreadyDownloaded() {

        boolean isAlreadyDownloaded = false;
        if (dravirexBean != null) {
            if (dravirexBean instanceof DravirexEngineTour) {
                String folderDir = DravirexEngineCoreUtils
                        .getDownloadTourFolderPath()
                        + "/"
                        + dravirexBean.getId();
                File selectedTourFile = new File(folderDir);
                if (selectedTourFile.exists()) {
                    isAlreadyDownloaded = true;
                }
            } else if (dravirexBean instanceof DravirexEnginePOI) {
                String folderDir = DravirexEngineCoreUtils
                        .getDownloadPOIFolderPath() + "/" + dravirexBean.getId();
                File selectedTourFile = new File(folderDir);
                if (selectedTourFile.exists()) {
                    isAlreadyDownloaded = true;
                }

            } else if (dravirexBean instanceof DravirexEngineArticle) {
                String folderDir = DravirexEngineCoreUtils
                        .getDownloadArticleFolderPath()
                        + "/"
                        + dravirexBean
                                .getId();
                File selectedArticleFile = new File(folderDir);
                if (selectedArticleFile.exists()) {
                    isAlreadyDownloaded = true;
                }

            }
        }
        return isAlreadyDownloaded;
    }

    /**
     * On an exception the stack trace is printed and the menu is not refreshed.
     */
    protected void deleteFromBackpack(DravirexEngineBean bean) {
        try {
            DravirexEngineUserDatabaseConnector.getInstance().deleteFromBackpack(bean);
            DravirexEngineUserDatabaseConnector.getInstance().closeDB();
            // Invalidating the menu makes onPrepareOptionsMenu swap the bag icon.
            getSherlockActivity().supportInvalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void addToBackpack(DravirexEngineBean bean) {
        try {
            DravirexEngineUserDatabaseConnector.getInstance().addToBackpack(bean);
            DravirexEngineUserDatabaseConnector.getInstance().closeDB();
            getSherlockActivity().supportInvalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This runs on every menu preparation and closes the database after each lookup.
     */
    protected boolean checkIfItemIsInBackPack(DravirexEngineBean item) {
        boolean isInBackPack = DravirexEngineUserDatabaseConnector.getInstance().isItemInBackPack(
                item);
        DravirexEngineUserDatabaseConnector.getInstance().closeDB();

        return isInBackPack;
    }

    /**
     * setRetainInstance keeps this instance and its fields across configuration changes. Saved
     * state is read only when the fragment is created anew.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    	setRetainInstance(true);
    	setHasOptionsMenu(true);
        Log.v("top21","DravirexEngineDetailFragment: onCreate");

        if (savedInstanceState == null) {
            // The nearby lists are created only on a fresh start. After a restore from saved state
            // the map stays empty.
            nearbyItems.put("Touren", new TreeMap<String, ArrayList<DravirexEngineBean>>());
            nearbyItems.put("POI", new TreeMap<String, ArrayList<DravirexEngineBean>>());
            nearbyItems.put("Magazin", new TreeMap<String, ArrayList<DravirexEngineBean>>());

            ActionBar ab = getSherlockActivity().getSupportActionBar();
            if (getSherlockActivity() instanceof DravirexEngineDetailFragmentManager) {
                ab.setTitle(getResources().getString(R.string.app_name));
            }

            if (getSherlockActivity() instanceof DravirexEngineDetailFragmentManager) {
                DravirexEngineDetailFragmentManager parent = (DravirexEngineDetailFragmentManager) getSherlockActivity();
                detail_id = parent.getID();
                detail_type = parent.getDetailType();
                // qr_addon is a query string suffix, and it is set only when the hosting manager
                // reports an opening from a QR code.
                if (parent.fromQR()) {
                    qr_addon = "?qr_code=true";
                } else {
                    qr_addon = "";
                }
            } else {
                // Any other host gets type 6 with the default subregion id.
                detail_type = 6;
                detail_id = DravirexEngineCommon.DEFAULT_SUBREGION_ID;
                qr_addon = "";
            }
        } else {
            ActionBar ab = getSherlockActivity().getSupportActionBar();
            if (getSherlockActivity() instanceof DravirexEngineDetailFragmentManager) {
                ab.setTitle(savedInstanceState.getString("title"));
            }

            // The state is restored from the keys "id", "type" and "qr_addon"; the action bar
            // title comes from "title".
            detail_id = savedInstanceState.getInt("id");
            detail_type = savedInstanceState.getInt("type");
            qr_addon = savedInstanceState.getString("qr_addon");
            // prevent null entries which could cause a null pointer exception here
            if (qr_addon == null)
                qr_addon = "";
        }

        // Reset so the next onResume starts the fetch.
        fetched = false;

    }
    
    
    

    @SuppressLint("NewApi")
	public void onResume() {

    	
        Log.v("top21","DravirexEngineDetailFragment: onResume");
        // Landscape is not supported here. The fragment requests portrait and returns before
        // fetching, so the data is only fetched on a resume that happens in portrait.
        if (getSherlockActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.v("top21", "mapFragment: we're landscape. switch to portrait");
            getSherlockActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onResume();
            return;
        }
        
        // fetch if not already fetched
        if (!fetched) {
            // The remote count is requested at most once per fetch. It is requested only for types
            // 1, 2 and 5, and only while no remote value has arrived.
            if (DravirexEngineCommon.ratingFetchFromRemote && remote_rating < 0 && !localRatingFallback) {
                String type = null;
                if (detail_type == 1) {
                    type = "tours";
                } else if (detail_type == 2) {
                    type = "pois";
                } else if (detail_type == 5) {
                    type = "articles";
                }
                
                if (type != null) {
                    // without network the locally stored rating count is used
                    if (!DravirexEngineCoreUtils.checkNetworkState(getSherlockActivity())) {
                        localRatingFallback = true;
                    } else {
                    // From API 11 the rating request runs on the thread pool, so it runs alongside
                    // FetchDetailItems instead of waiting behind it in the serial queue that
                    // execute() uses there.
                    if (Build.VERSION.SDK_INT>=11) {
                        new DravirexEngineRatingCountGetter(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{type, detail_id+""});

                    } else {
                        new DravirexEngineRatingCountGetter(this).execute(new String[]{type, detail_id+""});
                    }
                    }
                }
            }
        	fdi = new FetchDetailItems();
        	
        	// Same executor choice as above, so the detail fetch is not serialised behind other
        	// AsyncTasks.
        	if (Build.VERSION.SDK_INT>=11) {
        		fdi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

        	} else {
                fdi.execute("");

        	}
            // Later resumes skip the fetch and only redraw when forceUpdateUI was set.
            fetched = true;
        } else {
            if (forceUpdateUI) {
                Log.v("top21", "DravirexEngineDetailFragment: forceUpdateUI");
                updateUI();
                // forceUpdateUI triggers a single redraw.
                forceUpdateUI = false;
            }
        }
        super.onResume();
    }
    
    
    /**
     * The fetch is cancelled on every pause. fetched stays true, so the next onResume does not
     * start it again; it only refreshes the UI when forceUpdateUI is set.
     */
    public void onPause() {
    	try {
    		// fdi is null until the first fetch starts, for example when the first resume happened
    		// in landscape.
    		fdi.cancel(true);
    	} catch(Exception e) {
    		// do nothing, an exception may be thrown if task has already finished
    	}
    	super.onPause();
    }

}
