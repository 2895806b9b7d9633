/*
 * Resource proxy that osmdroid overlays can take in place of the default one, so every library
 * image drawn through it becomes the app's default_marker drawable.
 */
package com.dravirex.engine.map.ovlerays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import de.torderen.tourguide.R;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

/**
 * Returns the default marker image for every requested resource.
 *
 */
public class DravirexEngineMarkerProxy extends DefaultResourceProxyImpl {

        /**
         * Used by both getters to reach the app resources.
         */
        private final Context mContext;

        public DravirexEngineMarkerProxy(final Context pContext) {
                super(pContext);
                mContext = pContext;
        }

        @Override
        public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
                // pResId is ignored, and a new Bitmap is decoded on each call.
                return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_marker);
        }

        @Override
        public Drawable getDrawable(final ResourceProxy.bitmap pResId) {
                // Same drawable for any id, looked up on each call.
                return mContext.getResources().getDrawable(R.drawable.default_marker);
        }
}
