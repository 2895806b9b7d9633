/*
 * Resource proxy that osmdroid overlays can take in place of the default one, so any library image
 * drawn through it shows the app's transparent location drawable instead.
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
 * Returns the transparent location image for every requested resource.
 *
 */
public class DravirexEngineCompassAndLocationProxy extends DefaultResourceProxyImpl {

        /**
         * Used by both getters to reach the app resources.
         */
        private final Context mContext;

        public DravirexEngineCompassAndLocationProxy(final Context pContext) {
                super(pContext);
                mContext = pContext;
        }

        @Override
        public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
                // pResId is ignored, and each call decodes a fresh Bitmap with nothing cached.
                return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.location_transparent);
        }

        @Override
        public Drawable getDrawable(final ResourceProxy.bitmap pResId) {
                // Also ignores pResId and loads the same drawable every time.
                return mContext.getResources().getDrawable(R.drawable.location_transparent);
        }
}
