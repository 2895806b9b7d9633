/*
 * Abstract fragment that shows one HTML asset in a WebView on a white layout. Subclasses supply
 * the asset file name, the asset folder used as base for relative references, and an analytics
 * name. onCreateView must build the WebView before onActivityCreated reads the asset and loads it.
 * onResume reports a view each time the fragment resumes.
 */
package com.dravirex.engine.utils;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public abstract class DravirexEngineContentWebView  extends SherlockFragment {
	
	private WebView webView;
	
	public abstract String getWebViewFileName();
	
	public abstract String getTrackingName();
	
	public abstract String getWebViewBaseFolderName();
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){ 	
    	LinearLayout linearLayout = new LinearLayout(getSherlockActivity());
    	linearLayout.setBackgroundColor(Color.WHITE);
	    webView = new WebView(getSherlockActivity());
	    linearLayout.addView(webView);
	    return linearLayout;
    }
    
    @Override
	public void onResume() {
    	DravirexEngineGoogleAnalyticsManager.getInstance().trackView(getTrackingName());
		super.onResume();
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

    	// If reading the asset throws, the stack trace is printed and this empty string is loaded,
    	// so the page shows blank instead of the fragment failing.
    	String data = "";
		try {
			data = getWebViewFile(getWebViewFileName());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    // The base URL points into the assets folder, so relative image or stylesheet paths in the
	    // HTML resolve inside getWebViewBaseFolderName.
	    webView.loadDataWithBaseURL("file:///android_asset/" + getWebViewBaseFolderName() + "/", data, "text/html", "UTF-8", null);
    }

    /**
     * Reads the asset as UTF-8 line by line and closes the stream in finally even if reading
     * throws. readLine strips line breaks and nothing is re-added, so lines "a" and "b" come back
     * as "ab".
     */
    private String getWebViewFile(String file) throws IOException, UnsupportedEncodingException {
    	InputStream htmlStream = this.getSherlockActivity().getAssets().open(file);
    	try {
    		BufferedReader reader = new BufferedReader(new InputStreamReader(htmlStream, "UTF-8"));
    		StringBuffer result = new StringBuffer();
    		String html = "";
    		while ((html = reader.readLine()) != null) {
    			result.append(html);
    		}
    		return result.toString();
    	} finally {
    		htmlStream.close();
    	}
    }
}
