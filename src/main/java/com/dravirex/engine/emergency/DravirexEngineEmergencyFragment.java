/*
 * Shows a bundled emergency HTML page in a WebView, with the COORDS placeholder replaced by the
 * last known position in DMS form or by a "position unknown" text. When there is no fresh GPS fix,
 * onResume either asks the user to turn on GPS or registers locListener; each location update runs
 * onActivityCreated again, so the page is rebuilt with newer coordinates, and onPause removes the
 * listener. Links whose URL contains "call118" or "call112" open a confirmation dialog that starts
 * a phone call to that number.
 */
package com.dravirex.engine.emergency;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class DravirexEngineEmergencyFragment extends SherlockFragment {
	private WebView emergencyWebView;

	
	/**
	 * Once the GPS module reports an updated current location, the listener unregisters itself;
	 * until then every update reloads the page. Calling onActivityCreated(null) reuses the
	 * page-building code, and the WebView check skips this until onCreateView has created the
	 * view.
	 */
	LocationListener locListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// if a current GPS positions was found, remove the listener

			DravirexEngineGPSModule gps =
                    DravirexEngineGPSModule.getInstance(getSherlockActivity());

			if (gps.currentGPSLocationUpdated()) {
				gps.removeListener(locListener);
			}

            if(emergencyWebView!= null) {
                onActivityCreated(null);
            }
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {


        LinearLayout linearLayout = new LinearLayout(getSherlockActivity());
        linearLayout.setBackgroundColor(Color.WHITE);

		emergencyWebView = new WebView(getSherlockActivity());
		
		linearLayout.addView(emergencyWebView);
		return linearLayout;
    }
	
	@Override
	public void onPause() {
		super.onPause();
		
		DravirexEngineGPSModule gps =
                DravirexEngineGPSModule.getInstance(getSherlockActivity());

		// Pairs with the registration in onResume, so no updates reach this fragment while it is
		// paused.
		gps.removeListener(locListener);
	}
	
	@Override
	public void onResume() {
		Log.v("top21", "onResume Emergency");
        DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/emergency_android");

        DravirexEngineGPSModule gps =
                DravirexEngineGPSModule.getInstance(getSherlockActivity());

		// check if a current GPS Location is available
		// otherwise start listening for change events
		// via location update
		if (!gps.currentGPSLocationUpdated()) {
			if (!gps.isGPSEnabled()) {
				// we need GPS but it is not currently enabled,
				// ask the user what to do
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				// The dialog cannot be cancelled; "okay" only dismisses it and the other button
				// opens the system location settings. No listener is registered on this path, so
				// the page keeps its first coordinates until the fragment resumes again.
				builder.setMessage(R.string.no_gps_enabled_emergency)
						.setCancelable(false)
						.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int id) {
			    				dialog.dismiss();
			    			}
			    		})
						.setPositiveButton(getString(R.string.gpssettings),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										startActivity(new Intent(
												android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// GPS is available so lets listen for new location updates
				gps.addListener(getSherlockActivity(), locListener);
			}
		}
     super.onResume();
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Every link tap is intercepted by returning true, so the WebView never navigates; the
        // tapped URL only decides which number the call intent gets.
        emergencyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);

                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

                builder.setMessage(getSherlockActivity().getString(R.string.dialDialog));
                // Links that match neither pattern still show the dialog, without a title and with
                // an intent that carries no number.
                if(url.contains("call118")) {
                    try {
                        builder.setTitle(getSherlockActivity().getString(R.string.dial) +
                                " 118");

                        callIntent.setData(Uri.parse("tel:118"));
                    }
                    catch(ActivityNotFoundException anfe){
                        Log.v("EmergencyActivity", "Calling failed!");

                    }
                } else if (url.contains("call112")) {
                    try {
                        builder.setTitle(getSherlockActivity().getString(R.string.dial) +
                                " 112");

                        callIntent.setData(Uri.parse("tel:112"));
                    }
                    catch(ActivityNotFoundException anfe){
                        Log.v("EmergencyActivity", "Calling failed!");

                    }
                }
                builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // ACTION_CALL starts the call once confirmed; a missing handler is
                            // caught and only logged.
                            getSherlockActivity().startActivity(callIntent);
                        } catch (ActivityNotFoundException anfe) {
                            Log.v("EmergencyActivity", "Calling failed!");
                        }

                    }
                });
                builder.setNegativeButton(R.string.ABBRECHEN, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                builder.create().show();

                return true;
            }
        });


        String impressum = "";

        try {
            // The asset name embeds the value returned by getSupportedLanguages; if reading fails,
            // the page is built from the empty string.
            impressum = getImpressumFile("emergency/emergency-" + DravirexEngineCoreUtils.getSupportedLanguages() + ".html");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        DravirexEngineGPSModule gps =
                DravirexEngineGPSModule.getInstance(getSherlockActivity());

		// The \b anchors match COORDS only as a whole word, so every standalone occurrence is
		// replaced while a token such as COORDSX is left as it is.
		if(gps.getLastKnownLocation() != null) {
		    impressum = impressum.replaceAll("\\bCOORDS\\b",  DravirexEngineCoreUtils.locationToDMS(gps.getLastKnownLocation(), getSherlockActivity()));
		} else {
			impressum = impressum.replaceAll("\\bCOORDS\\b",  getString(R.string.emergency_positionunknown));
		}
        // The asset base URL lets relative references in the HTML, such as images or styles,
        // resolve inside assets/emergency.
        emergencyWebView.loadDataWithBaseURL("file:///android_asset/emergency/", impressum, "text/html", "UTF-8", null);
	}
	
	
	/**
	 * Reads the given html file from the assets folder
	 * @return the file content with line breaks removed
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	private String getImpressumFile(String file) throws IOException,
	UnsupportedEncodingException {
		InputStream htmlStream = getSherlockActivity().getAssets().open(file);
		try {

		BufferedReader is = new BufferedReader(new InputStreamReader(
				htmlStream, "UTF-8"));

		StringBuffer result = new StringBuffer();
		String html = "";

		// readLine strips line breaks and the lines are joined with no separator, so "a" and "b"
		// on two lines become "ab"; the finally block closes the asset stream even when reading
		// throws.
		while ((html = is.readLine()) != null) {
			result = result.append(html);
		}

		is.close();

		String regionTemplate = result.toString();

		return regionTemplate;
		} finally {
			htmlStream.close();
		}
	}

}
