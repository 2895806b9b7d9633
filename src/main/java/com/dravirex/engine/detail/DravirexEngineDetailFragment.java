/*
 * Shows one detail page for a tour, POI, article, region, subregion or subcategory, chosen by
 * detail_id and detail_type. onCreate takes these from the hosting
 * DravirexEngineDetailFragmentManager, from saved state, or falls back to the default subregion.
 * onResume starts FetchDetailItems, whose background step runs fetchData. A builder per type reads
 * a bundled HTML template and fills its placeholder words from database rows; it also sets
 * dravirexBean, galleryURLs, rating_count, localizedTitle and the contact bean, and for tours,
 * POIs and articles the grouped nearby lists in nearbyItems. On the UI thread onPostExecute then
 * calls updateUI, which loads the page into the WebView header of a list whose rows are the nearby
 * items, or shows an alert when nothing was found. The page's links come back through
 * DetailWebViewClient as dialing, mailing, map, share and photo-upload actions, while the options
 * menu and a counter view add backpack, download and a one-time vote.
 */
package com.dravirex.engine.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineCheckForUpdateTask;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.loginactivity.DravirexEngineLoginActivity;
import com.dravirex.engine.rating.DravirexEngineRatingQueueTask;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineDialogDismissInterface;
import com.dravirex.engine.utils.DravirexEngineDownloadTourAndPOITask;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineRatingCountGetter;
import com.dravirex.engine.utils.DravirexEngineRatingCountInterface;
import com.dravirex.engine.utils.DravirexEngineTourListAdapter;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.DravirexGalleryViewPager;
import com.dravirex.engine.utils.DravirexGalleryViewPagerAdapter;
import com.dravirex.engine.utils.DravirexVerticalHorizontalListView;
import com.dravirex.engine.utils.RotatedTextView;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;
import com.viewpagerindicator.CirclePageIndicator;

import de.torderen.tourguide.R;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Detail screen for a tour, POI, article or subregion. It offers backpack and download actions in
 * the options menu and a one-vote rating counter. Detail types used here are 1 for tours, 2 for
 * POIs, 5 for articles and 6 for the default subregion.
 * Fragment that builds detail HTML for a tour or a subcategory by filling template placeholders
 * with database values. It also collects the gallery image URLs and the vote count.
 * Fills an HTML detail page from a bundled template with the data of the POI given by detail_id.
 */
public class DravirexEngineDetailFragment extends SherlockFragment implements
        DravirexEngineDialogDismissInterface, DravirexEngineStartupListener,
        DravirexEngineRatingCountInterface {
    
    /**
     * Matches the literal request code 1 that getPictureFromGallery passes to
     * startActivityForResult and that onActivityResult tests for a gallery pick.
     */
    protected static final int GALLERY_INTENT_ID = 1;
    /**
     * Matches the literal request code 2 used by getPictureFromCamera; for this code
     * onActivityResult reads the captured file through imageUri.
     */
    protected static final int CAMERA_INTENT_ID = 2;
    
    /** Progress Dialog for Dravirex Engine Import State */
    protected ProgressDialog progressDialog;
    /**
     * Created anew by each generateUI call and filled by updateUI with the built HTML; onDestroy
     * drops the reference.
     */
    protected WebView detailWebView;
    /**
     * Written on the background thread by fetchData, which first resets it to an empty string;
     * empty means no row was found. It outlives the views because the instance is retained, which
     * lets generateUI detect an already built page.
     */
    protected String resultAfterInsertIntoTemplate;
    /**
     * Vertical header of wrapperLayout holding the gallery (or the title block around it) and the
     * WebView; generateUI and onDestroy empty it before letting it go.
     */
    protected LinearLayout linearLayout;
    /**
     * Root view returned from onCreateView: a list whose single header is linearLayout and whose
     * rows, when there are any, are the nearby items attached by updateUI.
     */
    protected DravirexVerticalHorizontalListView wrapperLayout;
    /**
     * Exists only when addNativeTitleToDetailView is on; otherwise it stays null and updateUI
     * skips the title text and colour.
     */
    protected TextView title_textView;
    /**
     * Image pager for galleryURLs; initGallery sets it to null when there are no URLs, so nothing
     * may use it afterwards until generateUI builds a new one.
     */
    protected DravirexGalleryViewPager gallery;
    /**
     * Dot indicator tied to gallery; hidden for a single image and set to null together with
     * gallery when there are none.
     */
    protected CirclePageIndicator cpi;
    /**
     * Holder of gallery and cpi; generateUI gives it view id 1 so the title rules can place views
     * below it.
     */
    private RelativeLayout galleryWrapper;
    /**
     * Progress dialog for the photo upload only; loading and downloads use progressDialog instead.
     */
    protected ProgressDialog dialog;
    /**
     * Bean for the shown item, replaced by getTourDetail, getPoiDetail or getArticleDetail with
     * one that carries only the id. Region and subcategory pages leave it untouched, and while it
     * is null the menu offers no backpack or download items.
     */
    protected DravirexEngineBean dravirexBean;
    /**
     * Content URI reserved for the camera to write into and read back in onActivityResult for
     * request code 2; it persists across a rotation because the fragment retains its instance.
     */
    protected Uri imageUri;
    /**
     * Subcategory id copied from column 22 of the tour query.
     */
    protected String subCatID;
    /**
     * Contact and position data gathered while building a POI or tour page and read by
     * DetailWebViewClient when a call, mail, homepage or route link is clicked. The shown code
     * only sets these values, so a field not written by the current build keeps its earlier value.
     */
    protected DravirexEngineDetailPOICOMBean dravirexDetailPOICOMBean = new DravirexEngineDetailPOICOMBean();
    /**
     * Title used in the action bar, the native title view and the share texts; set by the title
     * getters and by the region and subcategory builders.
     */
    protected String localizedTitle = null;
    /**
     * Link used by the share actions; only getTourTitle and getPOITitle set it, so an article page
     * keeps whatever value was there before, null at first.
     */
    protected String localizedUrl = null;
    /**
     * Id of the current detail Item
     * -10 marks an id and type not yet set by onCreate.
     * -10 marks an id or type not yet set; it matches no case in fetchData.
     * Must be set before either builder runs; it is bound to the queries as a string.
     */
    protected int detail_id = -10;
    /** Type of the current detail Item */
    protected int detail_type = -10;
    // the gallery picture URL's
    protected ArrayList<String> galleryURLs = new ArrayList<String>();
    /**
     * to make sure if the import is called ! work as a semaphore to avoid
     * double display !
     */
    protected int importComplete = 0;
    /**
     * Set by generateUI when rebuilt views find a finished page; the next onResume then calls
     * updateUI on the new views instead of fetching again, and clears the flag.
     */
    protected Boolean forceUpdateUI = false;
    /**
     * Read from the POI row; in the POI_COM branch it is also forced false when
     * SHOW_WINTER_OPERATION is off.
     */
    protected Boolean winterOperation = false;
    /**
     * Appended to the tracked view paths of tour, POI and article pages; empty unless the host
     * reports a QR launch, then ?qr_code=true.
     */
    protected String qr_addon = "";

    /**
     * -1 means not known. The counter is shown only for values of 0 and above.
     * Stays -1 until getTourDetail reads a tour row.
     * Stays -1 until a POI row is read. It is not reset between calls.
     */
    int rating_count = -1;
    /** to show rating counter */
    int remote_rating = -1;
    
    /**
     * Becomes true when no network is found at resume or the remote count fails; from then on the
     * counter shows rating_count and a vote click increments it.
     */
    boolean localRatingFallback = false;
    
    /**
     * Created only when the share link is opened, so onActivityResult can pass the share result
     * on; each share callback sets it back to null.
     */
    CallbackManager callbackManager = null;

    /**
     * The keys Touren, POI and Magazin are put in onCreate, and updateUI reads them without null
     * checks. Each TreeMap maps a section title, kept in sorted order, to a list whose first
     * element is that section's header bean.
     */
    protected HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>> nearbyItems = new HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>>();

    /** determines if this fragment has already started fetching its data */
    Boolean fetched = false;
    
    /**
     * The fetch task started by the last onResume; onPause cancels it when unfinished. The task
     * started by importComplete is not stored here.
     */
    FetchDetailItems fdi = null;
    
	/***********************************************************************
	 * Nearby Backgrounds
	 */

	/** Background for the Tour Category */
	Bitmap tourScaledBitmap = null;

	/** Background for Magazine category */
	Bitmap magazinScaledBitmap = null;

	/** Background for POI category */
	Bitmap poiScaledBitmap = null;

     /**
      * Returns -10 until onCreate has set the id.
      */
     public int getDetailID() {
        return detail_id;
    }

    /**
     * Returns -10 until onCreate has set the type; fetchData lists the values handled.
     */
    public int getDetailType() {
        return detail_type;
    }

    /**
     * Runs when the fragment itself is destroyed; with the instance retained, a rotation only
     * destroys the views and keeps these fields. Emptying linearLayout first detaches the gallery
     * and WebView from the header before the list loses its adapter.
     */
    public void onDestroy() {
        // important to remove all views from parent view (linearlayout)
        // because that's the parent of wrapperLayout
        if (linearLayout != null)
            linearLayout.removeAllViews();
        // just in case
        if (wrapperLayout != null)
            wrapperLayout.setAdapter(null);
        // Recycles the nearby background bitmaps if any were made, then nulls them.
        destroyUsedBitmapsBitmaps();

        // Dropping these references lets the destroyed views be collected; any later use of these
        // fields would throw.
        wrapperLayout = null;
        linearLayout = null;
        detailWebView = null;
        title_textView = null;
        super.onDestroy();
    }
    
    

    /**
     * Builds the whole view tree in code on every call, including after a rotation, because no
     * layout resource is used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.v("top21", "DravirexEngineDetailFragment: onCreateView");
        return generateUI();
    }

    /**
     * Called again after every supportInvalidateOptionsMenu, so it first removes its own items and
     * then adds at most one of add or remove backpack and one of download or delete.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Ids 10 and 11 are the backpack actions, 14 and 15 the delete and download actions;
        // onOptionsItemSelected dispatches on the same numbers.
        menu.removeItem(10);
        menu.removeItem(11);
        menu.removeItem(14);
        menu.removeItem(15);
        // dravirexBean is null for region and subcategory pages and until a tour, POI or article
        // build has run.
        if (dravirexBean != null) {
            // check if this item is already inside the backpack
            if (DravirexEngineCommon.backpackActive
                    && detail_type != 5) {
                // not shown for magazine articles
                if (checkIfItemIsInBackPack(dravirexBean)) {
                    // checkIfItemIsInBackPack queries the user database on each menu preparation,
                    // so the item shown always follows the last add or delete.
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
            // Unlike the backpack block, this one also applies to articles (type 5).
            if (DravirexEngineCommon.downloadableTousAndPois) {
                // The choice rests only on whether the item's download folder exists; see
                // isItemAlreadyDownloaded.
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

    /**
     * Consumes the four ids added in onPrepareOptionsMenu; the handlers rebuild the menu once the
     * state changes, the download through dismissDialogWhenAsyncTaskFinished.
     */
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
     * Builds the key type/id for the current bean, such as tours/42, and looks it up in the
     * comma-separated alreadyVoted list of the rating preferences. Returns false while
     * dravirexBean is null.
     */
    private boolean hasAlreadyVotedForCurrentItem() {
        boolean result = false;
        if (dravirexBean != null) {
            SharedPreferences prefs = getSherlockActivity().getSharedPreferences("rating", Context.MODE_PRIVATE);
            // The list is a plain string such as pois/3,tours/42; an absent key reads as an empty
            // list.
            String votedItems = prefs.getString("alreadyVoted", new String());
            String currentItem = "";
            if (dravirexBean instanceof DravirexEngineTour) {
                currentItem = "tours/"+dravirexBean.getId();
            } else if (dravirexBean instanceof DravirexEnginePOI) {
                currentItem = "pois/"+dravirexBean.getId();
            } else if (dravirexBean instanceof DravirexEngineArticle) {
                currentItem = "articles/"+dravirexBean.getId();
            }
            // containsEntry is used instead of contains so that tours/4 is not found inside
            // tours/42.
            if (containsEntry(votedItems, currentItem)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True when the entry occurs in the list and is not followed directly by a further digit.
     */
    private static boolean containsEntry(String list, String entry) {
        // Scans every occurrence, not just the first, because an earlier one may be the prefix of
        // a longer id. Example: list tours/12,tours/1 and entry tours/1: the hit at 0 is followed
        // by the digit 2 and skipped, the hit at 9 ends the string and matches.
        int from = list.indexOf(entry);
        while (from >= 0) {
            int end = from + entry.length();
            // An entry that ends the string, or is followed by a non-digit such as the comma
            // separator, counts as a whole entry.
            if (end == list.length() || !Character.isDigit(list.charAt(end))) {
                return true;
            }
            // Resuming one character after the previous hit finds every later occurrence,
            // overlapping ones included.
            from = list.indexOf(entry, from + 1);
        }
        return false;
    }
    
    /**
     * Used as the hook that refreshes the rating counter, a view in the host activity's layout
     * rather than a menu item, each time the menu is rebuilt, for example after
     * reloadRatingCounterOnMainThread.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (DravirexEngineCommon.ratingActive) {
            // Starts from the local vote total read with the item; it stays -1 until a tour, POI
            // or article row has been read.
            int currentRatingCounter = rating_count;
            // The remote total takes over only while remote fetching is configured and no fallback
            // has been chosen; it is -1 until ratingCountFetchedFromRemote arrives, which keeps
            // the counter untouched.
            if (DravirexEngineCommon.ratingFetchFromRemote && !localRatingFallback) {
                currentRatingCounter = remote_rating;
            }
            // A negative count means unknown, so the counter is left alone.
            if (currentRatingCounter >= 0) {
                TextView ratingCounter = (TextView)getSherlockActivity().findViewById(R.id.tv_ratingCounter);
                final RelativeLayout rl = (RelativeLayout)getSherlockActivity().findViewById(R.id.ratingCounterLayout);
                final TextView fRatingCounter = ratingCounter;
                // Both views are looked up in the activity and are absent in hosts whose layout
                // lacks them; the counter is then skipped.
                if (ratingCounter != null && rl != null) {
                    ratingCounter.setText(currentRatingCounter+"");
                    // An item already voted on is only dimmed: its visibility is left as the
                    // layout has it and no click listener is attached.
                    if (hasAlreadyVotedForCurrentItem()) {
                        // View.setAlpha needs API level 11, so older devices show no dimming.
                        if (Build.VERSION.SDK_INT>=11) {
                            rl.setAlpha(0.5f);
                        }
                    } else {
                        // The click listener votes once: it bumps the shown number, detaches
                        // itself, dims the view and queues the vote.
                        rl.setVisibility(View.VISIBLE);
                        rl.setOnClickListener(new View.OnClickListener() {

                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(View v) {
                                Log.v("top21","VoteButton Clicked");
                                // Checked again at click time, since the stored list may have
                                // gained this item after the listener was attached.
                                if (hasAlreadyVotedForCurrentItem()) {
                                    rl.setOnClickListener(null);
                                } else {
                                    // localRatingFallback decides which counter is incremented;
                                    // the new number goes straight into the captured view.
                                    if (localRatingFallback) {
                                        rating_count++;
                                        fRatingCounter.setText(rating_count+"");
                                    } else {
                                        remote_rating++;
                                        fRatingCounter.setText(remote_rating+"");
                                    }
                                    // Removing the listener before queuing keeps a quick second
                                    // tap from voting twice.
                                    rl.setOnClickListener(null);
                                    if (Build.VERSION.SDK_INT>=11) {
                                        rl.setAlpha(0.5f);
                                    }
                                    // Writes the vote into the preference queue and starts the
                                    // send task; see performPositiveRating.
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

    /**
     * Dispatches on the bean's type to the matching confirmation dialog; with a null bean or one
     * of another type nothing happens.
     */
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
     * Appends type/id to the comma-separated ratingQueue preference unless it is already queued or
     * already voted, then starts DravirexEngineRatingQueueTask. Example: a queue of pois/3 and
     * tour 42 give pois/3,tours/42; an empty queue gives just tours/42.
     */
    protected void performPositiveRating() {
        // For a null bean or one of another type the key stays empty; containsEntry finds an empty
        // key in any string, so nothing is queued.
        String typeandId = "";
        if (dravirexBean instanceof DravirexEngineTour) {
            typeandId = "tours/"+dravirexBean.getId();
        } else if (dravirexBean instanceof DravirexEnginePOI) {
            typeandId = "pois/"+dravirexBean.getId();
        } else if (dravirexBean instanceof DravirexEngineArticle) {
            typeandId = "articles/"+ dravirexBean.getId();
        }
        // Both lists live in the private rating preference file that hasAlreadyVotedForCurrentItem
        // also reads.
        SharedPreferences prefs = getSherlockActivity().getSharedPreferences("rating", Context.MODE_PRIVATE);
        String queue = prefs.getString("ratingQueue", new String());
        String alreadyVoted = prefs.getString("alreadyVoted", new String());
        // make sure that nothing gets added twice to this queue
        if (!containsEntry(queue, typeandId) && !containsEntry(alreadyVoted, typeandId)) {
            // An empty queue takes the key alone so the stored list never starts with a comma.
            if (queue.equals("")) {
                queue = typeandId;
            } else {
                queue += ","+typeandId;
            }
            // The old value is removed and the new one stored in two separate commits, each
            // written synchronously.
            prefs.edit().remove("ratingQueue").commit();
            prefs.edit().putString("ratingQueue", queue).commit();
            // A new task instance is started for each added entry, since an AsyncTask instance can
            // run only once.
            new DravirexEngineRatingQueueTask(getSherlockActivity()).execute(new Boolean[0]);
        }

    }

    /**
     * Not cancelable by back or outside taps; only OK starts startDownload, while cancel just
     * closes the dialog.
     */
    protected void showTourDownloadDialog() {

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

    /**
     * Same flow as the tour dialog, with the POI message text.
     */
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

    /**
     * Same flow as the tour dialog, with the article message text.
     */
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

    /**
     * Shows a progress dialog and starts the download task for dravirexBean; the task reports back
     * through dismissDialogWhenAsyncTaskFinished, which closes progressDialog and rebuilds the
     * menu.
     */
    protected void startDownload() {

        // Exact class comparison, unlike the instanceof checks elsewhere: a bean of any other
        // class, subclasses included, takes dialog id 3.
        if (dravirexBean.getClass().equals(DravirexEngineTour.class)) {

            // Ids 1, 2 and 3 build the same dialog; see showDialog.
            showDialog(1);
        } else if (dravirexBean.getClass().equals(DravirexEnginePOI.class)) {

            showDialog(2);

        } else {
            showDialog(3);
        }
        // Runs on the default executor and passes no accessory view, as this screen has none;
        // setOnClickOnAccessoryView passes its icon instead.
        new DravirexEngineDownloadTourAndPOITask(this, null).execute(dravirexBean);

    }

    /**
     * Asks for confirmation, then removes the item's download folder and its download record,
     * using type code 1 for tours, 2 for POIs and 3 for articles.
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
        // Fills the %TYPE placeholder of the message with the localized type name; the name serves
        // as a regex replacement, so a $ in it would be read as a group reference.
        String msg = getString(R.string.DELETE_ENTRY_DIALOG).replaceAll(
                "%TYPE", type);
        builder.setMessage(msg).setCancelable(false)
                .setPositiveButton(getString(R.string.YES),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Exact class tests, so a subclass of these beans matches no
                                // branch and only the database close and menu rebuild run.
                                if (dravirexBean.getClass().equals(
                                        DravirexEngineTour.class)) {
                                    // Download folders are named by item id under the per-type
                                    // download root, e.g. the tour root followed by /42.
                                    String folderDir = DravirexEngineCoreUtils
                                            .getDownloadTourFolderPath()
                                            + "/"
                                            + dravirexBean.getId();
                                    File selectedTourFile = new File(folderDir);
                                    if (selectedTourFile.exists()) {
                                        // Only the files directly inside the folder are deleted
                                        // before the folder itself.
                                        for (File file : selectedTourFile
                                                .listFiles()) {
                                            file.delete();
                                        }
                                        selectedTourFile.delete();
                                        // The record is removed only when the folder existed; with
                                        // no folder on disk nothing is touched.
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
                                // Closed once after the branch, then the menu is rebuilt so the
                                // download icon shows again.
                                DravirexEngineUserDatabaseConnector.getInstance().closeDB();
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
     * Decides from the file system alone: an item counts as downloaded when the folder named by
     * its id exists under its type's download root, without the download record that
     * setOnClickOnAccessoryView also checks.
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
     * Removes the bean from the backpack in the user database and rebuilds the menu; any exception
     * is printed and leaves the menu as it was.
     */
    protected void deleteFromBackpack(DravirexEngineBean bean) {
        try {
            DravirexEngineUserDatabaseConnector.getInstance().deleteFromBackpack(bean);
            DravirexEngineUserDatabaseConnector.getInstance().closeDB();
            getSherlockActivity().supportInvalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of deleteFromBackpack for adding.
     */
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
     * Runs a database query on the UI thread whenever the menu is prepared; the connection is
     * closed right after.
     */
    protected boolean checkIfItemIsInBackPack(DravirexEngineBean item) {
        boolean isInBackPack = DravirexEngineUserDatabaseConnector.getInstance().isItemInBackPack(
                item);
        DravirexEngineUserDatabaseConnector.getInstance().closeDB();

        return isInBackPack;
    }

    /**
     * Sets the item to show: from the host activity on a fresh start, from the saved bundle on a
     * restore, or the default subregion when another activity hosts the fragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    	// With the instance retained, a configuration change keeps this object and skips onCreate,
    	// so the fields, the built page included, survive a rotation.
    	setRetainInstance(true);
    	// Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called at all.
    	setHasOptionsMenu(true);
        Log.v("top21","DravirexEngineDetailFragment: onCreate");

        // A null bundle means a fresh start rather than a restore.
        if (savedInstanceState == null) {
            // The nearby lists are created here on a fresh start, and in the branch below after a
            // restore from saved state.
            nearbyItems.put("Touren", new TreeMap<String, ArrayList<DravirexEngineBean>>());
            nearbyItems.put("POI", new TreeMap<String, ArrayList<DravirexEngineBean>>());
            nearbyItems.put("Magazin", new TreeMap<String, ArrayList<DravirexEngineBean>>());

            // The title is the app name until onPostExecute replaces it with localizedTitle.
            ActionBar ab = getSherlockActivity().getSupportActionBar();
            if (getSherlockActivity() instanceof DravirexEngineDetailFragmentManager) {
                ab.setTitle(getResources().getString(R.string.app_name));
            }

            // The host activity supplies the id, the type and whether the screen was opened from a
            // QR code.
            if (getSherlockActivity() instanceof DravirexEngineDetailFragmentManager) {
                DravirexEngineDetailFragmentManager parent = (DravirexEngineDetailFragmentManager) getSherlockActivity();
                detail_id = parent.getID();
                detail_type = parent.getDetailType();
                if (parent.fromQR()) {
                    qr_addon = "?qr_code=true";
                } else {
                    qr_addon = "";
                }
            } else {
                // Without that host the fragment shows the default subregion as type 6.
                detail_type = 6;
                detail_id = DravirexEngineCommon.DEFAULT_SUBREGION_ID;
                qr_addon = "";
            }
        } else {
            // Re-created here because the saved bundle does not carry the nearby lists; the next
            // fetch fills them again.
            nearbyItems.put("Touren", new TreeMap<String, ArrayList<DravirexEngineBean>>());
            nearbyItems.put("POI", new TreeMap<String, ArrayList<DravirexEngineBean>>());
            nearbyItems.put("Magazin", new TreeMap<String, ArrayList<DravirexEngineBean>>());
            // The restored title is the text written by onSaveInstanceState.
            ActionBar ab = getSherlockActivity().getSupportActionBar();
            if (getSherlockActivity() instanceof DravirexEngineDetailFragmentManager) {
                ab.setTitle(savedInstanceState.getString("title"));
            }

            // Keys id, type and qr_addon match those written in onSaveInstanceState.
            detail_id = savedInstanceState.getInt("id");
            detail_type = savedInstanceState.getInt("type");
            qr_addon = savedInstanceState.getString("qr_addon");
            // prevent null entries which could cause a null pointer exception here
            if (qr_addon == null)
                qr_addon = "";
        }

        // Forces the next onResume to fetch, whatever an earlier run did.
        fetched = false;

    }
    
    
    

    /**
     * Forces portrait: while the device is still in landscape it returns without fetching, and the
     * following resume in portrait starts the work. Otherwise it starts the remote rating count
     * and the detail fetch once per fetched cycle.
     */
    @SuppressLint("NewApi")
	public void onResume() {

    	
        Log.v("top21","DravirexEngineDetailFragment: onResume");
        // Landscape is only answered by asking for portrait, so fdi may still be null when onPause
        // runs next.
        if (getSherlockActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.v("top21", "mapFragment: we're landscape. switch to portrait");
            getSherlockActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onResume();
            return;
        }
        
        // fetch if not already fetched
        if (!fetched) {
            // Asks the server only when remote ratings are on, no total is known yet and no
            // fallback was chosen; this fragment is handed to the getter as its rating count
            // listener and gets one of the two rating callbacks.
            if (DravirexEngineCommon.ratingFetchFromRemote && remote_rating < 0 && !localRatingFallback) {
                String type = null;
                // Maps the detail type to a path segment for the getter: 1 tours, 2 pois, 5
                // articles; other types request nothing.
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
                        // Choosing the fallback here shows the local count at once instead of
                        // waiting for a request without network.
                        localRatingFallback = true;
                    } else {
                    if (Build.VERSION.SDK_INT>=11) {
                        // The thread pool lets the rating request run beside the detail fetch;
                        // below API 11 the plain execute already runs on a pool, so both branches
                        // run in parallel.
                        new DravirexEngineRatingCountGetter(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{type, detail_id+""});

                    } else {
                        new DravirexEngineRatingCountGetter(this).execute(new String[]{type, detail_id+""});
                    }
                    }
                }
            }
        	// A fresh task per fetch, since an AsyncTask can run only once.
        	fdi = new FetchDetailItems();
        	
        	if (Build.VERSION.SDK_INT>=11) {
        		fdi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

        	} else {
                fdi.execute("");

        	}
            // Marked fetched when started, not when finished; onPause resets it if the task is cut
            // short.
            fetched = true;
        } else {
            // A plain resume reloads nothing; only views rebuilt by generateUI over a finished
            // page need updateUI.
            if (forceUpdateUI) {
                Log.v("top21", "DravirexEngineDetailFragment: forceUpdateUI");
                updateUI();
                forceUpdateUI = false;
            }
        }
        super.onResume();
    }
    
    
    /**
     * The fetch is cancelled on every pause. If it had not finished, fetched is reset so the next
     * onResume starts it again; otherwise onResume only refreshes the UI when forceUpdateUI is set.
     */
    public void onPause() {
    	// If fdi is null, as after the landscape return in onResume, the status call throws and
    	// the catch below absorbs it.
    	try {
    		if (fdi.getStatus() != AsyncTask.Status.FINISHED) {
    			// cancel(true) may interrupt the background thread; onPostExecute is then not
    			// called, so the loading dialog is closed here instead.
    			fdi.cancel(true);
    			fetched = false;
    			if (progressDialog != null) {
    				progressDialog.dismiss();
    				progressDialog = null;
    			}
    		}
    	} catch(Exception e) {
    		// do nothing, an exception may be thrown if task has already finished
    	}
    	super.onPause();
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// The title is stored as text; a null title becomes the string null.
		outState.putString("title", ""+getSherlockActivity().getSupportActionBar().getTitle());
		outState.putInt("type", detail_type);
		outState.putInt("id", detail_id);
		outState.putString("qr_addon", qr_addon);
		super.onSaveInstanceState(outState);        
    }
	
	/**
	 * Builds a new gallery block on each call and stores it in galleryWrapper, gallery and cpi,
	 * replacing what they held.
	 */
	protected RelativeLayout getGalleryWrapper() {
		galleryWrapper = new RelativeLayout(getSherlockActivity());
		RelativeLayout.LayoutParams galleryWrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		galleryWrapper.setLayoutParams(galleryWrapperParams);
			
		gallery = new DravirexGalleryViewPager(getSherlockActivity());
		// The pager is 250 dp high.
		LinearLayout.LayoutParams imageViewPagerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(),250));
		gallery.setLayoutParams(imageViewPagerLayoutParams);
		galleryWrapper.addView(gallery);
		
		cpi = new CirclePageIndicator(getSherlockActivity());
		// 10 dp of padding on every side of the dots.
		cpi.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10),
				DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10));
		// Full-width params let the indicator lie over the pager inside the RelativeLayout.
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
		// Must run after a builder has filled galleryURLs and after generateUI made the views;
		// updateUI calls it.
		if(galleryURLs.size() > 0) {
			Log.v("top21", "init gallery items: "+galleryURLs.toString());
			
			// A new adapter is made over the current list on every call.
			gallery.setAdapter(new DravirexGalleryViewPagerAdapter(galleryURLs));
			gallery.setCurrentItem(0);
			cpi.setViewPager(gallery);
			// A single image needs no position dots.
			if(galleryURLs.size() == 1) 
				cpi.setVisibility(View.GONE);
		} else {
			// Hide the gallery wrapper because we don't have any gallery items
			linearLayout.removeView(galleryWrapper);
			// Besides removing the view, the fields are cleared; the next generateUI builds new
			// ones.
			galleryWrapper = null;
			cpi = null;
			gallery = null;
		}
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi", "NewApi" })
	protected ListView generateUI() {
		Log.v("top21", "DravirexEngineDetailFragment: generateUI");
		
		// Every call builds a new list and header, so views from an earlier call are never reused.
		wrapperLayout = new DravirexVerticalHorizontalListView(getSherlockActivity());
		if (Build.VERSION.SDK_INT >= 11) {
			// Descendants of the list, the header WebView included, cannot take focus.
			wrapperLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}

		wrapperLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		wrapperLayout.setBackgroundColor(Color.WHITE);
		
		// The scrolling cache is off and the cache colour hint matches the white background.
		wrapperLayout.setScrollingCacheEnabled(false);
		wrapperLayout.setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
		wrapperLayout.setCacheColorHint(Color.WHITE);
		
		// With the instance retained, an older header may still hold the previous gallery and
		// WebView; emptying it detaches them before a new header is made.
		if(linearLayout != null) {
			linearLayout.removeAllViews();
			linearLayout = null;
		}
		
		linearLayout = new LinearLayout(getSherlockActivity());
		linearLayout.setBackgroundColor(Color.WHITE);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Stays invisible until the page sends its ready signal, which DetailWebViewClient turns
		// into VISIBLE.
		wrapperLayout.setVisibility(View.INVISIBLE);
		
		galleryWrapper = getGalleryWrapper();
		// Ids 1 and 2 let the RelativeLayout rules below place the title under the gallery and the
		// white strip to the title's right.
		galleryWrapper.setId(1);
		
		if(DravirexEngineCommon.addNativeTitleToDetailView) {
			RelativeLayout rLayoutTitle = new RelativeLayout(getSherlockActivity());
			rLayoutTitle.addView(galleryWrapper);
			
			// Converts dp to pixels by density with +0.5 rounding. At density 2.0, 50 dp gives
			// 100.5, cut to 100; -50 dp gives -99.5, and the int cast rounds toward zero to -99.
			final float scale = getResources().getDisplayMetrics().density;
			int dp_5 = (int) (5 * scale + 0.5f);
			int dp_m10 = (int) (-10 * scale + 0.5f);
			int dp_10 = (int) (10 * scale + 0.5f);
			int dp_20 = (int) (20 * scale + 0.5f);
			int dp_1000 = (int) (1000 * scale + 0.5f);
			int dp_m50 = (int) (-50 * scale + 0.5f);
			int dp_50 = (int) (50 * scale + 0.5f);
			int dp_250 = (int) (250 * scale + 0.5f);
			
			title_textView = new TextView(getSherlockActivity());
			// 30 sp text in a box 250 dp wide and at least 50 dp high.
			title_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			title_textView.setBackgroundColor(Color.WHITE);
			title_textView.setWidth(dp_250);
			title_textView.setId(2);
			title_textView.setPadding(dp_10,dp_5,dp_5,0);
			title_textView.setMinHeight(dp_50);
			title_textView.setGravity(android.view.Gravity.CENTER_VERTICAL);
			title_textView.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.MAIN_SPLASH_TITLE_FONT));
			
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The -50 dp top margin pulls the title 50 dp up, over the bottom of the gallery it is
			// placed below.
			titleParams.setMargins(0, dp_m50, 0, 0);

	        titleParams.addRule(RelativeLayout.BELOW,1);
	        rLayoutTitle.addView(title_textView,titleParams);
	        
	        // A white strip 1000 dp wide and 20 dp high sits right of the title and below the
	        // gallery, moved 10 dp up and left by its negative margins.
	        RotatedTextView emptyTextView = new RotatedTextView(getSherlockActivity(),2);
	        emptyTextView.setBackgroundColor(Color.WHITE);
	        emptyTextView.setHeight(dp_20);
	        emptyTextView.setWidth(dp_1000);
			
			RelativeLayout.LayoutParams emptyTVParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

	        emptyTVParams.addRule(RelativeLayout.RIGHT_OF,2);
	        emptyTVParams.addRule(RelativeLayout.BELOW,1);
	        emptyTVParams.setMargins(dp_m10, dp_m10, 0, 0);
	        rLayoutTitle.addView(emptyTextView,emptyTVParams);
			
			// The title block holds the gallery, so here the gallery is not a direct child of
			// linearLayout.
			linearLayout.addView(rLayoutTitle);
		} else
			linearLayout.addView(galleryWrapper);
		
		// Every URL the page loads is routed to DetailWebViewClient, which handles them all
		// itself.
		detailWebView = new WebView(getSherlockActivity());
		detailWebView.getSettings().setJavaScriptEnabled(true);
		detailWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		detailWebView.setBackgroundColor(Color.WHITE);
		detailWebView.setWebViewClient (new DetailWebViewClient());
		linearLayout.addView(detailWebView);

		// The header is added between two adapter resets; on older Android versions a ListView
		// accepts header views only while it has no adapter, and updateUI sets the real adapter
		// later.
		wrapperLayout.setAdapter(null);
		wrapperLayout.addHeaderView(linearLayout);
		wrapperLayout.setAdapter(null);
		
		// The class test holds only for this exact class, so subclasses skip it. When a retained
		// instance rebuilds its views over an already built page, the title is set at once and
		// forceUpdateUI makes onResume reload the page into the new WebView.
		if(this.getClass().isAssignableFrom(DravirexEngineDetailFragment.class) && resultAfterInsertIntoTemplate != null && !resultAfterInsertIntoTemplate.equals("")) {
			getSherlockActivity().getSupportActionBar().setTitle(localizedTitle);
			forceUpdateUI = true;
		}
	
		return wrapperLayout;
	}
		
	/**
	 * Runs on the background thread of FetchDetailItems and picks the builder by detail_type: 0
	 * region, 1 tour, 2 POI, 3 tour subcategory, 4 POI subcategory, 5 article, 6 subregion. Any
	 * other value, such as the initial -10, leaves an empty page and leads to the no-items alert.
	 */
	protected void fetchData() {
		try {
			int detailType = detail_type;
			// Reset first, so a builder that throws leaves an empty page rather than an older one.
			resultAfterInsertIntoTemplate = "";

			Log.v("EngineDetailActivity",detailType+" es el detail type");
			switch(detailType) {
				case 0:
					// The 0 argument selects the region table and Region photos; the row itself is
					// still looked up by detail_id.
					resultAfterInsertIntoTemplate = getRegionDetail(0);
					break;
				case 1:
					// Title and nearby lists are fetched only after the builder found a row.
					resultAfterInsertIntoTemplate = getTourDetail();
					if(!resultAfterInsertIntoTemplate.equals("")) {
						getTourTitle();
						if(DravirexEngineCommon.showNearbyElements) {
							// false selects the tour-to-POI relation in fetchNearbyPOIS.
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
							// true selects the POI-to-POI relation.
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
							// Both helpers switch to the article relations themselves when
							// detail_type is 5.
							fetchNearbyPOIS(false);
							fetchNearbyTours();
						}
					}
					
					break;
				case 6:
					// Any positive detail_id selects the subregion table.
					resultAfterInsertIntoTemplate = getRegionDetail(detail_id);
					break;
				default:
					break;
			}
		}
		catch (UnsupportedEncodingException e) {
			// Every exception is printed and swallowed; the caller only looks at
			// resultAfterInsertIntoTemplate.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the UI thread after a fetch, or when onResume finds forceUpdateUI set. Requires
	 * resultAfterInsertIntoTemplate to be non-null and the three nearby keys to exist, as onCreate
	 * ensures.
	 */
	protected void updateUI() {
		if(title_textView != null) {
			title_textView.setText(localizedTitle);
			// Colours by type: tour, POI and magazine colours for types 1, 2 and 5; other types
			// keep the default text colour.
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
		
		// The nearby list is attached only when the page is non-empty and at least one section map
		// has entries or an adSponsorItems entry is present.
		if(!resultAfterInsertIntoTemplate.equals("") && nearbyItems != null && (nearbyItems.get("POI").size() > 0 || nearbyItems.get("Touren").size() > 0 || nearbyItems.get("Magazin").size() > 0 ||nearbyItems.get("adSponsorItems") != null)) {
			// One adapter covers all nearby sections.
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
							// With a header present, getAdapter returns the list's header-wrapping
							// adapter, so the clicked position counts the header row and maps
							// straight to the item; a click on the header yields no bean and is
							// ignored.
							bean = (DravirexEngineBean)wrapperLayout.getAdapter().getItem(position);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						
						if(bean != null) {
							Log.v("top21","2clicked on row: "+clickedPosition);
							
							// Section header beans only label groups and open nothing.
							if(!bean.isSectionHeader()) {
								Log.v("top21","3clicked on row: "+clickedPosition);
								// Each opened item gets its own host activity with id and
								// detail_type extras, the same values onCreate reads back through
								// the host.
								Intent intent = new Intent(getSherlockActivity(), DravirexEngineDetailFragmentManager.class);
								
								intent.putExtra("id", bean.getId());
								
								// An item of any other type is opened without a detail_type extra.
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
		// Clears any adapter and listener a previous run attached, leaving only the header.
		if(!setAdapter) {
			wrapperLayout.setOnItemClickListener(null);
			wrapperLayout.setAdapter(null);
		}
		
		// Runs after the adapter change; initGallery handles the empty case.
		initGallery();
		
		Log.v("DravirexEngineDetailActivity","resultAfterInsertIntoTemplate = "+resultAfterInsertIntoTemplate);
		// The asset base URL makes relative links in the template resolve inside
		// dravirex_templates.
		if(!resultAfterInsertIntoTemplate.equals("")) 
			detailWebView.loadDataWithBaseURL("file:///android_asset/dravirex_templates/", resultAfterInsertIntoTemplate, 
					"text/html", "UTF-8", null);
	}
	
	/**
	 * Reads the localized title and link of the tour. With no row moveToFirst returns false,
	 * getString throws, and the exception is printed with both fields unchanged.
	 */
	protected void getTourTitle() {
		try {
			// Bound in order to the id and the language from getSupportedLanguages.
			String sql = "SELECT TITLE, URL FROM DRAVIREX_TOURS_TRANSLATION WHERE DRAVIREX_TOURS_TRANSLATION.ID = ? AND DRAVIREX_TOURS_TRANSLATION.LANG = ?";
			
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
	 * Same as getTourTitle, for the POI translation table.
	 */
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
	 * Article translations have no URL column here, so localizedUrl is left as it was.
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

	/**
	 * Helper method to create the html for the tour detail
	 * 
	 * @return html with content of the tour site.
	 */
	public String getTourDetail() throws Exception, IOException{

		// Kept only for the tracked view path.
		String tour_title = "";
		String tour_subcat = "";

		//Get the templates
		String tourTemplate = getTemplateByHMTLFile("dravirex_templates/tour.html");

		//SQL to use.
		String bookSQLString = 	"SELECT DISTINCT B.TITLE,B.PUBLISHER,B.ID " +
				"FROM DRAVIREX_BOOKS B " +
				"JOIN DRAVIREX_BOOKS_TOUR SBT ON SBT.BOOK_ID=B.ID " +
				"WHERE B.LANG = ? AND SBT.TOUR_ID = ?";

		// One author name per row for a book, bound to the book id from the book query.
		String authorNameSQLString = "SELECT SA.NAME FROM DRAVIREX_AUTHOR SA JOIN DRAVIREX_AUTHOR_BOOKS SAB ON SAB. AUTHOR_ID = SA.ID WHERE SAB.BOOK_ID = ?";

		// Columns by index: 0 title, 1 subcategory title, 2 time in minutes, 3 distance, 4
		// altitude, 5 maximum elevation, 6 teaser, 7 short text, 8 to 11 fitness, technics,
		// experience and landscape ratings, 12 start, 13 target, 14 description, 15 variant, 16
		// specificity, 17 directions, 18 parking, 19 public transport, 20 equipment, 21 map, 22
		// subcategory id, 23 vote total. Only tours published in the chosen language qualify.
		String sql = 	"SELECT DISTINCT STT.TITLE," +
				"SST.TITLE, " +
				"ST.TIME_REQUIRED," +
				"ST.DISTANCE," +
				"ST.ALTITUDE," +
				"ST.ELEVATION_MAX, " +
				"STT.TEASER_STRING," +
				"STT.SHORT_TEXT," +
				"ST.FITNESS, " +
				"ST.TECHNICS," +
				"ST.EXPERIENCE, " +
				"ST.LANDSCAPE, " +
				"STT.STARTING_POINT, " +
				"STT.TARGET_POINT, " +
				"STT.DESCRIPTION," +
				"STT.VARIANT," +
				"STT.SPECIFICITY, " +
				"STT.DIRECTIONS," +
				"STT.PARKING, " +
				"STT.PUBLIC_TRANSPORTATION, " +
				"STT.EQUIPMENT, " +
				"STT.MAP," +
				"SST.ID," +
				"ST.VOTES_TOTAL " +
				"FROM DRAVIREX_TOURS  ST " +
				"JOIN DRAVIREX_TOURS_TRANSLATION STT ON STT.ID = ST.ID " +
				"JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID " +
				"JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SST ON SST.ID = ST.TOUR_SUBCATEGORY_ID AND SST.LANG=SPS.LANG " +
				"WHERE ST.ID= ? " +
				"AND STT.LANG = ? " +
				"AND SPS.LANG = ? " +
				"AND SPS.ITEM_TYPE = 'Tour' " +
				"AND SPS.PUBLISHED = 1";

		Log.v("EngineDetailActivity", "------->"+sql);

		// The id is bound as text to the first placeholder and the language twice, once for the
		// translation and once for the publish state.
		String id = detail_id + "";
		Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql,new String[]{
				id,
				DravirexEngineCoreUtils.getSupportedLanguages(),
				DravirexEngineCoreUtils.getSupportedLanguages()});

		// The bean carries only the id, which is all the menu, downloads and votes need from it.
		DravirexEngineTour tour = new DravirexEngineTour();
		tour.setId(id);
		// dravirexBean is replaced with a new tour even when no row is found.
		dravirexBean = tour;
		// Only a found row sets this; without one the method returns an empty page and fetchData
		// treats the tour as missing.
		boolean hasItems = false;
		// Each row is applied to the already filled template, so a second row can only change
		// placeholders the first one left.
		while(stmt.moveToNext()){
			hasItems = true;

			// The word boundaries keep TITLE from matching inside DURATION_TITLE or BOOK_TITLE,
			// since "_" counts as a word character. Every value except the description goes to
			// replaceAll as a raw replacement string, so it must not be null, and a "$" or "\" in it is read as a
			// group reference. Text inserted here is also searched by every later replacement, so
			// an uppercase placeholder word inside a value is replaced as well.
			tourTemplate = tourTemplate.replaceAll("\\bTITLE\\b", stmt.getString(0));
			tourTemplate = tourTemplate.replaceAll("\\bSUBCATEGORY\\b",stmt.getString(1));

			//Set the labels.
			tourTemplate = tourTemplate.replaceAll("\\bDURATION_TITLE\\b", getString(R.string.DURATION_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_DURATION\\b", getString(R.string.DURATION_TITLE));

			tourTemplate = tourTemplate.replaceAll("\\bLOC_DISTANCE\\b", getString(R.string.DISTANCE_TITLE));

			tourTemplate = tourTemplate.replaceAll("\\bLOC_ALTITUDE\\b", getString(R.string.ALTITUDE_TITLE));

			tourTemplate = tourTemplate.replaceAll("\\bLOC_ELEVATION_MAX\\b", getString(R.string.ELEVATION_MAX_TITLE));

			//Create the picture upload link
			String upload_photo_button = "<style>div.addthis_toolbox {text-align:center}</style>";
			// With login enabled the placeholder becomes a link to /upload_photo, which
			// DetailWebViewClient turns into showPhotoDialog; otherwise it becomes a style rule
			// centring the share toolbox.
			if(DravirexEngineCommon.enableLoginFunction){
				upload_photo_button = "<a href='/upload_photo' class='button photosymbol' id='upload_photo' style='padding-right:2px;' target='_blank'>"+getString(R.string.UPLOAD_PICTURE)+"</a>";
			}

			tourTemplate = tourTemplate.replaceAll("\\bPHOTO_UPLOAD_BUTTON\\b", upload_photo_button);

			//Set the style of the buttons
			String hex = "#" + Integer.toHexString(DravirexEngineCommon.STANDARD_COLOR).substring(2);
			// The colour comes from Integer.toHexString of the ARGB value with its first two
			// digits, the alpha byte, cut off: 0xFF3366CC gives #3366cc. This needs an alpha of at
			// least 0x10 so that the string has eight digits.
			String customCSS = "input.button,a.button,span.button,.actions a.button{background-color:" +hex+" !important}";
			tourTemplate = tourTemplate.replaceAll("\\bCUSTOM_CSS_STYLE\\b", customCSS);

			//Create the overview item values.
			tour_title = stmt.getString(0);
			// Kept for the tracking path only.
			tour_subcat = stmt.getString(1);

			//Duration time
			if(stmt.getInt(2)!=0){
				// Minutes become H:MM: 135 gives 2:15 and 65 gives 1:05, the minutes padded to two
				// digits; 0 or a null column gives 0:00.
				int duration = stmt.getInt(2) / 60;//h
				int duration_minute = stmt.getInt(2) % 60;//min
				tour.setTimeRequired(duration+":"+(duration_minute<10?"0"+duration_minute:duration_minute));
			}else
				tour.setTimeRequired("0:00");
			// The word boundaries keep DURATION from touching DURATION_TITLE or LOC_DURATION,
			// whatever the order.
			tourTemplate = tourTemplate.replaceAll("\\bDURATION\\b", tour.getTimeRequired()+getString(R.string.tour_duration_unit));

			tourTemplate = tourTemplate.replaceAll("\\bDISTANCE_TITLE\\b", getString(R.string.DISTANCE_TITLE));
			// Number and unit are concatenated; a null column comes out as the text null.
			tourTemplate = tourTemplate.replaceAll("\\bDISTANCE\\b", stmt.getString(3)+getString(R.string.tour_distance_unit));

			tourTemplate = tourTemplate.replaceAll("\\bALTITUDE_TITLE\\b", getString(R.string.ALTITUDE_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bALTITUDE\\b", stmt.getString(4)+getString(R.string.tour_height_unit));


			tourTemplate = tourTemplate.replaceAll("\\bELEVATION_MAX_TITLE\\b", getString(R.string.ELEVATION_MAX_TITLE));
			// An empty or null maximum elevation is shown as 0 with the unit.
			if(stmt.getString(5)!= null && stmt.getString(5).length()>=1){
				tourTemplate = tourTemplate.replaceAll("\\bELEVATION_MAX\\b", stmt.getString(5)+getString(R.string.tour_elevation_unit));
			}
			else
				tourTemplate = tourTemplate.replaceAll("\\bELEVATION_MAX\\b", "0"+getString(R.string.tour_elevation_unit));

			String teaserString = stmt.getString(6);
			String teaserComponent = "";
			// With a teaser, TEASER_STRING is replaced by a paragraph holding teaser, a line break
			// and the short text, and SHORT_TEXT is then cleared so the short text appears once.
			if(teaserString!= null && teaserString.length()>0){

				teaserComponent = "<p class=\"teaser_text\"><span id=\"teaser_string\">TEASER_STRING</span>SHORT_TEXT</p>";
				teaserComponent = teaserComponent.replaceAll("\\bTEASER_STRING\\b",teaserString+"<br/>");
				teaserComponent = teaserComponent.replaceAll("\\bSHORT_TEXT\\b",stmt.getString(7));
				tourTemplate = tourTemplate.replaceAll("\\bTEASER_STRING\\b", teaserComponent);
				tourTemplate = tourTemplate.replaceAll("\\bSHORT_TEXT\\b", "");
			}

			// TEASER_COMPONENT receives the same paragraph, or nothing when there is no teaser.
			tourTemplate = tourTemplate.replaceAll("\\bTEASER_COMPONENT\\b",teaserComponent);

			//Editor rating.
			tourTemplate = tourTemplate.replaceAll("\\bEDITOR_RATING_TITLE\\b", getString(R.string.EDITOR_RATING_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_EDITOR_RATING\\b", getString(R.string.EDITOR_RATING_TITLE));

			// Each rating becomes a token such as rating_small_3 for a value of 3.
			tourTemplate = tourTemplate.replaceAll("\\bRATING_FITNESS\\b", "rating_small_"+stmt.getString(8));
			tourTemplate = tourTemplate.replaceAll("\\bFITNESS_TITLE\\b", getString(R.string.FITNESS_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_FITNESS\\b", getString(R.string.FITNESS_TITLE));

			tourTemplate = tourTemplate.replaceAll("\\bRATING_TECHNIC\\b", "rating_small_"+stmt.getString(9));
			tourTemplate = tourTemplate.replaceAll("\\bTECHNIC_TITLE\\b", getString(R.string.TECHNIC_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_TECHNICS\\b", getString(R.string.TECHNIC_TITLE));

			tourTemplate = tourTemplate.replaceAll("\\bRATING_EXPERIENCE\\b", "rating_small_"+stmt.getString(10));
			tourTemplate = tourTemplate.replaceAll("\\bEXPERIENCE_TITLE\\b", getString(R.string.EXPERIENCE_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_EXPERIENCE\\b", getString(R.string.EXPERIENCE_TITLE));


			tourTemplate = tourTemplate.replaceAll("\\bRATING_LANDSCAPE\\b", "rating_small_"+stmt.getString(11));
			tourTemplate = tourTemplate.replaceAll("\\bLANDSCAPE_TITLE\\b", getString(R.string.LANDSCAPE_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_LANDSCAPE\\b", getString(R.string.LANDSCAPE_TITLE));

			//Route description
			tourTemplate = tourTemplate.replaceAll("\\bROUTE_DESCRIPTION\\b", getString(R.string.ROUTE_DESCRIPTION));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_TOUR_DESCRIPTION\\b", getString(R.string.ROUTE_DESCRIPTION));

			tourTemplate = tourTemplate.replaceAll("\\bROUTE_START_TAG\\b", getString(R.string.ROUTE_START_TAG));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_START_TOUR\\b", getString(R.string.ROUTE_START_TAG));
			// Start and target texts are inserted as they come from the row.
			tourTemplate = tourTemplate.replaceAll("\\bSTARTING_POINT\\b", stmt.getString(12));


			tourTemplate = tourTemplate.replaceAll("\\bROUTE_END_TAG\\b", getString(R.string.ROUTE_END_TAG));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_END_TOUR\\b", getString(R.string.ROUTE_END_TAG));
			tourTemplate = tourTemplate.replaceAll("\\bTARGET_POINT\\b", stmt.getString(13));

			tourTemplate = tourTemplate.replaceAll("\\bTOUR_ROUTE\\b", getString(R.string.TOUR_ROUTE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_TOUR_ROUTE\\b", getString(R.string.TOUR_ROUTE));
			tourTemplate = tourTemplate.replaceAll("\\bDESCRIPTION\\b", Matcher.quoteReplacement(stmt.getString(14) == null ? "" : stmt.getString(14)));

			//Variante
			String variante = stmt.getString(15);
			// A non-blank variant is wrapped in a heading and a paragraph; a blank one is inserted
			// unchanged. trim is called on the column, so it must not be null.
			if(variante.trim().length()>0){
				variante = "<h4>"+getString(R.string.VARIANTE_TITLE)+"</h4><p>"+variante+"</p>";
			}

			tourTemplate = tourTemplate.replaceAll("\\bVARIANTE\\b",variante);

			//Specifity
			String specifity = stmt.getString(16);
			// Unlike the variant, a null specificity is turned into an empty string first.
			if(specifity == null)
				specifity = "";
			if(specifity.trim().length()>0){
				specifity = "<h4>"+getString(R.string.SPECIFICITY_TITLE)+"</h4><p>"+specifity+"</p>";
			}
			// The template placeholder is spelled SCPECIFICITY, as here.
			tourTemplate = tourTemplate.replaceAll("\\bSCPECIFICITY\\b",specifity);

			//parking and directions
			tourTemplate = tourTemplate.replaceAll("\\bPARKING_AND_DIRECTIONS_TITLE\\b", getString(R.string.PARKING_AND_DIRECTIONS_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bDIRECTIONS_TITLE\\b", getString(R.string.DIRECTIONS_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_DIRECTIONS\\b", getString(R.string.DIRECTIONS_TITLE));
			// LOC_JOURNEY takes the same route label as LOC_TOUR_ROUTE.
			tourTemplate = tourTemplate.replaceAll("\\bLOC_JOURNEY\\b", getString(R.string.TOUR_ROUTE));
			// Filled after DIRECTIONS_TITLE and LOC_DIRECTIONS, so only the bare word remains for
			// the column text.
			tourTemplate = tourTemplate.replaceAll("\\bDIRECTIONS\\b", stmt.getString(17));


			tourTemplate = tourTemplate.replaceAll("\\bPARKING_TITLE\\b", getString(R.string.PARKING_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_PARKING\\b", getString(R.string.PARKING_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bPARKING\\b", stmt.getString(18));


			tourTemplate = tourTemplate.replaceAll("\\bPUBLIC_TRANSPORT_TITLE\\b", getString(R.string.PUBLIC_TRANSPORT_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_PUBLIC_TRANSPORTATION\\b", getString(R.string.PUBLIC_TRANSPORT_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bPUBLIC_TRANSPORTATION\\b", stmt.getString(19));

			tourTemplate = tourTemplate.replaceAll("\\bSHOW_DIRECTIONS_IN_GOOGLES_MAP\\b", getString(R.string.SHOW_DIRECTIONS_IN_GOOGLES_MAP));

			//Equipment
			tourTemplate = tourTemplate.replaceAll("\\bEQUIPMENT_TITLE\\b", getString(R.string.EQUIPMENT_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_EQUIPMENT\\b", getString(R.string.EQUIPMENT_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bEQUIPMENT\\b", stmt.getString(20));

			//Map
			tourTemplate = tourTemplate.replaceAll("\\bLITERATURE_AND_MAP_TITLE\\b", getString(R.string.LITERATURE_AND_MAP_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_LITURATURE_AND_MAPS\\b", getString(R.string.LITERATURE_AND_MAP_TITLE));
			String map = stmt.getString(21);
			// The map text is wrapped like the variant, and this column must not be null either.
			if(map.trim().length()>0){
				map = "<h4>"+getString(R.string.MAP_TITLE)+"</h4><p>"+map+"</p>";
			}
			tourTemplate = tourTemplate.replaceAll("\\bMAP\\b",map);


			//The map in near.
			tourTemplate = tourTemplate.replaceAll("\\bLOC_NEARBY\\b", getString(R.string.NEAR));

			//Get further information for the subcategory.
			subCatID = stmt.getString(22);
			Log.v("EngineDetailActivity", "------->"+bookSQLString);
			// The stored total, plus one below when this device has voted, so the counter includes
			// the local vote.
			rating_count = stmt.getInt(23);
			
			if(hasAlreadyVotedForCurrentItem())
				rating_count = rating_count+1;

			//Create the book refernce HTML
			Cursor bookStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(bookSQLString,new String[]{DravirexEngineCoreUtils.getSupportedLanguages(),id});
			// Stays false when the tour has no book, so BOOK is cleared below.
			boolean hasBooks = false;
			while(bookStmt.moveToNext()){
				// The BOOK string resource is the snippet per book; BOOK_TITLE, PUBLISHER and
				// AUTHOR inside it are filled from the rows.
				String bookString = getString(R.string.BOOK);
				bookString = bookString.replaceAll("\\bBOOK_TITLE\\b", bookStmt.getString(0));
				bookString = bookString.replaceAll("\\bPUBLISHER\\b", bookStmt.getString(1));
				//get the book autor.
				hasBooks = true;

				// Bound to the book id, column 2 of the book query.
				Cursor authorStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(authorNameSQLString,new String[]{bookStmt.getString(2)});
				// Names are joined with a comma and no space, so two authors give A,B; a book
				// without authors gets an empty name.
				int i= 0; 
				String authors = "";
				while(authorStmt.moveToNext()){
					if(i==0)
						authors=authors+authorStmt.getString(0);
					else
						authors=authors+","+authorStmt.getString(0);

					i++;
				}

				authorStmt.close();
				bookString = bookString.replaceAll("\\bAUTHOR\\b", authors);

				// Each book's snippet replaces the word BOOK in the page as it stands at that
				// point.
				tourTemplate = tourTemplate.replaceAll("\\bBOOK\\b", bookString);

			}

			bookStmt.close();

			if(!hasBooks){
				tourTemplate = tourTemplate.replaceAll("\\bBOOK\\b", "");
			}
		}
		stmt.close();

		// Photos, position, gallery and tracking are handled only after a row was found.
		if(hasItems){
			//Get the picture URLS
			String photoSQL = "SELECT LANDSCAPE_URL,RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='Tour' AND ITEM_ID = ? ORDER BY position ASC";
			// Photos in their stored order; column 0, the landscape URL, is the only one used.
			Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(photoSQL,new String[]{id});

			// Downloaded images are named by the MD5 of their URL inside the tour's download
			// folder, e.g. the tour root, /42/ and the hash.
			String path = DravirexEngineCoreUtils.getDownloadTourFolderPath()+"/"+id+"/";

			// The tour's coordinates go into the contact bean for the route link; with several
			// rows the last one wins.
			Cursor latlongStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT LAT,LNG FROM DRAVIREX_TOURS WHERE ID = ?",new String[]{id});
			while(latlongStmt.moveToNext()){
				dravirexDetailPOICOMBean.setLat(latlongStmt.getString(0));
				dravirexDetailPOICOMBean.setLng(latlongStmt.getString(1));
			}

			latlongStmt.close();
			// Cleared here so an earlier page's images are not kept.
			galleryURLs.clear();
			while(photoURLStmt.moveToNext()){

				//Use the downloaded copy when the tour folder exists, otherwise the remote URL.
				File imageTourFolder = new File(DravirexEngineCoreUtils.getDownloadTourFolderPath()+"/"+id);
				if(imageTourFolder.exists())
					galleryURLs.add(path+DravirexEngineCoreUtils.md5(photoURLStmt.getString(0)));
				else
					galleryURLs.add(photoURLStmt.getString(0)+"");
			}

			photoURLStmt.close();

			Log.v("examplevendor","Image URL's for the slider: "+galleryURLs.toString());

			DravirexEngineDatabaseConnector.getInstance().closeDB();

			// Tracked path example: /Tour_42_Name_Subcategory_android, with ?qr_code=true added
			// for QR launches.
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/Tour_"+detail_id+"_"+tour_title+"_"+tour_subcat+"_android"+qr_addon);

			return tourTemplate;
		}
		return "";
	}

	/**
	 * Method to create the html content for a subcategory.
	 * 
	 * @param isPOI if the subcategory is a tour or a GEO/POI
	 * @return String with the HTML content.
	 */
	public String getSubCategory(boolean isPOI) throws Exception, IOException{

		//Get template
		String subCategoryTemplate;
		// Type 4 uses the POI subcategory template, type 3 the tour one.
		if(isPOI)
			subCategoryTemplate= getTemplateByHMTLFile("dravirex_templates/poi_subcategory.html");
		else
			subCategoryTemplate= getTemplateByHMTLFile("dravirex_templates/tour_subcategory.html");

		//SQL to use
		String regionSQLString = "SELECT SST.TITLE,SST.TEASER_STRING,SST.TEASER_TEXT,SST.DECSCRIPTION FROM DRAVIREX_SUBCATEGORY_TRANSLATION SST WHERE SST.LANG = ? AND SST.ID =?";

		Log.v("EngineDetailActivity", "------->"+regionSQLString);
		String id = detail_id + "";
		// Bound as language first, then id, the order of the placeholders.
		Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(regionSQLString,new String[]{DravirexEngineCoreUtils.getSupportedLanguages(),id});

		// These patterns carry no word boundaries, so each word matches anywhere, also inside
		// longer words and inside text already inserted; TITLE is replaced before TEASER_STRING,
		// TEASER_TEXT and DESCRIPTION.
		while(stmt.moveToNext()){	
			subCategoryTemplate = subCategoryTemplate.replaceAll("TITLE", stmt.getString(0));
			// Appending an empty string turns a null title into the text null.
			localizedTitle = stmt.getString(0)+"";

			subCategoryTemplate = subCategoryTemplate.replaceAll("TEASER_STRING", stmt.getString(1));

			subCategoryTemplate = subCategoryTemplate.replaceAll("TEASER_TEXT", stmt.getString(2));
			subCategoryTemplate = subCategoryTemplate.replaceAll("DESCRIPTION", stmt.getString(3));

		}

		stmt.close();

		// Tracked before the photo query; the path names the subcategory kind, its id and its
		// title.
		if(!isPOI)
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/TourSubcategory_"+id+"_"+localizedTitle+"_android");
		else
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/POISubcategory_"+id+"_"+localizedTitle+"_android");
		// The gallery is cleared and filled with remote URLs only; no download folder is looked
		// at.
		galleryURLs.clear();
		//Get the pictures.
		String pictureSQL;
		// Only the high-resolution URL column is read.
		if(isPOI)
			pictureSQL = "SELECT RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='POISubcategory' AND ITEM_ID = ? ORDER BY position ASC";
		else
			pictureSQL = "SELECT RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='TourSubcategory' AND ITEM_ID = ? ORDER BY position ASC";

		Log.v("EngineDetailActivity", "------->"+pictureSQL);

		Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(pictureSQL,new String[]{id});

		while(photoURLStmt.moveToNext()){
			galleryURLs.add(photoURLStmt.getString(0));
		}

		photoURLStmt.close();

		DravirexEngineDatabaseConnector.getInstance().closeDB();

		return subCategoryTemplate;
	}

	/**
	 * Builds the HTML detail page of the current POI.
	 * @return the filled template, or an empty string if the POI was not found
	 * @throws IOException
	 */
	public String getPoiDetail() throws Exception, IOException {

		// Title and subcategory feed only the tracking path.
		String poi_title = "";
		String poi_subcat = "";
		// Selects the POICOM or the POI tracking path.
		boolean isPoiComTracker = false;
		boolean hasItems = false;

		String id = detail_id + "";

		// Set before any query, so even a POI that is not found leaves a bean with its id.
		DravirexEnginePOI poi = new DravirexEnginePOI();
		poi.setId(id);
		this.dravirexBean = poi;

		// POI_COM chooses one of two templates and queries.
		String checkForPoiComSql = "SELECT POI_COM FROM DRAVIREX_POIS WHERE ID = ?";
		Cursor isPoiCom = DravirexEngineDatabaseConnector
				.getInstance()
				.executeRawQuery(checkForPoiComSql, new String[] { id });

		// Stays 0 when no row exists; a value that is not a number throws out of the method and
		// fetchData ends with an empty page.
		int isPoiCOM = 0;
		while (isPoiCom.moveToNext()) {
			isPoiCOM = Integer.valueOf(isPoiCom.getString(0));
		}
		isPoiCom.close();

		String poiHMTL = "";
		// Shared by both branches; the snowflake path is relative and resolves against the base
		// URL given in updateUI.
		String winterOperationReplacement = "<p class=\"winterOperation\"><img src=\"images/schneeflocke.png\" width=\"20px\" height=\"20px\" alt=\"winter\" />" +
				"<span>" + getResources().getString(R.string.WINTER_OPEN)
				+ "</span></p>";
		
		// check for poi/poi com
		if (isPoiCOM == 1) {
			// A POI_COM value of 1 selects the richer template with contact buttons; any other
			// value uses the plain template.
			isPoiComTracker = true;
			poiHMTL = getTemplateByHMTLFile("dravirex_templates/poi_com.html");
			
			// Columns by index: 0 id, 1 POI_COM, 2 title, 3 primary subcategory title, 4 teaser, 5
			// short text, 6 secondary preview, 7 description, 8 stars, 9 street, 10 zip, 11 city,
			// 12 phone, 13 email, 14 homepage, 15 lat, 16 lng, 17 vote total, 18 altitude, 19
			// winter flag, 20 mobile. Only published POIs in the chosen language, with their
			// primary subcategory, qualify.
			String poiSQL = "SELECT DISTINCT SP.ID,SP.POI_COM, SPT.TITLE,SCT.TITLE,SPT.TEASER_STRING, SPT.SHORT_TEXT,SPT.SECONDARY_TEXT_PREVIEW,SPT.DESCRIPTION,SP.STARS,SP.STREET,SP.ZIP_CODE,SP.CITY, SP.PHONE_NR, SP.EMAIL,SPT.HOMEPAGE,SP.LAT,SP.LNG, SP.VOTES_TOTAL, SP.ALTITUDE, SP.WINTER_OPERATION, SP.MOBILE_NR FROM DRAVIREX_POIS SP JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID JOIN DRAVIREX_POIS_TRANSLATION SPT ON SPT.ID = SP.ID JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID WHERE  SCT.LANG = "
					+ "?" + " AND SPT.LANG = " + "?" + " AND SPS.LANG = " + "?" + " AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 AND SPOIS.PRIMARY_SUB_CATEGORY = 1 AND SP.ID = " + "?";
			
			Log.v("breakdev", "poiSql=" + poiSQL);
			// Three language bindings precede the id, matching the placeholder order.
			Cursor poiSQLStmt = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(poiSQL, new String[] { DravirexEngineCoreUtils.getSupportedLanguages(), DravirexEngineCoreUtils.getSupportedLanguages(), DravirexEngineCoreUtils.getSupportedLanguages(), id });

			while (poiSQLStmt.moveToNext()) {
				hasItems = true;
				// title
				poiHMTL = poiHMTL.replaceAll("\\bTITLE\\b", poiSQLStmt.getString(2));
				// main category
				poiHMTL = poiHMTL.replaceAll("\\bSUBCATEGORY\\b",
						poiSQLStmt.getString(3));
				
				poi_title = poiSQLStmt.getString(2);
				poi_subcat = poiSQLStmt.getString(3);
				
				// teaser text
				String teaserString = poiSQLStmt.getString(4);
				String teaserComponent = "";
				if (teaserString != null && teaserString.length() > 0) {
					// Same teaser handling as for tours, joined with a non-breaking space instead
					// of a line break.
					teaserComponent = "<p class=\"teaser_text\"><span id=\"teaser_string\">TEASER_STRING</span>&nbsp;SHORT_TEXT</p>";
					teaserComponent = teaserComponent.replaceAll("\\bTEASER_STRING\\b", teaserString);
					teaserComponent = teaserComponent.replaceAll("\\bSHORT_TEXT\\b", poiSQLStmt.getString(5));
					
					poiHMTL = poiHMTL.replaceAll("\\bTEASER_STRING\\b",
							teaserComponent);
					poiHMTL = poiHMTL.replaceAll("\\bSHORT_TEXT\\b", "");
				}
				poiHMTL = poiHMTL.replaceAll("\\bTEASER_COMPONENT\\b",
						teaserComponent);

				// secondary text preview
				String secondaryText = poiSQLStmt.getString(6);
				String secondaryTextPreview = "";
				// With a preview text, the placeholder is swapped for a block with heading and
				// text, and the unconditional call below finds nothing left; without text that
				// call removes it.
				if (secondaryText != null && secondaryText.length() > 0) {
					secondaryTextPreview = "<div class=\"content secondary_text\"><h3>SECONDARY_TEXT_PREVIEW_TITLE</h3>SECONDARY_TEXT_PREVIEW</div>";
					secondaryTextPreview = secondaryTextPreview.replaceAll(
							"\\bSECONDARY_TEXT_PREVIEW_TITLE\\b",
							getString(R.string.SECONDARY_TEXT_PREVIEW_TITLE));
					// The word boundaries keep this from matching SECONDARY_TEXT_PREVIEW_TITLE,
					// whose heading is already in place anyway.
					secondaryTextPreview = secondaryTextPreview.replaceAll(
							"\\bSECONDARY_TEXT_PREVIEW\\b", secondaryText);

					poiHMTL = poiHMTL.replaceAll(
							"\\bSECONDARY_TEXT_PREVIEW\\b",
							secondaryTextPreview);
				}
				poiHMTL = poiHMTL.replaceAll("\\bSECONDARY_TEXT_PREVIEW\\b",
						secondaryTextPreview);

				// description
				poiHMTL = poiHMTL.replaceAll("\\bDESCRIPTION_TITLE\\b",
						getString(R.string.DESCRIPTION_TITLE));
				// DESCRIPTION_TITLE and LOC_DESCRIPTION are filled before the bare DESCRIPTION.
				poiHMTL = poiHMTL.replaceAll("\\bLOC_DESCRIPTION\\b",
						getString(R.string.DESCRIPTION_TITLE));
				poiHMTL = poiHMTL.replaceAll("\\bDESCRIPTION\\b",
						poiSQLStmt.getString(7));

				// stars
				poiHMTL = poiHMTL.replaceAll("\\bSTARS\\b", "stars_"
						+ poiSQLStmt.getString(8));

				// adress
				poiHMTL = poiHMTL.replaceAll("\\bADRESSE_TITLE\\b",
						getString(R.string.ADRESSE_TITLE));
				// Both placeholders get street, a line break, zip and city, e.g. Main Street 1,
				// break, 12345 Town, which is why CITY is cleared below.
				poiHMTL = poiHMTL.replaceAll("\\bADRESSE_COMP\\b", poiSQLStmt.getString(9) + "<br>"
						+ poiSQLStmt.getString(10) + " " + poiSQLStmt.getString(11));
				
				poiHMTL = poiHMTL.replaceAll("\\bSTREET\\b", poiSQLStmt.getString(9) + "<br>"
						+ poiSQLStmt.getString(10) + " " + poiSQLStmt.getString(11));

				// city
				poiHMTL = poiHMTL.replaceAll("\\bCITY\\b", "");
				
				// Altitude is inserted without a unit.
				poiHMTL = poiHMTL.replaceAll("\\bALTITUDE\\b", poiSQLStmt.getString(18));

				// near
				poiHMTL = poiHMTL.replaceAll("\\bLOC_NEARBY\\b", getString(R.string.NEAR));
				

				// tel button
				if(poiSQLStmt.getString(12).trim().length() != 0) {
					// The number is kept for the call link, whose href call DetailWebViewClient
					// catches; trim on the column requires it to be non-null.
					dravirexDetailPOICOMBean.setTel(poiSQLStmt.getString(12));
					String telButton = "<p><a class=\"button clearfix\" href=\"call\" id=\"call\"> <span class=\"description\">"
							+ poiSQLStmt.getString(12) + "</span> </a></p>";
					poiHMTL = poiHMTL.replaceAll("\\bTEL_BUTTON\\b", telButton);
					poiHMTL = poiHMTL.replaceAll("\\bPHONE\\b", telButton);
				} else {	
					poiHMTL = poiHMTL.replaceAll("\\bTEL_BUTTON\\b", "");
					poiHMTL = poiHMTL.replaceAll("\\bPHONE\\b", "");
				}
				
				// mobile tel button
				if(poiSQLStmt.getString(20).trim().length() != 0) {
					// The mobile link uses href mobilecall, which DetailWebViewClient tests before
					// call because it contains that word.
					dravirexDetailPOICOMBean.setMobileTel(poiSQLStmt.getString(20));
					String telButton = "<p><a class=\"button clearfix\" href=\"mobilecall\" id=\"call\"> <span class=\"description\">"
							+ poiSQLStmt.getString(20) + "</span> </a></p>";
					poiHMTL = poiHMTL.replaceAll("\\bMOBILETEL_BUTTON\\b", telButton);
					poiHMTL = poiHMTL.replaceAll("\\bMOBILETEL\\b", telButton);
				} else {	
					poiHMTL = poiHMTL.replaceAll("\\bMOBILETEL_BUTTON\\b", "");
					poiHMTL = poiHMTL.replaceAll("\\bMOBILETEL\\b", "");
				}
				
				// add photo button
				String upload_photo_button = "<style>div.addthis_toolbox {text-align:center}</style>";
				// Same upload link or style rule as on tour pages.
				if (DravirexEngineCommon.enableLoginFunction == true) {
					upload_photo_button = "<a href='/upload_photo' class='button photosymbol' id='upload_photo' style='padding-right:2px;' target='_blank'>"
							+ getString(R.string.UPLOAD_PICTURE) + "</a>";
				}
				poiHMTL = poiHMTL.replaceAll("\\bPHOTO_UPLOAD_BUTTON\\b",
						upload_photo_button);
				
				// add style to show correct button-color
				String hex = "#"+Integer.toHexString(DravirexEngineCommon.STANDARD_COLOR).substring(2);
				// Same colour rule as in getTourDetail.
				String customCSS = "input.button," 	   // POI COM
						+ "a.button,"
						+ "span.button,"
						+ ".actions a.button{background-color:" + hex + " !important}";
				poiHMTL = poiHMTL
						.replaceAll("\\bCUSTOM_CSS_STYLE\\b", customCSS);

				// check for email as POI_COM
				if(poiSQLStmt.getString(13).trim().length() != 0) {
					// A stored email makes the mail_to link open a mail composer; without one the
					// placeholders are cleared.
					dravirexDetailPOICOMBean.setEmail(poiSQLStmt.getString(13));
					String emailButton = "<p><a class=\"button clearfix\" href=\"mail_to\" id=\"mail_to\"> <span class=\"description\"> "
							+ getString(R.string.EMAIL_POI_BUTTON)
							+ " </span></a></p>";
					poiHMTL = poiHMTL.replaceAll("\\bEMAIL_BUTTON\\b",
							emailButton);
					poiHMTL = poiHMTL.replaceAll("\\bLOC_SEND_EMAIL\\b",
							emailButton);
				} else {
					poiHMTL = poiHMTL.replaceAll("\\bEMAIL_BUTTON\\b", "");
					poiHMTL = poiHMTL.replaceAll("\\bLOC_SEND_EMAIL\\b", "");
				}

				// check for homepage as POI_COM
				if(poiSQLStmt.getString(14).trim().length() != 0) {
					// The homepage is stored as written and later parsed as a URI for a view
					// intent.
					dravirexDetailPOICOMBean.setHomepage(poiSQLStmt.getString(14));
					String homePageButton = "<p><a class=\"button\" href=\"homepage\" id=\"homepage\"> <span class=\"description\"> "
							+ getString(R.string.HOMEPAGE_BUTTON)
							+ " </span> </a></p>";
					poiHMTL = poiHMTL.replaceAll("\\bHOMEPAGE_BUTTON\\b",
							homePageButton);
					poiHMTL = poiHMTL.replaceAll("\\bLOC_VISIT_HOMEPAGE\\b",
							homePageButton);
				} else {
					poiHMTL = poiHMTL.replaceAll("\\bHOMEPAGE_BUTTON\\b", "");
					poiHMTL = poiHMTL
							.replaceAll("\\bLOC_VISIT_HOMEPAGE\\b", "");
				}

				// check for route button as POI_COM
				if (poiSQLStmt.getString(15).trim().length() != 0 && !"0".equals(poiSQLStmt.getString(15))) {
					//set lat and lng to open map on gps location on click
					dravirexDetailPOICOMBean.setLat(poiSQLStmt.getString(15));
					// A route button appears only for a non-blank latitude other than the text 0;
					// lat and lng are stored for the show_route link.
					dravirexDetailPOICOMBean.setLng(poiSQLStmt.getString(16));
					String showRouteInGoogleMap = "<p><a href=\"show_route\" class=\"button\" id=\"#show_route\">"
							+ getString(R.string.SHOW_DIRECTIONS_IN_GOOGLES_MAP)
							+ "</a></p>";
					poiHMTL = poiHMTL.replaceAll("\\bSHOW_ROUTE_BUTTON\\b",
							showRouteInGoogleMap);
				} else {
					poiHMTL = poiHMTL.replaceAll("\\bSHOW_ROUTE_BUTTON\\b", "");
				}
				

				// winter operation
				winterOperation = poiSQLStmt.getInt(19) == 1 ? true
						: false;
						
				// With SHOW_WINTER_OPERATION false the winter note is hidden on these pages.
				if (DravirexEngineCommon.SHOW_WINTER_OPERATION == false)
					winterOperation = false;

				// is winter operation
				if (winterOperation)
					poiHMTL = poiHMTL.replaceAll("\\bWINTER_OPERATION\\b",
							winterOperationReplacement);
				else
					poiHMTL = poiHMTL.replaceAll("\\bWINTER_OPERATION\\b", "");


				// Vote total from column 17, plus one when this device has voted.
				rating_count = poiSQLStmt.getInt(17);
				if (hasAlreadyVotedForCurrentItem())
					rating_count++;
			}
			poiSQLStmt.close();

		} else {
			// if poi
			poiHMTL = getTemplateByHMTLFile("dravirex_templates/poi.html");
			
			// Columns by index: 0 id, 1 POI_COM, 2 title, 3 subcategory title, 4 teaser, 5 short
			// text, 6 secondary preview, 7 description, 8 lat, 9 lng, 10 vote total, 11 winter
			// flag. There are no contact columns, so phone, mail and homepage stay as the contact
			// bean already held them.
			String poiSQL = "SELECT DISTINCT SP.ID,SP.POI_COM, SPT.TITLE,SCT.TITLE,SPT.TEASER_STRING, SPT.SHORT_TEXT,SPT.SECONDARY_TEXT_PREVIEW,SPT.DESCRIPTION, SP.LAT, SP.LNG, SP.VOTES_TOTAL, SP.WINTER_OPERATION FROM DRAVIREX_POIS SP JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID JOIN DRAVIREX_POIS_TRANSLATION SPT ON SPT.ID = SP.ID JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID WHERE  SCT.LANG = "
					+ "?" + " AND SPT.LANG = " + "?" + " AND SPS.LANG = " + "?" + " AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 AND SPOIS.PRIMARY_SUB_CATEGORY = 1 AND SP.ID = " + "?";

			Cursor poiSQLStmt = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(poiSQL, new String[] { DravirexEngineCoreUtils.getSupportedLanguages(), DravirexEngineCoreUtils.getSupportedLanguages(), DravirexEngineCoreUtils.getSupportedLanguages(), id });

			// Each row overwrites template fields in turn, as in getTourDetail.
			while (poiSQLStmt.moveToNext()) {
				hasItems = true;

				// title
				poiHMTL = poiHMTL.replaceAll("\\bTITLE\\b", poiSQLStmt.getString(2));
				// main category
				poiHMTL = poiHMTL.replaceAll("\\bSUBCATEGORY\\b",
						poiSQLStmt.getString(3));
				
				poi_title = poiSQLStmt.getString(2);
				poi_subcat = poiSQLStmt.getString(3);
				
				// teaser text
				String teaserString = poiSQLStmt.getString(4);
				String teaserComponent = "";
				if (teaserString != null && teaserString.length() > 0) {
					teaserComponent = "<p class=\"teaser_text\"><span id=\"teaser_string\">TEASER_STRING</span>&nbsp;SHORT_TEXT</p>";
					teaserComponent = teaserComponent.replaceAll(
							"\\bTEASER_STRING\\b", teaserString);
					teaserComponent = teaserComponent.replaceAll(
							"\\bSHORT_TEXT\\b", poiSQLStmt.getString(5));

					poiHMTL = poiHMTL.replaceAll("\\bTEASER_STRING\\b",
							teaserComponent);
					poiHMTL = poiHMTL.replaceAll("\\bSHORT_TEXT\\b", "");
				}
				poiHMTL = poiHMTL.replaceAll("\\bTEASER_COMPONENT\\b",
						teaserComponent);

				// secondary text preview
				String secondaryText = poiSQLStmt.getString(6);
				String secondaryTextPreview = "";
				if (secondaryText != null && secondaryText.length() > 0) {
					secondaryTextPreview = "<div class=\"content secondary_text\"><h3>SECONDARY_TEXT_PREVIEW_TITLE</h3>SECONDARY_TEXT_PREVIEW</div>";
					secondaryTextPreview = secondaryTextPreview.replaceAll(
							"\\bSECONDARY_TEXT_PREVIEW_TITLE\\b",
							getString(R.string.SECONDARY_TEXT_PREVIEW_TITLE));
					secondaryTextPreview = secondaryTextPreview.replaceAll(
							"\\bSECONDARY_TEXT_PREVIEW\\b", secondaryText);

					poiHMTL = poiHMTL.replaceAll(
							"\\bSECONDARY_TEXT_PREVIEW\\b",
							secondaryTextPreview);
				}
				poiHMTL = poiHMTL.replaceAll("\\bSECONDARY_TEXT_PREVIEW\\b",
						secondaryTextPreview);

				// description
				poiHMTL = poiHMTL.replaceAll("\\bDESCRIPTION_TITLE\\b",
						getString(R.string.DESCRIPTION_TITLE));
				poiHMTL = poiHMTL.replaceAll("\\bLOC_DESCRIPTION\\b",
						getString(R.string.DESCRIPTION_TITLE));
				poiHMTL = poiHMTL.replaceAll("\\bDESCRIPTION\\b",
						poiSQLStmt.getString(7));

				// near
				poiHMTL = poiHMTL.replaceAll("\\bLOC_NEARBY\\b", getString(R.string.NEAR));
				
				// add photo button
				String upload_photo_button = "<style>div.addthis_toolbox {text-align:center}</style>";
				if (DravirexEngineCommon.enableLoginFunction == true) {
					upload_photo_button = "<a href='/upload_photo' class='button photosymbol' id='upload_photo' style='padding-right:2px;' target='_blank'>"
							+ getString(R.string.UPLOAD_PICTURE) + "</a>";
				}
				poiHMTL = poiHMTL.replaceAll("\\bPHOTO_UPLOAD_BUTTON\\b",
						upload_photo_button);
				
				// add style to show correct button-color in detail view
				String hex = "#"+Integer.toHexString(DravirexEngineCommon.STANDARD_COLOR).substring(2);
				String customCSS = "input.button,"
						+ "a.button,"
						+ "span.button,"
						+ ".actions a.button{background-color:" + hex + " !important}";
				poiHMTL = poiHMTL.replaceAll("\\bCUSTOM_CSS_STYLE\\b", customCSS);


				// route button
				if (poiSQLStmt.getString(8).trim().length() != 0
						&& !"0".equals(poiSQLStmt.getString(8))) {
					// Same route-button rule as for POI_COM.
					dravirexDetailPOICOMBean.setLat(poiSQLStmt.getString(8));
					dravirexDetailPOICOMBean.setLng(poiSQLStmt.getString(9));
					String showRouteInGoogleMap = "<p><a href=\"show_route\" class=\"button\" id=\"#show_route\">"
							+ getString(R.string.SHOW_DIRECTIONS_IN_GOOGLES_MAP)
							+ "</a></p>";
					poiHMTL = poiHMTL.replaceAll("\\bSHOW_ROUTE_BUTTON\\b",
							showRouteInGoogleMap);
				} else {
					poiHMTL = poiHMTL.replaceAll("\\bSHOW_ROUTE_BUTTON\\b", "");
				}

				// number of votes
				rating_count = poiSQLStmt.getInt(10);

				// winter operation
				winterOperation = poiSQLStmt.getInt(11) == 1 ? true
						: false;

				// The winter note follows column 11.
				if (winterOperation)
					poiHMTL = poiHMTL.replaceAll("\\bWINTER_OPERATION\\b",
							winterOperationReplacement);
				else
					poiHMTL = poiHMTL.replaceAll("\\bWINTER_OPERATION\\b", "");
			
			}
			poiSQLStmt.close();
			
			// already voted?
			if (hasAlreadyVotedForCurrentItem() == true)
				rating_count++;
			
		}

		// Photos, gallery and tracking follow only when a row was found; otherwise an empty page
		// is returned.
		if (hasItems) {
			// photos
			String photoSQL = "SELECT LANDSCAPE_URL,RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='POI' AND ITEM_ID = ? ORDER BY position ASC";
			Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(photoSQL, new String[] { id });

			// Downloaded images are looked up by the MD5 of their landscape URL in the POI's
			// download folder.
			String path = DravirexEngineCoreUtils.getDownloadPOIFolderPath()
					+ "/" + id + "/";
			galleryURLs.clear();
			// use downloaded images if the poi image folder exists, otherwise the remote URLs
			while (photoURLStmt.moveToNext()) {
				
				File imagePOIFolder = new File(DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + id);
				if (imagePOIFolder.exists()) {
					galleryURLs.add(path + DravirexEngineCoreUtils.md5(photoURLStmt.getString(0)));
				} else {
					galleryURLs.add(photoURLStmt.getString(0));
				}
			}
			
			photoURLStmt.close();

			DravirexEngineDatabaseConnector.getInstance().closeDB();

			// google analytics tracking
			if (isPoiComTracker) {
				
				// The POICOM and POI paths differ only in their prefix.
				DravirexEngineGoogleAnalyticsManager
						.getInstance()
						.trackView(
								"/POICOM_"
										+ detail_id + "_" + poi_title + "_" + poi_subcat + "_android" + qr_addon);

			} else {

				DravirexEngineGoogleAnalyticsManager.getInstance().trackView(
						"/POI_" + detail_id + "_" + poi_title + "_" + poi_subcat + "_android" + qr_addon);
			}

			// A visit event with the POI id is sent for every POI page found, POI_COM or not.
			DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent(
					"PoiComReporting", "mobile_visit", detail_id + "");

			return poiHMTL;
		} else {
			return "";
		}
	}

    /**
     * Fills the article template from the translated article row and loads its photos. It has no
     * found-row check: with no row the template comes back with its placeholders, non-empty, so
     * fetchData treats the article as found.
     */
    public String getArticleDetail() throws Exception, IOException {

        String article_title = "", article_subcat = "";
        // open the "article.html" template
        String articleTemplate = getTemplateByHMTLFile("dravirex_templates/article.html");
        // get the translated article details
        String regionSQLString = "SELECT SAT.TITLE, " + "SAT.DESCRIPTION, SAT.TEASER_STRING, SAT.SHORT_TEXT, SAT.CATEGORY, SA.VOTES_TOTAL FROM " + "DRAVIREX_ARTICLES SA JOIN DRAVIREX_ARTICLE_TRANSLATIONS SAT "
                + "ON SA.ID = SAT.ID WHERE SA.ID = ? AND SAT.LANG = ?";

        Log.v("EngineDetailActivity", "------->" + regionSQLString);
        // extract the details from the cursor and replace with the template
        String id = "" + detail_id;
        // Bound as id first, then language, the order of the placeholders.
        Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(regionSQLString, new String[]{id, DravirexEngineCoreUtils.getSupportedLanguages()});

        DravirexEngineArticle article = new DravirexEngineArticle();
        article.setId(id);
        // Set before the query, as in the other item builders.
        dravirexBean = article;

        while (stmt.moveToNext()) {
            // Columns: 0 title, 1 description, 2 teaser, 3 short text, 4 category shown as
            // SUBCATEGORY, 5 vote total; all go in as raw replacement strings.
            articleTemplate = articleTemplate.replaceAll("\\bTITLE\\b", stmt.getString(0));
            articleTemplate = articleTemplate.replaceAll("\\bLOC_DESCRIPTION\\b", getString(R.string.DESCRIPTION_TITLE));
            articleTemplate = articleTemplate.replaceAll("\\bDESCRIPTION\\b", stmt.getString(1));
            articleTemplate = articleTemplate.replaceAll("\\bTEASER_STRING\\b", stmt.getString(2));
            articleTemplate = articleTemplate.replaceAll("\\bSHORT_TEXT\\b", stmt.getString(3));
            articleTemplate = articleTemplate.replaceAll("\\bSUBCATEGORY\\b", stmt.getString(4));
            article_title = stmt.getString(0);
            article_subcat = stmt.getString(4);

            // Vote total, plus one when this device has voted.
            rating_count = stmt.getInt(5);
            // count the current user's own vote too
            if (hasAlreadyVotedForCurrentItem())
                rating_count++;
        }
        stmt.close();

        // get the article photos
        String photoSQL = "SELECT LANDSCAPE_URL,RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='Article' AND ITEM_ID = ? ORDER BY position ASC";
        Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(photoSQL, new String[]{id});
        // Downloaded photos are named by the MD5 of the landscape URL in the article folder.
        String path = DravirexEngineCoreUtils.getDownloadArticleFolderPath() + "/" + id + "/";
        galleryURLs.clear();
        while (photoURLStmt.moveToNext()) {

            // use the downloaded copy if the article folder exists, the remote URL otherwise
            File imageArticleFolder = new File(DravirexEngineCoreUtils.getDownloadArticleFolderPath() + "/" + id);
            if (imageArticleFolder.exists()) {
                galleryURLs.add(path + DravirexEngineCoreUtils.md5(photoURLStmt.getString(0)));
            } else {
                galleryURLs.add(photoURLStmt.getString(0) + "");
            }
        }
        photoURLStmt.close();
        Log.v("top21", "Image URL's for the slider: " + galleryURLs.toString());
        DravirexEngineDatabaseConnector.getInstance().closeDB();
        // update google analytics with ITEM ID (detail_id) && ARTICLE_NAME
        DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/Article_" + detail_id + "_" + article_title + "_" + article_subcat + "_android" + qr_addon);

        return articleTemplate;
    }

    /**
     * Fills the region template from a region or subregion translation row; subregion_id only
     * chooses the tables, while the row is looked up by detail_id. Like the article builder it
     * returns the template even when no row matched.
     */
    public String getRegionDetail(int subregion_id) throws Exception, IOException {
        String region_title = "";
        // open the "region.html" template
        String regionTemplate = getTemplateByHMTLFile("dravirex_templates/region.html");

        // query for the REGION
        String regionSQLString = "SELECT SRT.TITLE,SRT.TEASER_STRING,SRT.TEASER_TEXT,SRT.DECSCRIPTION FROM DRAVIREX_REGION_TRANSLATION SRT WHERE SRT.LANG = ? AND SRT.ID = ?";

        // query for the SUBREGION
        if (subregion_id > 0) {
            // Any positive argument switches to the subregion table and Subregion photos.
            regionSQLString = "SELECT SRT.TITLE,SRT.TEASER_STRING,SRT.TEASER_TEXT,SRT.DECSCRIPTION FROM DRAVIREX_SUBREGION_TRANSLATION SRT WHERE SRT.LANG = ? AND SRT.ID = ?";
        }

        Log.v("EngineDetailActivity", "------->" + regionSQLString);
        // extract the details from the cursor and replace with the template
        String id = "" + detail_id;
        // Bound as language first, then id.
        Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(regionSQLString, new String[]{DravirexEngineCoreUtils.getSupportedLanguages(), "" + id});
        while (stmt.moveToNext()) {

            // No word boundaries here, as in getSubCategory: TITLE is replaced first and also
            // matches inside any longer word still in the template.
            regionTemplate = regionTemplate.replaceAll("TITLE", stmt.getString(0));
            // A null title becomes the text null.
            localizedTitle = "" + stmt.getString(0);
            regionTemplate = regionTemplate.replaceAll("TEASER_STRING", stmt.getString(1));
            regionTemplate = regionTemplate.replaceAll("TEASER_TEXT", stmt.getString(2));
            regionTemplate = regionTemplate.replaceAll("DESCRIPTION", stmt.getString(3));
            region_title = stmt.getString(0);
        }
        stmt.close();

        // get the region/subregion photo urls
        String sqlPhotos;

        // Regions use remote high-resolution URLs only.
        if (subregion_id > 0)
            sqlPhotos = "SELECT RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='Subregion' AND ITEM_ID = ? ORDER BY position ASC";
        else
            sqlPhotos = "SELECT RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='Region' AND ITEM_ID = ? ORDER BY position ASC";

        Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlPhotos, new String[]{id});
        galleryURLs.clear();
        while (photoURLStmt.moveToNext()) {
            galleryURLs.add(photoURLStmt.getString(0));
        }
        photoURLStmt.close();

        DravirexEngineDatabaseConnector.getInstance().closeDB();
        // update google analytics with ITEM ID &&
        // REGION_NAME/SUBREGION_NAME
        if (subregion_id > 0)
            DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/Subregion_" + detail_id + "_" + region_title + "_android");
        else
            DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/Region_" + detail_id + "_" + region_title + "_android");

        return regionTemplate;
    }

    /**
     * Reads a bundled asset as UTF-8 and returns it as one string. readLine strips line endings
     * and the lines are appended without a separator, so a line a followed by a line b becomes ab;
     * code in a template must not rely on line breaks.
     */
    protected String getTemplateByHMTLFile(String file) throws IOException, UnsupportedEncodingException {
        // open the HTML template
        InputStream htmlStream = getSherlockActivity().getAssets().open(file);

        // We guarantee to the constructor of InputStreamReader that we will
        // only feed it UTF-8 encoded data.
        BufferedReader is = new BufferedReader(new InputStreamReader(htmlStream, "UTF-8"));

        // Read everything from the stream.
        StringBuffer result = new StringBuffer();
        String html;
        while ((html = is.readLine()) != null) {
            result.append(html);
        }

        String regionTemplate = result.toString();

        is.close();
        htmlStream.close();
        return regionTemplate;
    }

    @Override
    public String toString() {
        return "DravirexEngineDetailFragment";
    }

    /**
     * Returns the tour's subcategory id as an int, or -1 when no row exists or on any failure such
     * as a non-numeric value; with several rows the last one wins.
     */
    protected int getTourType(String id) {
        int result = -1;
        try {
            String checkForPoiComSql = "SELECT TOUR_SUBCATEGORY_ID FROM DRAVIREX_TOURS WHERE ID = ?";
            Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(checkForPoiComSql, new String[]{id});

            try {
            while (stmt.moveToNext()) {
                String subCat = stmt.getString(0);
                result = Integer.parseInt(subCat);
            }
            } finally {
            // The cursor and connection are closed even when parsing throws.
            stmt.close();
            DravirexEngineDatabaseConnector.getInstance().closeDB();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Show an alert that says that this item is not available.
     */
    void showNoItemsAlert() {
        Log.v("top21", "DetailFragment: showNoItemsAlert");
        // The loading dialog is closed first so the alert does not stack on it; a failure to
        // dismiss is ignored.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {

        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        // importComplete is 1 once a data update has run, so a second miss only explains the error
        // and goes back.
        if (importComplete == 1) {

            builder.setMessage(R.string.ELEMENT_ERROR).setCancelable(false).setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                    dialog.dismiss();
                    getSherlockActivity().onBackPressed();
                }
            });

        } else {

            // Before any update the alert offers one: the later button leaves the screen, yes runs
            // the update check, whose importComplete callback fetches the page again.
            builder.setMessage(R.string.qrcode_db_too_old).setCancelable(false).setPositiveButton(getString(R.string.NO_LATER), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                    dialog.dismiss();
                    getSherlockActivity().onBackPressed();
                }
            }).setNegativeButton(R.string.YES, new DialogInterface.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        // The fragment is passed to the update task as its listener, which is how
                        // importComplete is reached.
                        new DravirexEngineCheckForUpdateTask(getSherlockActivity(), DravirexEngineDetailFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        new DravirexEngineCheckForUpdateTask(getSherlockActivity(), DravirexEngineDetailFragment.this).execute();

                    }
                }
            });

        }

        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void fbShare() {
    }

    /**
     * Checks for a stored login token; without one it offers the login screen, with one it lets
     * the user pick camera or gallery, going straight to the gallery on devices without a camera.
     */
    protected void showPhotoDialog() {

        SharedPreferences preferences = getSherlockActivity().getSharedPreferences("token", Context.MODE_PRIVATE);
        // An empty token means not logged in.
        String credentials = preferences.getString("token", "");
        if (credentials.equals("")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
            builder.setMessage(getString(R.string.PLEASE_LOGIN)).setCancelable(false).setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {

                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.login), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                    Intent intent = new Intent(getSherlockActivity(), DravirexEngineLoginActivity.class);
                    startActivity(intent);

                }
            });
            final AlertDialog alert = builder.create();
            alert.show();

        } else {
            // Google Analytics
            DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/post_comment_android");

            if (getSherlockActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Log.d("top21", "Device HAT eine Kamera!");
                final CharSequence[] items = {getString(R.string.CAMERA), getString(R.string.GALLERY)};

                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setTitle(getString(R.string.UPLOAD_PICTURE));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Index 0 is camera and 1 gallery, matching the items array.
                        if (item == 0) {
                            getPictureFromCamera();
                        } else if (item == 1) {
                            getPictureFromGallery();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                Log.d("top21", "Device hat KEINE Kamera!");
                getPictureFromGallery();
            }
        }
    }

    /**
     * Reserves a new entry in the external image store and asks the camera to write into it; the
     * picture is later read back from imageUri rather than from the returned intent.
     */
    protected void getPictureFromCamera() {

        // The current time in milliseconds makes the title differ per capture.
        String fileName = "dravirex_" + System.currentTimeMillis() + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
        imageUri = getSherlockActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        cameraIntent.putExtra("android.intent.extra.videoQuality", 1);
        startActivityForResult(cameraIntent, 2);

    }

    /**
     * Lets the user pick any image through a chooser; the result returns with request code 1.
     */
    protected void getPictureFromGallery() {

        // Start the Intent
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Resolves a content URI to a file path through the media DATA column. managedQuery leaves the
     * cursor to the activity, and getColumnIndexOrThrow throws if the provider returned no such
     * column.
     */
    protected String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getSherlockActivity().managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Passes every result to the share callback manager first, then handles gallery (1) and camera
     * (2) picks.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // Result comes from the photo gallery (1) or the camera (2)
        if (resultCode == Activity.RESULT_OK) {
            // Stays null for other request codes, such as a share result, and
            // showPictureUploadDialog then does nothing.
            String realPath = null;
            if (requestCode == 1) {

                Uri currImageURI = data.getData();
                realPath = getRealPathFromURI(currImageURI);
                Log.d("top21", realPath);
            } else if (requestCode == 2) {

                // For the camera the picture is read from the URI reserved in
                // getPictureFromCamera.
                realPath = getRealPathFromURI(imageUri);
                Log.d("top21", realPath);
            }

            showPictureUploadDialog(realPath);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showUploadDialog() {
        // Indeterminate and cancelable; ProgressDialog.show already displays it.
        dialog = ProgressDialog.show(getSherlockActivity(), "", getString(R.string.UPLOADING_PICTURE), true, true);
        dialog.show();
    }

    public void hideUploadDialog() {
        // Reached from UploadPictureTask.onPostExecute when no failure was recorded.
        dialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        builder.setMessage(R.string.PHOTO_UPLOAD_SUCCESS).setCancelable(false).setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Bundles the rotated bitmap and the comment text so the upload task receives them as one
     * parameter.
     * UploadPictureTask reads only the first argument.
     */
    protected class TaskArguments {
        /**
         * The rotated bitmap to compress and send.
         */
        public Bitmap bm;
        /**
         * Text from the comment field, possibly empty.
         */
        public String comment;
    }

    /**
     * Rotates the chosen image upright by its EXIF orientation and shows it in a full-screen
     * dialog with a three-line comment field, OK and cancel; OK hands bitmap and comment to
     * UploadPictureTask. A null path does nothing.
     */
    protected void showPictureUploadDialog(String path) {

        if (path != null) {
            int orientation = 1;

            try {
                ExifInterface exif = new ExifInterface(path);
                // Defaults to 1, upright, when the tag is absent; a read failure also leaves 1.
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                Log.d("top21", "Image Orientation: " + orientation);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // rotate the picture according to its EXIF orientation
            Matrix matrix = new Matrix();
            // EXIF orientation 6 needs 90 degrees, 3 needs 180 and 8 needs 270; other values,
            // mirrored ones included, are not rotated.
            if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix.postRotate(270);
            }

            // The file is decoded at full size, then copied through the matrix with filtering.
            Bitmap tmpMap = BitmapFactory.decodeFile(path);
            final Bitmap myBitmap = Bitmap.createBitmap(tmpMap, 0, 0, tmpMap.getWidth(), tmpMap.getHeight(), matrix, true);

            int paddingInDP = 5;
            final float scale = getResources().getDisplayMetrics().density;
            // 5 dp at density 2.0 is 10.5, cut to 10, and 5 more pixels make 15.
            int mPaddingInPixels = (int) (paddingInDP * scale + 0.5f);
            mPaddingInPixels += 5;

            final Dialog dialog = new Dialog(getSherlockActivity());

            // Build up the custom dialog view
            LinearLayout ll = new LinearLayout(getSherlockActivity());
            ll.setBackgroundColor(Color.WHITE);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            ImageView iv = new ImageView(getSherlockActivity());
            iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            iv.setImageBitmap(myBitmap);
            iv.setPadding(mPaddingInPixels, mPaddingInPixels, mPaddingInPixels, mPaddingInPixels);

            ll.addView(iv);

            LinearLayout.LayoutParams standardLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels, not dp.
            standardLayout.setMargins(5, 5, 5, 5);
            final EditText et = new EditText(getSherlockActivity());
            DravirexEngineCoreUtils.createDravirexEditText(et);
            et.setLayoutParams(standardLayout);
            et.setPadding(mPaddingInPixels, mPaddingInPixels, mPaddingInPixels, mPaddingInPixels);
            et.setLines(3);
            et.setGravity(Gravity.TOP);
            et.setHint(getString(R.string.COMMENT));
            ll.addView(et);

            final Typeface font = DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT_BOLD);
            final Button okBtn = new Button(getSherlockActivity());
            DravirexEngineCoreUtils.createDravirexButton(okBtn);
            okBtn.setTypeface(font);
            okBtn.setTextColor(Color.WHITE);
            okBtn.setLayoutParams(standardLayout);
            okBtn.setPadding(mPaddingInPixels, mPaddingInPixels, mPaddingInPixels, mPaddingInPixels);
            okBtn.setText(getString(R.string.okay));
            okBtn.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {

                    String comment = et.getText().toString();
                    // getText().toString() does not yield null, so any comment, empty included,
                    // starts the upload.
                    if (comment != null) {

                        TaskArguments params = new TaskArguments();
                        params.bm = myBitmap;
                        params.comment = comment;

                        UploadPictureTask uploadTask = new UploadPictureTask();

                        // The picker dialog closes before the progress dialog opens.
                        dialog.dismiss();
                        showUploadDialog();

                        // Uses the thread pool on API 11 and above; older versions already run
                        // execute on a pool.
                        if (android.os.Build.VERSION.SDK_INT >= 11) {
                            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        } else {
                            uploadTask.execute(params);
                        }
                    }
                }
            });
            ll.addView(okBtn);

            final Button cancelBtn = new Button(getSherlockActivity());
            cancelBtn.setLayoutParams(standardLayout);
            cancelBtn.setPadding(mPaddingInPixels, mPaddingInPixels, mPaddingInPixels, mPaddingInPixels);
            DravirexEngineCoreUtils.createDravirexButton(cancelBtn);
            cancelBtn.setTypeface(font);
            cancelBtn.setTextColor(Color.WHITE);
            cancelBtn.setText(getString(R.string.cancel));
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            ll.addView(cancelBtn);

            // Use the view built above as the dialog's content
            dialog.setContentView(ll);
            dialog.setTitle(getString(R.string.UPLOAD_PICTURE));
            // Stretches the dialog window to full screen.
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            dialog.show();
        }
    }

	/*
	 * Shows whether the tour, POI or article is stored offline and lets the
	 * user remove the stored copy or start the download.
	 */
	protected void setOnClickOnAccessoryView(final DravirexEngineBean bean,
			final ImageView cellAccessoryView) {
		// The old listener is dropped first because the view may be set up again for another bean.
		cellAccessoryView.setOnClickListener(null);
		// A final StringBuffer so the click listener below can read the type name chosen here.
		final StringBuffer type = new StringBuffer();
		if (bean.getClass().equals(DravirexEngineTour.class)) {
			type.append("Tour");
			String folderDir = DravirexEngineCoreUtils.getDownloadTourFolderPath()
					+ "/" + bean.getId();
			File selectedTourFile = new File(folderDir);
			// Downloaded means both the folder on disk and the user database record; either
			// missing shows the download icon.
			if (selectedTourFile.exists()
					&& DravirexEngineUserDatabaseConnector.getInstance()
							.isTourPoiDownloaded(1, bean.getId())) {
				cellAccessoryView.setImageResource(R.drawable.download_icon_done);
				// The tag carries the state to the click listener below.
				cellAccessoryView.setTag("downloaded");
			} else {
				cellAccessoryView.setImageResource(R.drawable.download_icon);
				cellAccessoryView.setTag("to_downloaded");
			}
		} else if (bean.getClass().equals(DravirexEnginePOI.class)) {
			type.append("POI");
			String folderDir = DravirexEngineCoreUtils.getDownloadPOIFolderPath()
					+ "/" + bean.getId();
			File selectedTourFile = new File(folderDir);
			if (selectedTourFile.exists()
					&& DravirexEngineUserDatabaseConnector.getInstance()
							.isTourPoiDownloaded(2, bean.getId())) {
				cellAccessoryView.setImageResource(R.drawable.download_icon_done);
				cellAccessoryView.setTag("downloaded");
			} else {
				cellAccessoryView.setImageResource(R.drawable.download_icon);
				cellAccessoryView.setTag("to_downloaded");
			}
		} else if (bean.getClass().equals(DravirexEngineArticle.class)) {
			type.append("Article");
			String folderDir = DravirexEngineCoreUtils.getDownloadArticleFolderPath()
					+ "/" + bean.getId();
			File selectedArticleFile = new File(folderDir);
			if (selectedArticleFile.exists()
					&& DravirexEngineUserDatabaseConnector.getInstance()
							.isTourPoiDownloaded(3, bean.getId())) {
				cellAccessoryView.setImageResource(R.drawable.download_icon_done);
				cellAccessoryView.setTag("downloaded");
			} else {
				cellAccessoryView.setImageResource(R.drawable.download_icon);
				cellAccessoryView.setTag("to_downloaded");
			}
		}
		// Closed once after whichever check ran.
		DravirexEngineUserDatabaseConnector.getInstance().closeDB();

		cellAccessoryView.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// The tag set above, or by the delete branch, decides between removing and
				// downloading.
				String action = (String) cellAccessoryView.getTag();
				if (action.equals("downloaded")) {
					// Ask before deleting the stored files
					AlertDialog.Builder builder = new AlertDialog.Builder(
							DravirexEngineDetailFragment.this.getSherlockActivity());
					// The prompt and button texts are fixed strings here, not resources.
					builder.setMessage("Gespeicherte " + type.toString() + " entfernen ?")
							.setCancelable(false)
							.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// The same two conditions are checked again, since files may
									// have changed since the icon was set.
									if (bean.getClass().equals(DravirexEngineTour.class)) {
										String folderDir = DravirexEngineCoreUtils.getDownloadTourFolderPath()
												+ "/" + bean.getId();
										File selectedTourFile = new File(folderDir);
										if (selectedTourFile.exists()
												&& DravirexEngineUserDatabaseConnector.getInstance()
														.isTourPoiDownloaded(1, bean.getId())) {
											for (File file : selectedTourFile.listFiles()) {
												file.delete();
											}
											selectedTourFile.delete();
											// After deleting, icon and tag switch back so the next
											// tap downloads.
											DravirexEngineUserDatabaseConnector.getInstance()
													.deleteDownloadedTourPOI(bean.getId(), 1);
											cellAccessoryView.setImageResource(R.drawable.download_icon);
											cellAccessoryView.setTag("to_downloaded");
										}
									} else if (bean.getClass().equals(DravirexEnginePOI.class)) {
										String folderDir = DravirexEngineCoreUtils.getDownloadPOIFolderPath()
												+ "/" + bean.getId();
										File selectedTourFile = new File(folderDir);
										if (selectedTourFile.exists()
												&& DravirexEngineUserDatabaseConnector.getInstance()
														.isTourPoiDownloaded(2, bean.getId())) {
											for (File file : selectedTourFile.listFiles()) {
												file.delete();
											}
											selectedTourFile.delete();
											DravirexEngineUserDatabaseConnector.getInstance()
													.deleteDownloadedTourPOI(bean.getId(), 2);
											cellAccessoryView.setImageResource(R.drawable.download_icon);
											cellAccessoryView.setTag("to_downloaded");
										}
									} else if (bean.getClass().equals(DravirexEngineArticle.class)) {
										String folderDir = DravirexEngineCoreUtils.getDownloadArticleFolderPath()
												+ "/" + bean.getId();
										File selectedArticleFile = new File(folderDir);
										if (selectedArticleFile.exists()
												&& DravirexEngineUserDatabaseConnector.getInstance()
														.isTourPoiDownloaded(3, bean.getId())) {
											for (File file : selectedArticleFile.listFiles()) {
												file.delete();
											}
											selectedArticleFile.delete();
											DravirexEngineUserDatabaseConnector.getInstance()
													.deleteDownloadedTourPOI(bean.getId(), 3);
											cellAccessoryView.setImageResource(R.drawable.download_icon);
											cellAccessoryView.setTag("to_downloaded");
										}
									}
									DravirexEngineUserDatabaseConnector.getInstance().closeDB();
								}
							})
							.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					builder.create().show();
				} else if (action.equals("to_downloaded")) {
					if (bean.getClass().equals(DravirexEngineTour.class)) {
						// Exact class tests: any other bean gets dialog 3.
						DravirexEngineDetailFragment.this.showDialog(1);
					} else if (bean.getClass().equals(DravirexEnginePOI.class)) {
						DravirexEngineDetailFragment.this.showDialog(2);
					} else {
						DravirexEngineDetailFragment.this.showDialog(3);
					}
					// Run downloads in parallel where the API allows it
					if (Build.VERSION.SDK_INT >= 11) {
						new DravirexEngineDownloadTourAndPOITask(
								DravirexEngineDetailFragment.this, cellAccessoryView)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new DravirexEngineBean[] { bean });
					} else {
						new DravirexEngineDownloadTourAndPOITask(
								DravirexEngineDetailFragment.this, cellAccessoryView)
								.execute(new DravirexEngineBean[] { bean });
					}
				}
			}
		});
	}

	/**
	 * Loads articles linked to the current POI (type 2) or, for any other type, to a tour with
	 * this id, each with its first photo's thumbnail, grouped under one section, and replaces the
	 * Magazin entry of nearbyItems.
	 */
	protected void fetchNearbyMagazin() {
		try {
			// SQL statement for nearby articles
			String nearbyMagazinSQL = "SELECT DISTINCT SAT.TITLE AS TITLE, SA.ID, SAT.TEASER_STRING, '' AS CAT , '', '', '' , "
					+ "SP.THUMB_URL, 'ARTICLE' AS TYPE, 0,0,0 "
					+ "FROM DRAVIREX_ARTICLES SA "
					+ "JOIN DRAVIREX_ARTICLE_TRANSLATIONS SAT ON SAT.ID = SA.ID "
					+ "JOIN DRAVIREX_PUBLISH_STATE SPT ON SPT.ID = SA.ID "
					+ "JOIN DRAVIREX_PHOTOS SP ON SA.ID = SP.ITEM_ID ";
			String whereStringNearby = null;

			// POI pages use the article-POI relation; every other type is treated as a tour id.
			if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.POI
					.getCode()) {
				// POI detail view --> via article_pois
				nearbyMagazinSQL += "JOIN DRAVIREX_ARTICLES_POIS SAP ON SA.ID=SAP.ARTICLE_ID ";
				whereStringNearby = " AND SAP.POI_ID=? ";
			} else {
				// Tour detail view --> via articles_tours
				nearbyMagazinSQL += "JOIN DRAVIREX_ARTICLES_TOURS SAP ON SA.ID=SAP.ARTICLE_ID ";
				whereStringNearby = " AND SAP.TOUR_ID=? ";
			}
			// Only position 1 photos are joined, giving one thumbnail per article.
			nearbyMagazinSQL += "WHERE "
					+ "SP.ITEM_TYPE = 'Article' AND SP.position=1 "
					+ "AND SAT.LANG = ? "
					+ "AND SPT.ITEM_TYPE = 'Article' AND SPT.LANG = ? "
					+ "AND SPT.PUBLISHED = 1 "
					+ "AND SA.ARTICLE_TYPE = ? "
					+ whereStringNearby
					+ " "
					+ " ORDER BY "
					+ DravirexEngineCoreUtils.getSqliteSortName("SAT.TITLE")
					+ " ASC";

			Log.v("EngineDetailActivity", "SQL " + nearbyMagazinSQL);
			String id = new StringBuilder(String.valueOf(detail_id)).toString();
			// The four placeholders are bound positionally to lang, lang, lang and id.
			String lang = DravirexEngineCoreUtils.getSupportedLanguages();

			// Execute Query
			Cursor stmt = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(nearbyMagazinSQL,
							new String[] { lang, lang, lang, id });

			// Built as a HashMap and copied into the section TreeMap below, where the keys end up
			// sorted.
			HashMap<String, ArrayList<DravirexEngineBean>> articleMap = new HashMap<String, ArrayList<DravirexEngineBean>>();
			// Parse the Cursor
			while (stmt.moveToNext()) {
				DravirexEngineArticle article = new DravirexEngineArticle();
				article.setId(stmt.getString(1));
				article.setTile(stmt.getString(0));
				article.setImageURL(stmt.getString(7));
				article.setDescription(stmt.getString(2));

				// All articles share one section: the localized article label, or a nearby label
				// when section grouping is disabled.
				String section = getString(R.string.article);

				if (DravirexEngineCommon.disableSectionGroupForNearbyElements) {
					if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.POI
							.getCode()) {
						section = getString(R.string.LOC_NEARBY_poi_article);
					} else if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.TOUR
							.getCode()) {
						section = getString(R.string.LOC_NEARBY_tour_article);
					}

				}

				// The first item of a section creates its list with a header bean in front, giving
				// header, article 1, article 2 and so on.
				ArrayList<DravirexEngineBean> list = articleMap.get(section);
				if (list == null) {
					list = new ArrayList<DravirexEngineBean>();
					articleMap.put(section, list);
					DravirexEngineBean bean_header = new DravirexEngineBean(
							section, true);
					list.add(bean_header);
				}
				list.add(article);
			}

			stmt.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();

			// Cleared first so the previous page's articles do not stay.
			this.nearbyItems.get("Magazin").clear();
			this.nearbyItems.get("Magazin").putAll(articleMap);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads POIs linked to the current item, each with its first photo, and replaces the POI entry
	 * of nearbyItems. fromPOI picks the tour or POI relation; an article page (type 5) overrides
	 * both with the article relation.
	 */
	protected void fetchNearbyPOIS(boolean fromPOI) {
		try {
			// SQL statement for nearby POIs depending on the caller
			String nearByPOISSQLString;
			// Tour pages join the tour-POI table on TOUR_ID; POI pages join the POI-POI table and
			// read related POIs as POI_ID_2 of pairs whose POI_ID_1 is this POI.
			if (!fromPOI) {
				// TOUR
				nearByPOISSQLString = "SELECT DISTINCT SP.ID,SPT.TITLE,SCT.TITLE AS CAT ,SPHOTO.THUMB_URL, SP.ID, "
						+ "SPOIS.SUBCATEGORY_ID AS 'SUBCAT', SCSREL.CATEGORY_ID AS 'CAT', "
						+ "S_SRT.TITLE, SP.ALTITUDE, SPT.TEASER_STRING "
						+ "FROM DRAVIREX_POIS SP "
						+ "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID "
						+ "JOIN DRAVIREX_TOURS_POIS STP ON STP.POI_ID = SP.ID "
						+ "JOIN DRAVIREX_POIS_TRANSLATION SPT ON SP.ID = SPT.ID "
						+ "JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID "
						+ "JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID "
						+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCSREL ON SPOIS.SUBCATEGORY_ID = SCSREL.SUBCATEGORY_ID "
						+ "JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "
						+ "JOIN DRAVIREX_SUBREGION_TRANSLATION S_SRT ON S_SRT.ID = SP.SUBREGION_ID "
						+ "JOIN DRAVIREX_PHOTOS SPHOTO ON SP.ID = SPHOTO.ITEM_ID "
						+ "WHERE SPHOTO.ITEM_TYPE = 'POI' AND SCT.LANG = ? "
						+ "AND SPT.LANG = ? AND SPS.LANG = ? AND "
						+ "S_SRT.LANG = ? AND SPS.ITEM_TYPE = 'POI' AND "
						+ "SPS.PUBLISHED = 1 AND SPOIS.PRIMARY_SUB_CATEGORY = 1 "
						+ " AND STP.TOUR_ID = ? AND SPHOTO.position=1 ";
			} else {
				// POI
				nearByPOISSQLString = "SELECT DISTINCT SP.ID,SPT.TITLE,SCT.TITLE AS CAT ,SPHOTO.THUMB_URL, SP.ID, "
						+ "SPOIS.SUBCATEGORY_ID AS 'SUBCAT', SCSREL.CATEGORY_ID AS 'CAT', "
						+ "S_SRT.TITLE, SP.ALTITUDE, SPT.TEASER_STRING "
						+ "FROM DRAVIREX_POIS SP "
						+ "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID "
						+ "JOIN DRAVIREX_POIS_POIS SPP ON SPP.POI_ID_2 = SP.ID "
						+ " JOIN DRAVIREX_POIS_TRANSLATION SPT ON SP.ID = SPT.ID "
						+ "JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID "
						+ "JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID "
						+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCSREL ON SPOIS.SUBCATEGORY_ID = SCSREL.SUBCATEGORY_ID "
						+ "JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "
						+ "JOIN DRAVIREX_SUBREGION_TRANSLATION S_SRT ON S_SRT.ID = SP.SUBREGION_ID "
						+ "JOIN DRAVIREX_PHOTOS SPHOTO ON SP.ID = SPHOTO.ITEM_ID "
						+ "WHERE SPHOTO.ITEM_TYPE = 'POI' AND SCT.LANG = ? "
						+ "AND SPT.LANG = ? AND SPS.LANG = ? AND "
						+ "S_SRT.LANG = ? AND SPS.ITEM_TYPE = 'POI' AND "
						+ "SPS.PUBLISHED = 1 AND SPOIS.PRIMARY_SUB_CATEGORY = 1 "
						+ " AND SPP.POI_ID_1 = ? AND SPHOTO.position=1";
			}
			// Checked after the branch, so on article pages the fromPOI value no longer matters.
			if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN
					.getCode()) {
				// Article detail view: nearby POIs come from the article-POI relation
				nearByPOISSQLString = "SELECT DISTINCT SP.ID,SPT.TITLE,SCT.TITLE AS CAT ,SPHOTO.THUMB_URL, SP.ID, "
						+ "SPOIS.SUBCATEGORY_ID AS 'SUBCAT', SCSREL.CATEGORY_ID AS 'CAT', "
						+ "S_SRT.TITLE, SP.ALTITUDE, SPT.TEASER_STRING "
						+ "FROM DRAVIREX_POIS SP "
						+ "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID "
						+ "JOIN DRAVIREX_ARTICLES_POIS STP ON STP.POI_ID = SP.ID "
						+ "JOIN DRAVIREX_POIS_TRANSLATION SPT ON SP.ID = SPT.ID "
						+ "JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID "
						+ "JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID "
						+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCSREL ON SPOIS.SUBCATEGORY_ID = SCSREL.SUBCATEGORY_ID "
						+ "JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "
						+ "JOIN DRAVIREX_SUBREGION_TRANSLATION S_SRT ON S_SRT.ID = SP.SUBREGION_ID "
						+ "JOIN DRAVIREX_PHOTOS SPHOTO ON SP.ID = SPHOTO.ITEM_ID "
						+ "WHERE SPHOTO.ITEM_TYPE = 'POI' AND SCT.LANG = ? "
						+ "AND SPT.LANG = ? AND SPS.LANG = ? AND "
						+ "S_SRT.LANG = ? AND SPS.ITEM_TYPE = 'POI' AND "
						+ "SPS.PUBLISHED = 1 AND SPOIS.PRIMARY_SUB_CATEGORY = 1 "
						+ " AND STP.ARTICLE_ID = ? AND SPHOTO.position=1";
			}

			// Appended to whichever query was chosen; rows come ordered by subcategory title, then
			// by the sort form of the POI title.
			nearByPOISSQLString += " ORDER BY SCT.TITLE , "
					+ DravirexEngineCoreUtils.getSqliteSortName("SPT.TITLE");

			Log.v("EngineDetailActivity", "SQL " + nearByPOISSQLString);
			String id = new StringBuilder(String.valueOf(detail_id)).toString();
			// Five placeholders: four languages, then the id.
			String lang = DravirexEngineCoreUtils.getSupportedLanguages();

			// Execute Query
			Cursor stmt = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(nearByPOISSQLString,
							new String[] { lang, lang, lang, lang, id });

			HashMap<String, ArrayList<DravirexEngineBean>> poiMap = new HashMap<String, ArrayList<DravirexEngineBean>>();
			// Parse the Cursor
			while (stmt.moveToNext()) {

				// Columns: 0 id, 1 title, 2 subcategory title, 3 thumbnail, 5 subcategory id, 6
				// category id, 7 subregion title, 8 altitude, 9 teaser; column 4 repeats the id
				// and is not read.
				DravirexEnginePOI poi = new DravirexEnginePOI();
				poi.setId(stmt.getString(0));
				poi.setTile(stmt.getString(1));
				poi.setImageURL(stmt.getString(3));
				poi.setSubCategory(stmt.getString(5));
				poi.setCategory(stmt.getString(6));
				// The position text is the subregion title, with the altitude in brackets when
				// present, e.g. Valley (1200).
				poi.setPosition(stmt.getString(7));
				String altitude = stmt.getString(8);
				// trim requires a non-null altitude.
				if (altitude.trim().length() > 0) {
					poi.setPosition(poi.getPosition() + " (" + altitude + ")");
				}

				poi.setDescription(stmt.getString(9));

				// By default POIs are grouped by subcategory title.
				String section = stmt.getString(2);

				// When grouping is off, article and tour pages use one nearby label; POI pages
				// keep the subcategory sections.
				if (DravirexEngineCommon.disableSectionGroupForNearbyElements) {
					if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN
							.getCode()) {
						section = getString(R.string.LOC_NEARBY_article_poi);
					} else if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.TOUR
							.getCode()) {
						section = getString(R.string.LOC_NEARBY_tour_poi);
					}

				}

				// Same header-first list building as in fetchNearbyMagazin.
				ArrayList<DravirexEngineBean> list = poiMap.get(section);
				if (list == null) {
					list = new ArrayList<DravirexEngineBean>();
					poiMap.put(section, list);
					DravirexEngineBean bean_header = new DravirexEngineBean(section,
							true);
					list.add(bean_header);
				}
				list.add(poi);

			}

			stmt.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();

			// Replaces the previous content of the POI section map.
			this.nearbyItems.get("POI").clear();
			this.nearbyItems.get("POI").putAll(poiMap);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fetches Nearby Tours Items
	 */
	protected void fetchNearbyTours() {

		// Loads tours linked to the current item with their first photo and stores them, grouped
		// by subcategory title, under Touren in nearbyItems. The default query treats detail_id as
		// a POI id; an article page switches to the article-tour relation.
		try {

			// Columns: 0 title, 1 id, 2 minutes, 3 distance, 4 altitude, 5 maximum elevation, 6
			// subcategory title, 7 thumbnail, 8 subcategory id, 9 category id, 10 difficulty.
			String nearByToursSQLString = "SELECT "
					+ "DISTINCT " // Titel
					+ "STS.TITLE AS TITLE, "
					// ID
					+ "ST.ID, "
					// TIME_REQUIRED
					+ "ST.TIME_REQUIRED, "
					// DISTANCE
					+ "ST.DISTANCE, "
					// Altitude
					+ "ST.ALTITUDE,"
					// ELEVATION_MAX
					+ "ST.ELEVATION_MAX, "
					// SUBCATOGRY TITLE
					+ "SCT.TITLE AS CAT_TITLE, "
					// THUMB_URL
					+ "SP.THUMB_URL, "
					// SUB CAT ID
					+ "SS.ID AS 'SUBCAT', "
					// CATORGY ID
					+ "SCSREL.CATEGORY_ID AS 'CAT',"
					// Difficulty Level
					+ "ST.DIFFICULTY_LEVEL "
					// FROM
					+ "FROM "
					+ "DRAVIREX_TOURS ST "
					+ "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID "
					// POIS
					+ "JOIN DRAVIREX_TOURS_POIS STP ON STP.TOUR_ID = ST.ID "
					// TRANSLATION
					+ "JOIN DRAVIREX_TOURS_TRANSLATION STS ON ST.ID = STS.ID "
					// SUB CAT
					+ "JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  ST.TOUR_SUBCATEGORY_ID "
					// CATORGY_SUBCATORGY
					+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCSREL ON ST.TOUR_SUBCATEGORY_ID = SCSREL.SUBCATEGORY_ID "
					// SUB CAT TRANSLATION
					+ "JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "
					// thumbs photos
					+ "JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID "
					// WHERE
					+ "WHERE SP.ITEM_TYPE='Tour' AND SCT.LANG = ? AND STS.LANG = ? AND SPS.LANG = ? "
					+ "AND SPS.ITEM_TYPE = 'Tour' " + "AND SPS.PUBLISHED = 1 "
					+ "AND STP.POI_ID =? AND SP.position=1 ";

			// Change the query if its from a mag
			if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN.getCode()) {
				// Same columns as above; only the relation table and its id column differ.
				nearByToursSQLString = "SELECT "
						+ "DISTINCT " // Titel
						+ "STS.TITLE AS TITLE, "
						// ID
						+ "ST.ID, "
						// TIME_REQUIRED
						+ "ST.TIME_REQUIRED, "
						// DISTANCE
						+ "ST.DISTANCE, "
						// Altitude
						+ "ST.ALTITUDE,"
						// ELEVATION_MAX
						+ "ST.ELEVATION_MAX, "
						// SUBCATOGRY TITLE
						+ "SCT.TITLE AS CAT_TITLE, "
						// THUMB_URL
						+ "SP.THUMB_URL, "
						// SUB CAT ID
						+ "SS.ID AS 'SUBCAT', "
						// CATORGY ID
						+ "SCSREL.CATEGORY_ID AS 'CAT',"
						// Difficulty Level
						+ "ST.DIFFICULTY_LEVEL "
						// FROM
						+ "FROM "
						+ "DRAVIREX_TOURS ST "
						+ "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID "
						// ARTICLES
						+ "JOIN DRAVIREX_ARTICLES_TOURS STP ON STP.TOUR_ID = ST.ID "
						// TRANSLATION
						+ "JOIN DRAVIREX_TOURS_TRANSLATION STS ON ST.ID = STS.ID "
						// SUB CAT
						+ "JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  ST.TOUR_SUBCATEGORY_ID "
						// CATORGY_SUBCATORGY
						+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCSREL ON ST.TOUR_SUBCATEGORY_ID = SCSREL.SUBCATEGORY_ID "
						// SUB CAT TRANSLATION
						+ "JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "
						// thumbs photos
						+ "JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID "
						// WHERE
						+ "WHERE SP.ITEM_TYPE='Tour' AND SCT.LANG = ? AND STS.LANG = ? AND SPS.LANG = ? "
						+ "AND SPS.ITEM_TYPE = 'Tour' "
						+ "AND SPS.PUBLISHED = 1 "
						+ "AND STP.ARTICLE_ID =? AND SP.position=1 ";
			}

			// ORDER BY
			nearByToursSQLString += " ORDER BY SCT.TITLE, "
					+ DravirexEngineCoreUtils
							.getSqliteSortName("STS.TITLE")
					+ " ASC";

			Log.v("EngineDetailActivity", "SQL " + nearByToursSQLString);

			// Bound after three language values.
			String id = detail_id + "";
			String lang = DravirexEngineCoreUtils.getSupportedLanguages();
			Cursor stmt = DravirexEngineDatabaseConnector
					.getInstance()
					.executeRawQuery(
							nearByToursSQLString,
							new String[] { lang, lang, lang, id });

			/** will hold all the Tours */
			HashMap<String, ArrayList<DravirexEngineBean>> tourMap = new HashMap<String, ArrayList<DravirexEngineBean>>();

			while (stmt.moveToNext()) {

				// Create Tour Item & set values
				DravirexEngineTour tour = new DravirexEngineTour();
				tour.setTile(stmt.getString(0));
				tour.setId(stmt.getString(1));
				tour.setImageURL(stmt.getString(7));

				// Format required minutes as H:MM
				if (stmt.getInt(2) != 0) {
					// Same H:MM format as on the tour page: 95 minutes become 1:35.
					int timeHH = stmt.getInt(2) / 60;
					int timeMM = stmt.getInt(2) % 60;

					tour.setTimeRequired(timeHH
							+ ":"
							+ (timeMM < 10 ? "0" + timeMM : timeMM));

				} else {
					tour.setTimeRequired("0:00");
				}

				tour.setDistance(stmt.getString(3));
				tour.setAltitude(stmt.getString(4));
				tour.setMaxElevation(stmt.getString(5));

				// Sub category & category
				tour.setSubCategroy(stmt.getString(8));
				tour.setCategory(stmt.getString(9));
				tour.setDifficultyLevel(stmt.getInt(10));

				// Group by sub category title
				String fgroup = stmt.getString(6);

				// Use a single nearby section instead of the sub category groups
				if (DravirexEngineCommon.disableSectionGroupForNearbyElements) {
					// With grouping off, POI and article pages use one nearby label; a tour page
					// keeps the subcategory titles.
					if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.POI.getCode()) {
						fgroup = getString(R.string.LOC_NEARBY_poi_tour);
					} else if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN
							.getCode()) {
						fgroup = getString(R.string.LOC_NEARBY_article_tour);
					}
				}

				/**
				 * will hold tours for this group
				 */
				ArrayList<DravirexEngineBean> list = tourMap.get(fgroup);
				// Same header-first grouping as the other nearby lists.
				if (list == null) {
					list = new ArrayList<DravirexEngineBean>();
					tourMap.put(fgroup, list);
					DravirexEngineBean bean_header = new DravirexEngineBean(
							fgroup, true);
					list.add(bean_header);
				}
				list.add(tour);
			}

			stmt.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();

			// Replaces the previous tour sections.
			nearbyItems.get("Touren").clear();
			nearbyItems.get("Touren").putAll(tourMap);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Dismiss Progress Dialogue
	 */
	@Override
	public void dismissDialogWhenAsyncTaskFinished(boolean success) {

		// dismiss
		progressDialog.dismiss();
		// Re-Create Menu -> show refresh
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Define Dialog when importing data
	 * 
	 * @param id dialog id (1, 2 or 3)
	 * @return the shown dialog, or null for an unknown id
	 */
	private ProgressDialog showDialog(int id) {

		// Returns the new dialog, which is also stored in progressDialog where
		// dismissDialogWhenAsyncTaskFinished and onPause find it; an unknown id builds nothing,
		// returns null and leaves progressDialog unchanged.
		ProgressDialog dialog = null;
		// The three ids build identical dialogs.
		if (id == 1) {
			dialog = progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog
					.setTitle(getString(R.string.DRAVIREX_SOUTH));
			progressDialog.setMessage(getString(R.string.DOWNLOADING_DATA));
			progressDialog.show();
		} else if (id == 2) {
			dialog = progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog
					.setTitle(getString(R.string.DRAVIREX_SOUTH));
			progressDialog.setMessage(getString(R.string.DOWNLOADING_DATA));
			progressDialog.show();
		} else if (id == 3) {
			dialog = progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog
					.setTitle(getString(R.string.DRAVIREX_SOUTH));
			progressDialog.setMessage(getString(R.string.DOWNLOADING_DATA));
			progressDialog.show();
		}

		return dialog;
	}

	/**
	 * Callback of the update task started from showNoItemsAlert. The first call marks the import
	 * done and fetches the page again; later calls do nothing.
	 */
	@Override
	public void importComplete() {
		if (this.importComplete != 1) {
			// From now on a miss in showNoItemsAlert shows the plain error instead of offering
			// another update.
			this.importComplete = 1;
			// reload the detail items
			new FetchDetailItems()
					.execute();
			// The new fetch runs on the default executor and is not stored in fdi, so onPause does
			// not cancel it.
			Log.v("DravirexEngineDetailActivity",
					"import Complete, retry to check");
		}
	}

	/**
	 * Re-creates the options menu on the UI thread to show the rating counter
	 */
	private void reloadRatingCounterOnMainThread() {
		// The rating callbacks may arrive off the UI thread; invalidating the menu there makes
		// onCreateOptionsMenu redraw the counter. If the fragment is detached the activity is null
		// and the exception is printed.
		try {
			getSherlockActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ActivityCompat.invalidateOptionsMenu(getSherlockActivity());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Call Back when the remote rating counter fetched ! */
	@Override
	public void ratingCountFetchedFromRemote(int total_votes) {
		Log.v("breakdev", "RatingCounter: from remote");
		// A value of 0 or more also keeps onResume from asking again.
		remote_rating = total_votes;

		reloadRatingCounterOnMainThread();
	}

	@Override
	public void ratingCountFetchFailedFromRemote() {
		Log.v("breakdev", "RatingCounter: from local Fallback");
		// From now on the counter shows the local total.
		localRatingFallback = true;
		reloadRatingCounterOnMainThread();
	}

	/** Destroys any loaded bitmaps */
	private void destroyUsedBitmapsBitmaps() {
		Log.v("breakdevOOM", "DetailView:: destroyUsedBitmapsBitmaps");
		/** recycle imported multi size nearby bitmaps **/
		if (magazinScaledBitmap != null) {
			// Each bitmap is recycled only if it was made; the field is nulled either way.
			magazinScaledBitmap.recycle();
		}
		magazinScaledBitmap = null;
		if (tourScaledBitmap != null) {
			tourScaledBitmap.recycle();
		}
		tourScaledBitmap = null;
		if (poiScaledBitmap != null) {
			poiScaledBitmap.recycle();
		}
		poiScaledBitmap = null;
	}

	/** Create Nearby Bitmaps (type: 1 tour, 2 poi, 3 magazine) */
	private void createUsedBitmapsBitmaps(int para_detail_type) {
		// Makes the background bitmap for type 1, 2 or 3 only once: a downsampled decode of the
		// resource is scaled to exactly 500 by 60 dp.
		Log.v("breakdev", "SENTRESENGINEDETAIL:: createUsedBitmapsBitmaps");

		/** create imported muti size nearby bitmaps **/
		Bitmap sb;
		if (magazinScaledBitmap == null
				&& para_detail_type == 3) {
			sb = DravirexEngineCoreUtils.decodeSampledBitmapFromResource(
					getSherlockActivity(), R.drawable.nearby_article_bg,
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 500),
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 60));
			magazinScaledBitmap = Bitmap.createScaledBitmap(sb,
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 500),
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 60), false);
			// createScaledBitmap can return its source when the size already matches, so the
			// source is recycled only when a new bitmap was made.
			if (sb != magazinScaledBitmap) {
				sb.recycle();
			}
		}
		if (poiScaledBitmap == null && para_detail_type == 2) {
			sb = DravirexEngineCoreUtils.decodeSampledBitmapFromResource(
					getSherlockActivity(), R.drawable.nearby_poi_bg,
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 500),
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 60));
			poiScaledBitmap = Bitmap.createScaledBitmap(sb,
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 500),
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 60), false);
			if (sb != poiScaledBitmap) {
				sb.recycle();
			}
		}
		if (tourScaledBitmap == null && para_detail_type == 1) {
			sb = DravirexEngineCoreUtils.decodeSampledBitmapFromResource(
					getSherlockActivity(), R.drawable.nearby_tour_bg,
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 500),
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 60));
			tourScaledBitmap = Bitmap.createScaledBitmap(sb,
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 500),
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 60), false);
			if (sb != tourScaledBitmap) {
				sb.recycle();
			}
		}

	}



	/**
	 * Loads the page off the UI thread: onPreExecute hides the list and shows a cancelable loading
	 * dialog, doInBackground runs fetchData, and onPostExecute shows the page or the no-items
	 * alert. On success the loading dialog stays up until the page reports ready.
	 */
	private class FetchDetailItems extends AsyncTask<String, Void, Short>
	{
		@Override
		protected Short doInBackground(String... params)
		{
			// The result is always 0 and is not read; success is judged from
			// resultAfterInsertIntoTemplate.
			short val = 0;

			Log.v("top21", "fetchData");
			try
			{
				fetchData();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return val;
		}

		@Override
		protected void onPostExecute(Short results)
		{
			Log.v("top21", "updateUI");
			try
			{
				// A non-empty page means the builder produced content.
				if (resultAfterInsertIntoTemplate != null && !resultAfterInsertIntoTemplate.equals(""))
				{
					DravirexEngineCoreUtils.getSupportedLanguages();

					// The action bar title is set only when hosted by
					// DravirexEngineDetailFragmentManager.
					if (getSherlockActivity() instanceof DravirexEngineDetailFragmentManager)
					{
						// The host check matches the one in onCreate that set the app name.
						getSherlockActivity().getSupportActionBar().setTitle(localizedTitle);
					}

					updateUI();

					// Rebuilds the menu now that dravirexBean and the rating count are known.
					ActivityCompat.invalidateOptionsMenu(getSherlockActivity());
				}
				else
				{
					// Also closes the loading dialog before showing the alert.
					showNoItemsAlert();
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			Log.v("top21", "genUI");

			// Relies on the views made by generateUI; runs before doInBackground.
			wrapperLayout.setVisibility(View.INVISIBLE);
			wrapperLayout.setBackgroundColor(Color.WHITE);
			linearLayout.setBackgroundColor(Color.WHITE);
			detailWebView.setBackgroundColor(Color.WHITE);

			// Replaces any earlier loading dialog; DetailWebViewClient, onPause or
			// showNoItemsAlert close it.
			progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog.setMessage(getSherlockActivity().getString(R.string.DOWNLOADING_PREPARE));
			progressDialog.setCancelable(true);
			// Cancelling the dialog stops the task and closes the whole activity.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					cancel(true);
					getSherlockActivity().finish();
				}
			});
			progressDialog.show();
		}
	}

	/**
	 * Intercepts every URL the page loads. URLs are matched by substring in a fixed order, so a
	 * URL holding one of the action words anywhere takes that branch, and mobilecall must be
	 * tested before call. Anything else opens outside the app.
	 */
	protected class DetailWebViewClient extends WebViewClient
	{

		@Override
		public void onPageFinished(WebView view, String url)
		{
			Log.v("EngineDetailActivity", "url " + url + "------------------------ view " + view.getContentHeight());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{


			Log.v("EngineDetailActivity", "shouldOverrideUrlLoading ------------>" + url);
			// The page signals that it has finished rendering
			if (url.equals("ready://ready"))
			{
				try
				{
					if (progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
					wrapperLayout.setVisibility(View.VISIBLE);
				}
				catch (Exception e)
				{
				}
			}
			else if (url.contains("mobilecall"))
			{
				// Without a mobile number the click is ignored.
				if (dravirexDetailPOICOMBean.getMobileTel().trim().length() == 0)
				{
				}
				else
				{
					DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent("PoiComReporting", "mobile_call", "" + detail_id);
					try
					{
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						String telNr = dravirexDetailPOICOMBean.getMobileTel();
						// A number starting with neither + nor 39 gets +39 in front, so 123456
						// becomes +39123456; one starting with 39 stays as it is, without a plus.
						if ((!telNr.startsWith("+")) && (!telNr.startsWith("39"))) telNr = "+39" + telNr;
						// ACTION_DIAL only opens the dialer with the number filled in; it places
						// no call.
						callIntent.setData(Uri.parse("tel:" + telNr));
						startActivity(callIntent);
					}
					catch (android.content.ActivityNotFoundException e)
					{
						Log.v("EngineDetailActivity", "Calling failed!");
					}
				}
			}
			else if (url.contains("call"))
			{
				// Reached for any URL containing call but not mobilecall.
				if (dravirexDetailPOICOMBean.getTel().trim().length() == 0)
				{
				}
				else
				{
					DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent("PoiComReporting", "mobile_call", "" + detail_id);
					try
					{
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						String telNr = dravirexDetailPOICOMBean.getTel();
						if ((!telNr.startsWith("+")) && (!telNr.startsWith("39"))) telNr = "+39" + telNr;
						callIntent.setData(Uri.parse("tel:" + telNr));
						startActivity(callIntent);
					}
					catch (android.content.ActivityNotFoundException e)
					{
						Log.v("EngineDetailActivity", "Calling failed!");
					}
				}

			}
			else if (url.contains("mail_to"))
			{

				// Without an email the user gets a warning instead of a composer.
				if (dravirexDetailPOICOMBean.getEmail().trim().length() == 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setMessage(getString(R.string.DETAIL_NO_EMAIL_WARNING)).setCancelable(false)
							.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{

					Log.v("DravirexEngineDetailActivity", "MailTo PoiComReporting with id: " + detail_id);
					DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent("PoiComReporting", "mobile_mail", "" + detail_id);
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					// The MIME type is written plain/text, as here.
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.EMAIL_DETAIL_SUBJECT));

					String aEmailList[] = { dravirexDetailPOICOMBean.getEmail() };

					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);

					startActivity(emailIntent);
				}
			}
			else if (url.contains("homepage"))
			{
				// An empty homepage makes the click do nothing.
				if (dravirexDetailPOICOMBean.getHomepage().trim().length() == 0)
				{
				}
				else
				{
					DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent("PoiComReporting", "mobile_click", "" + detail_id);
					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					myIntent.setData(Uri.parse(dravirexDetailPOICOMBean.getHomepage()));
					startActivity(myIntent);
				}
			}
			else if (url.contains("show_route"))
			{
				// A route needs both coordinates from the contact bean.
				if ((dravirexDetailPOICOMBean.getLat().trim().length() == 0 || dravirexDetailPOICOMBean.getLng().trim().length() == 0))
				{
				}
				else
				{
					DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent("PoiComReporting", "mobile_map", "" + detail_id);
					String showRouteInGoogleMaps;

					// A number format with the GERMANY locale's defaults and its decimal separator
					// forced to a dot, so 46.5 is written 46.5 rather than 46,5. The default
					// instance keeps at most three fraction digits: 46.51234 becomes 46.512.
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMANY);
					otherSymbols.setDecimalSeparator('.');
					DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.GERMANY);
					df.setDecimalFormatSymbols(otherSymbols);

					Location lastKnownLoc = DravirexEngineGPSModule.getInstance(getSherlockActivity()).getLastKnownLocation();
					if (lastKnownLoc != null)
					{
						// With a last known location the route starts there; the destination uses
						// the stored strings unchanged.
						showRouteInGoogleMaps = String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", df.format(lastKnownLoc.getLatitude()),
								df.format(lastKnownLoc.getLongitude()), dravirexDetailPOICOMBean.getLat(), dravirexDetailPOICOMBean.getLng());
					}
					else
					{
						// Without a location only the destination is given.
						showRouteInGoogleMaps = String.format("http://maps.google.com/maps?daddr=%s,%s", dravirexDetailPOICOMBean.getLat(),
								dravirexDetailPOICOMBean.getLng());
					}

					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					myIntent.setData(Uri.parse(showRouteInGoogleMaps));
					startActivity(myIntent);
				}
			}
			else if (url.contains("upload_photo"))
			{
				Log.d("top21", "Foto Button pressed!");
				// The upload dialog itself checks for a login.
				showPhotoDialog();
			}
			else if (url.contains("facebook_share"))
			{
				// Only when the share dialog can show link content; otherwise the click does
				// nothing.
				if (ShareDialog.canShow(ShareLinkContent.class))
				{
					// Shares the localized title and link; localizedUrl is set only by the tour
					// and POI title getters.
					ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle(localizedTitle).setContentUrl(Uri.parse(localizedUrl)).build();
					ShareDialog shareDialog = new ShareDialog(DravirexEngineDetailFragment.this);
					// Kept in the field so onActivityResult can pass the share result on.
					callbackManager = CallbackManager.Factory.create();
					shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
					{
						@Override
						public void onSuccess(Sharer.Result result)
						{
							Log.v("top21", "FBShare: Success");
							callbackManager = null;
						}

						@Override
						public void onError(FacebookException error)
						{
							Log.v("top21", "FBShare: error=" + error.getMessage());
							callbackManager = null;
						}

						@Override
						public void onCancel()
						{
							Log.v("top21", "FBShare: Cancelled");
							callbackManager = null;
						}
					});
					shareDialog.show(content);
				}
			}
			else if (url.contains("twitter_share"))
			{
				Log.d("top21", "Twitter share");
				String hashtags = getString(R.string.fb_twitter_hashtag);
				// Message: title, a dash, the link and the hashtag string, URL-encoded as UTF-8
				// into the tweet address.
				String message = localizedTitle + " - " + localizedUrl + " " + hashtags;
				Log.v("EngineDetailActivity", "Twitter Share: " + message);
				try
				{
					String twitterUrl = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message, "UTF8");
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(twitterUrl));
					startActivity(i);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
			else if (url.contains("mail_share"))
			{
				Log.d("top21", "Mail share");
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				
				// No preset recipients; the subject is the app name string plus the title, the
				// body the link.
				String aEmailList[] = { };

				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);				
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.DRAVIREX) + " - " + localizedTitle);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, localizedUrl);
				startActivity(emailIntent);
			}
			else
			{
				// Any other URL opens in an outside viewer; returning true below keeps the WebView
				// itself from loading anything.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(myIntent);
			}
			return true;
		}

	}

	/**
	 * Uploads one photo with its comment on a worker thread and reports back on the UI thread.
	 */
	protected class UploadPictureTask extends AsyncTask<TaskArguments, Void, Void>
	{
		/**
		 * Set by uploadPicture on the worker thread and read in onPostExecute after it.
		 */
		boolean uploadFailed = false;

		protected Void doInBackground(TaskArguments... args)
		{
			// Only the first argument is used.
			uploadPicture(args[0].bm, args[0].comment);
			return null;
		}

		/**
		 * On failure only the progress dialog closes; otherwise hideUploadDialog also shows the
		 * confirmation.
		 */
		protected void onPostExecute(Void result)
		{
			Log.d("top21", "Bilder Upload fertg!");
			// The success message is shown only when uploadPicture recorded no failure.
			if (uploadFailed)
				dialog.dismiss();
			else
				hideUploadDialog();
			super.onPostExecute(result);
		}

		/**
		 * Sends a multipart POST with the JPEG, the login token and the comment, plus GPS fields
		 * when a location is known, authenticating with the configured basic credentials. Only the
		 * two caught exception types set uploadFailed; printResponse logs the body without reading
		 * the status.
		 */
		protected void uploadPicture(Bitmap bitmap, String comment)
		{
			Log.d("top21", "Upload Picture with comment: " + comment);
			// The credentials apply to any host and port this client talks to.
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
			DefaultHttpClient androidHttpClient = new DefaultHttpClient();
			androidHttpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);

			String id = detail_id + "";
			// The endpoint is built from the server base, the tours path segment and detail_id.
			HttpPost httppost = new HttpPost(DravirexEngineCommon.DRAVIREX_SERVER + "/api/v3/tours/" + id + "/upload_photo.xml");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("auth_token", getSherlockActivity().getSharedPreferences("token", 0).getString("token", "")));

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// JPEG quality 75 of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75 , bos);
			byte[] data = bos.toByteArray();
			ByteArrayBody bab = new ByteArrayBody(data, "image.jpg");
			try
			{
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("photo", bab);
				// The token from the token preferences is sent as a form part.
				reqEntity.addPart("auth_token", new StringBody(getSherlockActivity().getSharedPreferences("token", 0).getString("token", "")));
				// The comment is sent as UTF-8 plain text.
				reqEntity.addPart("text", new StringBody(comment, ContentType.create("text/plain", "UTF-8")));
				// Coordinates are added only when the GPS module has a last known location.
				Location lastLoc = DravirexEngineGPSModule.getInstance(getSherlockActivity()).getLastKnownLocation();
				if (lastLoc != null)
				{
					reqEntity.addPart("GPSLatitude", new StringBody("" + lastLoc.getLatitude()));
					reqEntity.addPart("GPSLongitude", new StringBody("" + lastLoc.getLongitude()));
				}

				httppost.setEntity(reqEntity);

				HttpResponse response = androidHttpClient.execute(httppost);
				printResponse(response);
			}
			catch (ClientProtocolException e)
			{
				uploadFailed = true;
				e.printStackTrace();
			}
			catch (IOException e)
			{
				uploadFailed = true;
				e.printStackTrace();
			}

		}

		/**
		 * Reads the whole response body as UTF-8 text in chunks of 1024 characters and logs it;
		 * the stream is closed and the text logged even when reading throws.
		 */
		protected void printResponse(HttpResponse response) throws IllegalStateException, IOException
		{
			HttpEntity he = response.getEntity();

			InputStream is = he.getContent();

			if (is != null)
			{
				Writer writer = new StringWriter();

				char[] buffer = new char[1024];
				try
				{
					Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					int n;
					while ((n = reader.read(buffer)) != -1)
					{
						writer.write(buffer, 0, n);
					}
				}
				finally
				{
					is.close();
					String message = writer.toString();
					Log.v("top21", "" + message);
				}
			}

		}
	}

}
