package com.dravirex.engine.map.ovlerays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Itemized overlay that keeps one focused item by index. A tap first reports every item under it
 * as a group, and the single-item tap runs only if that group call does not consume the event.
 */
public class DravirexEngineItemOverlayFocus<Item extends OverlayItem> extends ItemizedIconOverlay<Item>{

	// Default background color for focused markers
	protected static final int DEFAULTMARKER_BACKGROUNDCOLOR = Color.rgb(101, 185, 74);

	/** Paint settings. */
	protected static final int DESCRIPTION_MAXWIDTH = 200;
	public static final int DESCRIPTION_BOX_PADDING = 7;
	public static final int DESCRIPTION_BOX_CORNERWIDTH = 3;
	public static final int DESCRIPTION_LINE_HEIGHT = 12;
	public static final int DESCRIPTION_TITLE_EXTRA_LINE_HEIGHT = 2;

	private final Point mFocusedScreenCoords = new Point();
	private final Point mTouchScreenPoint = new Point();
	private final Point mItemPoint = new Point();

	protected final List<Item> mItemList;
	protected Drawable mMarkerFocusedBase;
	protected final int mMarkerFocusedBackgroundColor;

	protected DravirexEngineItemOverlayFocus.OnItemGestureListener<Item> mOnItemGestureListener;

	protected final Paint mMarkerBackgroundPaint;
	protected final Paint mDescriptionPaint;
	protected final Paint mTitlePaint;
	
	protected boolean mFocusItemsOnTap;
	
	/**
	 * Integer.MIN_VALUE means no focus. Otherwise it must be a valid index into the list, because
	 * getFocusedItem and draw index it directly.
	 */
	protected int mFocusedItemIndex;

	public DravirexEngineItemOverlayFocus(Context ctx, final List<Item> aList,
			final DravirexEngineItemOverlayFocus.OnItemGestureListener<Item> aOnItemTapListener) {
		this(ctx, aList, aOnItemTapListener, new DefaultResourceProxyImpl(ctx));
	}
	
	public DravirexEngineItemOverlayFocus(Context ctx, final List<Item> aList,
			final DravirexEngineItemOverlayFocus.OnItemGestureListener<Item> aOnItemTapListener, final ResourceProxy pResourceProxy) {
		// A null focused marker and the Integer.MIN_VALUE color are sentinels that select the
		// defaults in the main constructor.
		this(ctx, aList, pResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default), null, Integer.MIN_VALUE,
				aOnItemTapListener, pResourceProxy);
	}
	
	public DravirexEngineItemOverlayFocus(Context ctx, final List<Item> aList, final Drawable pDefaultMarker,
			final Drawable pMarkerFocused, final int pFocusedBackgroundColor,
			final DravirexEngineItemOverlayFocus.OnItemGestureListener<Item> aOnItemTapListener, final ResourceProxy pResourceProxy) {
		super(aList, pDefaultMarker, aOnItemTapListener, pResourceProxy);

		mOnItemGestureListener = aOnItemTapListener;
		mItemList = aList;

		// The bottom-centre hotspot anchors the default focused marker at its point like a pin.
		if(pMarkerFocused == null){
			mMarkerFocusedBase = boundToHotspot(
				mResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default_focused_base),
				OverlayItem.HotspotPlace.BOTTOM_CENTER);
		} else {
			mMarkerFocusedBase = pMarkerFocused;
		}
		// Integer.MIN_VALUE means "not given", so that exact ARGB value cannot be chosen as a
		// color.
		mMarkerFocusedBackgroundColor = pFocusedBackgroundColor == Integer.MIN_VALUE
				? DEFAULTMARKER_BACKGROUNDCOLOR : pFocusedBackgroundColor;

		mMarkerBackgroundPaint = new Paint();
		mDescriptionPaint = new Paint();
		mDescriptionPaint.setAntiAlias(true);
		mTitlePaint = new Paint();
		mTitlePaint.setFakeBoldText(true);
		mTitlePaint.setAntiAlias(true);
		mFocusedItemIndex = Integer.MIN_VALUE;
    
    mDescriptionPaint.setColor(Color.WHITE);
    mTitlePaint.setColor(Color.WHITE);
	}

	/**
	 * When the group handler returns true, the base single-item handling and onSingleTapUpHelper
	 * are skipped. Without a listener it returns false and the base class handles the tap.
	 */
	@Override
   public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
    // MULTI ITEM TAP HERE:
		if(activateSelectedItems(event, mapView, new DravirexEngineItemOverlayFocus.ActiveItem() {
			@Override
			public boolean run(ArrayList<Object> items) {
			
				if(mOnItemGestureListener == null){
					return false;
				} else {
					return onMultipleTapUpHelper(items, mapView);
				}
			}
		}))
			return true;
		else 
			return super.onSingleTapConfirmed(event, mapView);
	}

	/**
	 * @return the currently focused item, or null if no item is focused.
	 */
	public Item getFocusedItem() {
		if (mFocusedItemIndex == Integer.MIN_VALUE) {
			return null;
		} else {
			return mItemList.get(mFocusedItemIndex);
		}
	}

	/**
	 * Sets the focus to the item at the given index. Note that this sets a variable only, visually
	 * moving the focus is subject to the draw cycle.
	 */
	public void setFocusedItem(final int pIndex) {
		mFocusedItemIndex = pIndex;
	}
	
	public void unSetFocusedItem() {
		mFocusedItemIndex = Integer.MIN_VALUE;
	}

	/**
	 * Sets the focus to the item that is passed. This is a convenience method for
	 * {@link #setFocusedItem(int)}. Note that this sets a variable only, visually moving the focus
	 * is subject to the draw cycle.
	 *
	 * @throws IllegalArgumentException
	 *             if the given item is not contained in the backing items list.
	 */
	public void setFocusedItem(final Item pItem) {
		// Matching uses indexOf, so the first item equal by equals() gets focus.
		final int indexFound = super.mItemList.indexOf(pItem);
		if (indexFound < 0) {
			throw new IllegalArgumentException();
		}
		setFocusedItem(indexFound);
	}

	public void setFocusItemsOnTap(final boolean doit) {
		mFocusItemsOnTap = doit;
	}
	
	@Override
	protected boolean onSingleTapUpHelper(final int index, final Item item, final MapView mapView) {
		// Focus moves on tap only when enabled. postInvalidate schedules a redraw so the change
		// shows.
		if (mFocusItemsOnTap) {
			mFocusedItemIndex = index;
			mapView.postInvalidate();
		}
		// Requires a non-null listener. This path has no null check.
		return mOnItemGestureListener.onItemSingleTapUp(index, item);
	}
	
	protected boolean onMultipleTapUpHelper(final ArrayList<Object> items, final MapView mapView) {
		return mOnItemGestureListener.onItemsSingleTapUp(items);
	}
	
	// ===========================================================
	// Methods from SuperClass
	// ===========================================================
	
	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		// Base markers are drawn first so the focused marker sits on top. The shadow pass draws no
		// focus.
		super.draw(c, osmv, shadow);
		if (shadow) {
			return;
		}

		if (mFocusedItemIndex != Integer.MIN_VALUE) {
			final Item focusedItem = super.mItemList.get(mFocusedItemIndex);
			osmv.getProjection().toPixels(focusedItem.getPoint(), mFocusedScreenCoords);

			// 4 = focused state
			final Drawable markerFocusedBase = focusedItem.getMarker(4);
			// Falls back to the overlay-wide focused marker when the item has none for the focused
			// state.
			final Drawable markerToBeDrawn = markerFocusedBase != null ? markerFocusedBase : mMarkerFocusedBase;

			// Draw the marker
			Overlay.drawAt(c, markerToBeDrawn, mFocusedScreenCoords.x, mFocusedScreenCoords.y, false, osmv.getMapOrientation());
		}
	}

	  // HELPERS
	  
	  private boolean activateSelectedItems(final MotionEvent event, final MapView mapView,
		      final DravirexEngineItemOverlayFocus.ActiveItem task) {
		  boolean touched = false;
		  
		    final Projection pj = mapView.getProjection();
		    final int eventX = (int) event.getX();
		    final int eventY = (int) event.getY();
		    Item item;
		    ArrayList<Object> markers = new ArrayList<Object>();
		    // Items for which getItem returns null are skipped.
		    for (int i = 0; i < mItemList.size(); ++i) {
		      item = getItem(i);
		      if (item != null) {

		        // The hit test is relative to the item's screen point and uses the default marker
		        // when the item has no state-0 marker.
		        final Drawable marker = item.getMarker(0) == null ? mDefaultMarker : item.getMarker(0);

		        // Get the screen position of the item
		        pj.toPixels(item.getPoint(), mItemPoint);
		        // Collect every item whose marker is hit by the event
		        if(hitTest(item , marker, eventX - mItemPoint.x, eventY - mItemPoint.y)){
		        	markers.add(mItemList.get(i));
		        }
		      }
		    }
		    
		    // The task runs even when nothing was hit, so the listener can receive an empty list.
		    return touched = task.run(markers);
		  }

	/**
	 * Callback for the items under one tap. Return true to consume the tap.
	 */
	public static interface ActiveItem {
		public boolean run(ArrayList<Object> markers);
	}

	/**
	 * Interface which defines the on tap methods for the underlying overlay items.
	 */
	public static interface OnItemGestureListener<T> extends ItemizedIconOverlay.OnItemGestureListener<T> {
		
		  /**
		   * Method called when a set of Items has been tapped.
		   *
		   * @param index
		   *            a list of the items tapped.
		   * @return true if you've handled the event.
		   */
		boolean onItemsSingleTapUp(ArrayList<Object> index);
		
		/**
		 * Method called when an Item has been tapped.
		 *
		 * @param index
		 *            the index of the item tapped.
		 * @param item
		 *            the Item that was tapped.
		 * @return true if you've handled the event.
		 */
		boolean onItemSingleTapUp(final int index, final T item);

		/**
		 * Method called when an Item has been long-pressed.
		 *
		 * @param index
		 *            the index of the item tapped.
		 * @param item
		 *            the Item that was tapped.
		 * @return true if you've handled the event.
		 */
		boolean onItemLongPress(final int index, final T item);
		
	}
}
