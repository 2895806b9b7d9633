/*
 * Draws the user's location with the app's own bitmaps in place of the library's marker, and
 * passes each location fix on to an optional extra listener. When drawOrientationArrow is set, an
 * arrow rotated by getOrientation() is drawn centred on the fix, with the rotation rebuilt only
 * every third draw. The testing2 bitmap is then drawn unrotated on top. Otherwise only the
 * testing2 bitmap is drawn.
 */
package com.dravirex.engine.map.ovlerays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;

import de.torderen.tourguide.R;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;

public class DravirexEngineMyLocationOverlay extends MyLocationOverlay {
  
	  // TEST solution for turning "compass"
		public boolean drawOrientationArrow = false;
		/**
		 * Counts draws since the last rotation; rebuilds happen on draws 1, 4, 7 and so on.
		 */
		private int orientationDrawCounter = 0;
		private Bitmap arrowBitmap;
		/**
		 * Cached rotated arrow, reused between rebuilds.
		 */
		private Bitmap rotatedBmp;
		private Context mContext;
		private LocationListener l2 = null;

	  public DravirexEngineMyLocationOverlay(Context ctx, MapView mapView,
	            ResourceProxy pResourceProxy) {
				super(ctx, mapView, pResourceProxy);
				this.mContext = ctx;
				

		}

		@Override
		public void onLocationChanged(Location location) {
				super.onLocationChanged(location);
				if(l2 != null){
					// Runs after the superclass has handled the fix; any exception from l2 is
					// swallowed.
					try{l2.onLocationChanged(location);}catch(Exception e){}
				}
		}
		
		/**
		 * Passing null stops forwarding.
		 */
		public void setLocationListener(LocationListener l){
			l2 = l;
		}

	  	@Override
	    protected void drawMyLocation(final Canvas canvas, final MapView mapView,
	    		final Location lastFix) {
				
	  		// normal
			final GeoPoint myLocation = new GeoPoint(lastFix);
			// Every bitmap below is centred on this screen point.
			final Point screenPts = mapView.getProjection().toPixels(myLocation, null);
				
			if(this.drawOrientationArrow){
					
					if(arrowBitmap == null){
						// Decoded once on first use, then kept.
						arrowBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
					}
					
					// Recompute the rotated arrow only every third draw
					if(rotatedBmp == null || orientationDrawCounter == 3){
						Matrix matrix = new Matrix();
						matrix.postRotate(getOrientation());
						if(arrowBitmap.getWidth() > 0 && arrowBitmap.getHeight() > 0){
							try{
								// Rotation enlarges the bounds, e.g. a square turned 45 degrees,
								// so centring below uses rotatedBmp's own size.
								rotatedBmp = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(),
										arrowBitmap.getHeight(), matrix, true);
							} catch(IllegalArgumentException ile){
								ile.printStackTrace();
							}
						}
						// Reset to 0 and then raised to 1 below, so the next two draws reuse the
						// bitmap.
						orientationDrawCounter = 0;
					}
					orientationDrawCounter = orientationDrawCounter + 1;
					
					canvas.drawBitmap(rotatedBmp, screenPts.x - rotatedBmp.getWidth() / 2 ,
							screenPts.y - rotatedBmp.getHeight() / 2, null );
					
					
					// Decoded anew on every draw, unlike the arrow.
					Bitmap compass = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.testing2);
					
		//			NO ROTATION DONE
					Matrix matrix1 = new Matrix();
					matrix1.postRotate(0f);
					// With zero rotation r keeps compass's size, which is why the offsets use
					// compass's width and height.
					Bitmap r = Bitmap.createBitmap(compass, 0, 0, compass.getWidth(), compass.getHeight(), matrix1, true);
					canvas.drawBitmap(r, screenPts.x - compass.getWidth() / 2,
		        		screenPts.y - compass.getHeight() / 2, null);
					
					
					} else {					
						// compass simple
						
						Bitmap compass = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.testing2);
						
						Matrix matrix1 = new Matrix();
						matrix1.postRotate(0f);
						Bitmap r = Bitmap.createBitmap(compass, 0, 0, compass.getWidth(), compass.getHeight(), matrix1, true);
						
						canvas.drawBitmap(r, screenPts.x - compass.getWidth() / 2,
			        		screenPts.y - compass.getHeight() / 2, null);
						
						
				}
			
			
	    }
	}
