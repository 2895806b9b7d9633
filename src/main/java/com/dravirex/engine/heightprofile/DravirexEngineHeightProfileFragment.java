/*
 * Shows a tour's height profile in a fragment that only does its work in landscape. On the first
 * landscape resume a background task loads the tour's title, length and altitudes, the profile
 * points and axis legends (local data first, then the server if the network is up) and a profile
 * bitmap. On success it builds the layout around a canvas view. The results stay in fields, and
 * the fetched flag lets later resumes rebuild the layout without loading again. A locate-me
 * toggle, kept in the static showMyLocation flag, registers this fragment with the GPS module and
 * passes each fix to the canvas view; resume and pause unregister it. After a long press, touch x
 * positions are passed to the canvas view.
 */
package com.dravirex.engine.heightprofile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.heightprofile.objects.DravirexEngineLocateMePoint;
import com.dravirex.engine.heightprofile.provider.DravirexEngineHeightProfilJSONProvider;
import com.dravirex.engine.heightprofile.provider.DravirexEngineHeightProfileBitmapProvider;
import com.dravirex.engine.map.provider.DravirexEngineTourProvider;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.util.ArrayList;

/**
 * HeightProfile Fragment - displays height profile
 */
public class DravirexEngineHeightProfileFragment extends SherlockFragment implements LocationListener {

    /**
     * Copied from detail_id in onCreate; the background task reads this field, not its argument,
     * as the key for every provider call.
     */
    private int tourID;

    /**
     * Static, so every instance shares it. Each landscape resume and locationFailed reset it to
     * false, and onLocationChanged forwards fixes only while it is true.
     */
    public static boolean showMyLocation = false;

    /**
     * Filled by the background task from the JSON provider. The canvas view receives these only
     * when it is first constructed.
     */
    private ArrayList<DravirexEngineLocateMePoint> heightsPerPixel;
    private String[][] xAxisLegend;
    private String[][] yAxisLegend;
    /**
     * Come from the hosting activity on first creation or from the saved bundle after recreation.
     */
    private int detail_id;
    private int detail_type;
    /**
     * Created lazily in switchToNormalLayout and then reused, so it must be detached from its old
     * parent before being added again.
     */
    private DravirexEngineHeightProfileCanvasView canvasView = null;

    /**
     * These four strings are written on the background thread in doInBackground. They are read on
     * the UI thread in switchToNormalLayout, which runs only after the task has finished.
     */
    private String title = "";
    private String length = "";
    private String altitude = "";
    private String maxAltitude = "";
    /**
     * Set true only when the task returns the success code, so onResume rebuilds from the cached
     * fields instead of fetching again.
     */
    private Boolean fetched = false;
    /**
     * Stays null until a fetch starts; the try in onPause absorbs the failure of cancelling a null
     * task.
     */
    getJSON gs = null;
    /**
     * May stay null, in which case switchToNormalLayout leaves the image view with only its white
     * background.
     */
    private Bitmap heightProfile = null;

    //set Layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containers, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.heightprofile, containers, false);

    }

    //get parent activity, save data needed for creation, no layout changes here!
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // On first creation the id and type come from the hosting activity, which must be a
            // DravirexEngineDetailFragmentManager. After recreation they come from the saved
            // bundle.
            DravirexEngineDetailFragmentManager parent = (DravirexEngineDetailFragmentManager) getSherlockActivity();
            detail_id = parent.getID();
            detail_type = parent.getDetailType();
        } else {
            detail_id = savedInstanceState.getInt("id");
            detail_type = savedInstanceState.getInt("type");
        }
        // An id of 0 means onResume starts no task, so the layout is never built.
        tourID = detail_id;
    }

    //save data needed to recreate the tab
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Concatenating with "" turns the title into a String; a null title becomes the text
        // "null". onCreate reads back only id and type.
        outState.putString("title", getSherlockActivity().getSupportActionBar().getTitle() + "");
        outState.putInt("type", detail_type);
        outState.putInt("id", detail_id);
        super.onSaveInstanceState(outState);
    }

    //load data and display layout
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        // Requested before the check, so a portrait screen is asked to rotate and the loading work
        // is left to a resume that finds landscape.
        getSherlockActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        if (getSherlockActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//we are port, switch to landscape
            Log.v("top21", "heightprofilefragment: we're port. switch to landscape");
            getSherlockActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            super.onResume();
        } else {//we need to do stuff
            DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/height_profile_android");

            // A later landscape resume after a successful fetch only rebuilds the views from the
            // cached fields.
            if (fetched) {
                switchToNormalLayout(heightsPerPixel, xAxisLegend, yAxisLegend, heightProfile);
            } else {
                if (detail_id != 0) {
                    gs = new getJSON();
                    // From API 11 on, plain execute runs tasks one at a time. The thread pool
                    // executor stops this task from queuing behind other AsyncTasks.
                    if (Build.VERSION.SDK_INT >= 11) {
                        gs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tourID);
                    } else {
                        gs.execute(tourID);
                    }
                }
            }

            // Each landscape resume switches locate-me off and drops the GPS listener, so tracking
            // comes back only when the user taps toggleLocation.
            showMyLocation = false;//locate me is off after resume
            ((ImageView) (getView().findViewById(R.id.hp_locateme))).setImageResource(R.drawable.locate_me_android_inaktiv);

            DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(getSherlockActivity());
            gps.removeListener(this);

            //redraw the canvas
            if (canvasView != null) {
                // Redraw so the canvas drops any position marker left from before the resume.
                canvasView.invalidate();
            }

            super.onResume();
        }
    }


    //cancel loading and stop location updates
    @Override
    public void onPause() {
        // cancel(true) may interrupt the worker thread. onCancelled then dismisses the progress
        // dialog, because onPostExecute is not called for a cancelled task.
        try {
            gs.cancel(true);
        } catch (Exception e) {
        }
        DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(getSherlockActivity());
        gps.removeListener(this);

        super.onPause();
    }

    //create layout, called after a fetch has been done
    private void switchToNormalLayout(ArrayList<DravirexEngineLocateMePoint> heightPerPixel, String[][] xAxisLegend, String[][] yAxisLegend, Bitmap heightprofileImg) {
        // The profile container is only made visible here, after data exists.
        getView().findViewById(R.id.linLayHeightProf).setVisibility(View.VISIBLE);

        TextView hp_title = (TextView) getView().findViewById(R.id.hp_title);
        hp_title.setText(title);
        hp_title.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT_BOLD));

        TextView hp_length = (TextView) getView().findViewById(R.id.hp_length);
        // With length "12.5" this shows the distance title, a colon, two spaces, 12.5, two spaces
        // and the distance unit; the next two labels follow the same pattern with the height unit.
        hp_length.setText(getString(R.string.DISTANCE_TITLE) + ":  " + length + "  " + getString(R.string.tour_distance_unit));
        hp_length.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));

        TextView hp_alti = (TextView) getView().findViewById(R.id.hp_alti);
        hp_alti.setText(getString(R.string.ALTITUDE_TITLE_CAP) + ":  " + altitude + "  " + getString(R.string.tour_height_unit));
        hp_alti.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));
        
        TextView hp_maxalti = (TextView) getView().findViewById(R.id.hp_maxalti);
        hp_maxalti.setText(getString(R.string.ELEVATION_MAX_TITLE) + ":  " + maxAltitude + "  " + getString(R.string.tour_height_unit));
        hp_maxalti.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));

        ImageView profileView = (ImageView) getView().findViewById(R.id.heightprofileimage);
        profileView.setBackgroundColor(getResources().getColor(android.R.color.white));

        if (heightprofileImg != null) {
            profileView.setImageBitmap(heightprofileImg);
        }


        // On a rebuild the reused canvasView still has its old parent, and addView would throw for
        // a child that already has one. On the first call canvasView is null and the exception is
        // swallowed.
        try {
            ((ViewGroup) canvasView.getParent()).removeView(canvasView);
        } catch (Exception e) {
        }
        // The legend and point arguments are only used here, so later calls with a canvas already
        // present ignore them.
        if (canvasView == null) {
            canvasView = new DravirexEngineHeightProfileCanvasView(getSherlockActivity(), DravirexEngineHeightProfileFragment.this, heightPerPixel, xAxisLegend, yAxisLegend);
        }

        LinearLayout ln = (LinearLayout) getView().findViewById(R.id.hp_layout);
        ln.addView(canvasView);

        // A long press puts the profile into drag mode by adding touch listeners to this layout
        // and its scroll view. Returning false leaves the press unconsumed.
        ln.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Log.d("top21", "long klick");
                ((LinearLayout) v).setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Log.d("top21", "linear Layout touched");
                        // x is in the layout's own coordinates. Returning false lets the touch
                        // keep travelling to other handlers.
                        float x = event.getX();
                        Log.d("top21", "linearlayout x: " + x);
                        canvasView.setPosX((int) x);
                        return false;
                    }
                });

                // Casting the grandparent assumes this layout sits two levels inside a
                // HorizontalScrollView; any other nesting throws ClassCastException.
                final HorizontalScrollView sv = (HorizontalScrollView) v.getParent().getParent();
                sv.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Event x is relative to the visible scroll view, so adding the scroll
                        // offset gives content coordinates: a touch at 100 with a scroll of 250
                        // marks x 350 on the canvas.
                        float x = event.getX() + sv.getScrollX();
                        canvasView.setPosX((int) x);

                        // Returning true below consumes every event, so the view does not scroll
                        // while dragging. Removing the listener on ACTION_UP ends drag mode and
                        // restores normal scrolling.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Log.d("top21", "touch up");
                            ((HorizontalScrollView) v).setOnTouchListener(null);
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // Move events recompute the same content x and pass it again.
                            x = event.getX() + sv.getScrollX();
                            canvasView.setPosX((int) x);
                            Log.d("top21", "bild coords  " + x);
                        }
                        return true;
                    }
                });
                return false;
            }
        });
        ((HorizontalScrollView) getView().findViewById(R.id.scrollview)).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This default listener passes every event on and removes itself at the first
                // ACTION_UP. After that the scroll view has no touch listener until a long press
                // installs one.
                Log.d("top21", "scollview touch event");
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("top21", "touch up event");
                    ((HorizontalScrollView) v).setOnTouchListener(null);
                }
                return false;
            }
        });

        //assign handler for locate me button
        ((ImageView) getView().findViewById(R.id.hp_locateme)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLocation(v);
            }
        });

    }

    /**
     * Turning off clears the flag, icon and GPS listener and redraws to remove the marker. Turning
     * on needs GPS enabled; otherwise a dialog offers the system settings and the flag stays
     * false.
     */
    public void toggleLocation(View v) {
        Log.v("top21", "Toggle Location View HeightProfile");
        if (showMyLocation) { // locate me ist aktiv, muss ausgeschalten werden
            showMyLocation = false;
            ((ImageView) v).setImageResource(R.drawable.locate_me_android_inaktiv);
            DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(getSherlockActivity());
            gps.removeListener(DravirexEngineHeightProfileFragment.this);
            canvasView.invalidate();//clear pos indicator
        } else {//wenn nicht eingescahltet ist, also jetzt einschalten will
            if (!showMyLocation) {//wir sind noch nicht getrackable
                DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(getSherlockActivity());
                if (gps.isGPSEnabled()) {//GPS ist an
                    showMyLocation = true;
                    ((ImageView) v).setImageResource(R.drawable.locate_me_android_aktiv);
                    // Feeding the last known fix straight away shows a marker before the first
                    // update arrives through onLocationChanged.
                    this.canvasView.onLocationChanged(gps.getLastKnownLocation());
                    gps.addListener(getSherlockActivity(), this);
                    canvasView.invalidate();
                } else { //GPS ist noch nicht an, muss diesen aktivieren
                    AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                    builder.setMessage(R.string.no_gps_enabled)
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(getString(R.string.gpssettings), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the system location settings. When the user comes
                                    // back, onResume turns locate-me off again, so another tap is
                                    // needed.
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.v("top21", "HeightProfile: Location changed");
        if (showMyLocation) {
            try {
                this.canvasView.onLocationChanged(location);
                this.canvasView.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //location failed to be determined
    public void locationFailed() {
        // Resets the toggle to off, matching the off branch of toggleLocation, but without
        // redrawing the canvas.
        Log.v("top21", "DravirexHeightProfile: locationFailed");
        showMyLocation = false;
        ((ImageView) (getView().findViewById(R.id.hp_locateme))).setImageResource(R.drawable.locate_me_android_inaktiv);
        DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(getSherlockActivity());
        gps.removeListener(DravirexEngineHeightProfileFragment.this);
    }

    /**
     * Provider changes are ignored; GPS state is checked only through isGPSEnabled when locate-me
     * is switched on.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    /**
     * Returns a status string that onPostExecute handles: "" for success, "no_profile_available",
     * "profile_loading_error", or "ignore", which only dismisses the dialog.
     */
    private class getJSON extends AsyncTask<Integer, String, String> {

        private ProgressDialog pdialog;
        private DravirexEngineHeightProfilJSONProvider jp;

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by the user; only onPostExecute or onCancelled closes
            // it.
            pdialog = new ProgressDialog(getSherlockActivity());
            pdialog.setTitle(getString(R.string.pleaseWait));
            pdialog.setMessage(getString(R.string.generatingHP));
            pdialog.setCancelable(false);
            pdialog.show();
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // All four metadata fields are filled before the subcategory check, so they are
                // set even when the task returns "ignore".
                DravirexEngineTourProvider tour = new DravirexEngineTourProvider(getSherlockActivity());
                title = tour.getTitle(tourID);
                length = tour.getTrackLength(tourID);
                altitude = tour.getAltitude(tourID);
                maxAltitude = tour.getMaxAltitude(tourID);

                //suche path Daten mit gegebener Tourid im offline
                if ((tour.getSubcategory(tourID) != 7) && (tour.getSubcategory(tourID) != 8))
                {

                    // Tours whose subcategory is 7 or 8 skip all loading and return "ignore".
                    // Other tours use a false flag for the local lookup.
                    jp = new DravirexEngineHeightProfilJSONProvider(tourID, false);//offline gesucht
                    String testString = jp.getJsonString();
                    // A non-null JSON string means local profile data exists, so the server is not
                    // contacted.
                    if (testString != null) { //wenn beim parsen etwas heraus gekommen ist, wurde daten gesucht

                        // The getters return null on a parse failure, which ends the task with a
                        // loading error before the bitmap step.
                        try {
                            heightsPerPixel = jp.getHeightPerPixel();
                            xAxisLegend = jp.getdistanceKm();
                            yAxisLegend = jp.getHeightMeter();
                        } catch (Exception e) {
                        }


                    } else { //konnte es nicht finden, checke internet zugriff ob dann online suche

                        // With no local data and no network there is nothing to try, which is
                        // reported differently from a failed load.
                        if (!DravirexEngineCoreUtils.checkNetworkState(getSherlockActivity())) { //kein internet und nicht offline gefunden
                            return "no_profile_available";
                        } else {


                            // The true flag makes the provider look the profile up on the server.
                            jp = new DravirexEngineHeightProfilJSONProvider(tourID, true);//auf server suchen
                            String testString2 = jp.getJsonString();
                            if (testString2 != null) {//hat was gefunden, also existert da daten auf server


                                try {
                                    heightsPerPixel = jp.getHeightPerPixel();
                                    xAxisLegend = jp.getdistanceKm();
                                    yAxisLegend = jp.getHeightMeter();
                                } catch (Exception e) {
                                }


                            } else //nichts auf dem Server gefunden
                            {
                                return "profile_loading_error";
                            }
                        }

                    }

                    // Catches the cases where a getter returned null or threw; the empty catch
                    // blocks above leave the fields unset.
                    if (heightsPerPixel == null || xAxisLegend == null || yAxisLegend == null)
                        return "profile_loading_error";
                    //create the bitmaps for display
                    DravirexEngineHeightProfileBitmapProvider hpb = new DravirexEngineHeightProfileBitmapProvider(tourID);
                    // The bitmap is also taken from local storage first and downloaded only with a
                    // network. No network gives "no_profile_available"; a failed download gives
                    // "profile_loading_error".
                    Bitmap testObject = hpb.getOfflineBitmap();
                    if (testObject != null) {
                        heightProfile = testObject;
                    } else {
                        if (DravirexEngineCoreUtils.checkNetworkState(getSherlockActivity())) {
                            testObject = hpb.getOnlineBitmap();
                            if (testObject != null) {
                                heightProfile = testObject;
                                if (heightProfile == null) {
                                    return "profile_loading_error";
                                }
                            } else {
                                return "profile_loading_error";
                            }
                        } else {
                            return "no_profile_available";
                        }
                    }

                } else {
                    return "ignore";
                }

            } catch (Exception e) {
                // Any exception in the provider calls becomes a loading error instead of crashing
                // the worker thread.
                e.printStackTrace();
                return "profile_loading_error";
            }


            // An empty string is the success code onPostExecute checks for.
            return "";
        }

        //close the progress dialog, onPostExecute is not called after cancel
        @Override
        protected void onCancelled() {
            // The dismiss is wrapped because the dialog may already be gone or detached.
            try {
                pdialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String msg) {
            try {
                pdialog.dismiss();
                // Sets fetched before building the layout, so a failure inside
                // switchToNormalLayout still blocks a refetch on the next resume.
                if (msg.contentEquals("")) {
                    fetched = true;
                    switchToNormalLayout(heightsPerPixel, xAxisLegend, yAxisLegend, heightProfile);
                } else if (msg.contentEquals("no_profile_available")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                    builder.setMessage(R.string.noProfile);
                    // Tab index 1 is the one this button labels as the map; the negative button
                    // selects index 0 for details.
                    builder.setPositiveButton(getSherlockActivity().getString(R.string.map),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //switch to map tab
                                    getSherlockActivity().getSupportActionBar().selectTab(getSherlockActivity().getSupportActionBar().getTabAt(1));
                                }
                            });
                    builder.setNegativeButton(getSherlockActivity().getString(R.string.details), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //switch to details tab
                            getSherlockActivity().getSupportActionBar().selectTab(getSherlockActivity().getSupportActionBar().getTabAt(0));
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else if (msg.contentEquals("profile_loading_error")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                    // Same two tab choices as above, but with the loading-error message.
                    builder.setMessage(R.string.json_error_height_profile);
                    builder.setPositiveButton(getSherlockActivity().getString(R.string.map),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //switch to map tab
                                    getSherlockActivity().getSupportActionBar().selectTab(getSherlockActivity().getSupportActionBar().getTabAt(1));
                                }
                            });
                    builder.setNegativeButton(getSherlockActivity().getString(R.string.details), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //switch to details tab
                            getSherlockActivity().getSupportActionBar().selectTab(getSherlockActivity().getSupportActionBar().getTabAt(0));
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            } catch (Exception e) {
                // Errors such as a detached fragment or null activity while showing results are
                // printed instead of thrown.
                e.printStackTrace();
            }
            super.onPostExecute(msg);
        }
    }

}
