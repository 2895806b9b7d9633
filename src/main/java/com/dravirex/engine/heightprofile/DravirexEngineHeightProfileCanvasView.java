/*
 * Draws an elevation profile chart in a custom view: gray axis grid lines and labels, a touch
 * marker showing the height under the finger, and a marker for the device's current position along
 * the route. onDraw paints these layers in order, and setPosX and onLocationChanged store new
 * state and call invalidate to trigger a redraw. All layout values are pixel sizes converted from
 * dp, and setDim keeps the derived totals consistent with width and height. If location display is
 * enabled but no matching route point is found, a dialog is shown and the hosting fragment is told
 * through locationFailed.
 */
package com.dravirex.engine.heightprofile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.heightprofile.objects.DravirexEngineLocateMePoint;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.util.ArrayList;

/**
 * The view holds the caller's point list and legend arrays by reference. heightsPerPixel holds one
 * point per dp column of the plot, and each legend row is a pair of a dp offset string and a
 * label.
 */
public class DravirexEngineHeightProfileCanvasView extends View {

    private Context context;
    private ArrayList<DravirexEngineLocateMePoint> heightsPerPixel;
    private String[][] xAxisLegend;
    private String[][] yAxisLegend;
    /**
     * posX starts at 0, which is below leftOffset, so no touch stroke is drawn until setPosX moves
     * it into the plot.
     */
    private int posX;
    private Location location;
    private AlertDialog dialog = null;
    private boolean dialogShown = false;
    private SherlockFragment fragment;

    public DravirexEngineHeightProfileCanvasView(Context context, SherlockFragment fragment, ArrayList<DravirexEngineLocateMePoint> heightsPerPixel, String[][] xAxisLegend,
            String[][] yAxisLegend) {
        super(context);
        this.context = context;
        this.fragment = fragment;
        this.heightsPerPixel = heightsPerPixel;
        this.xAxisLegend = xAxisLegend;
        this.yAxisLegend = yAxisLegend;
    }

    /**
     * These initializers run after super(context), so getContext() inside dpc already has a value.
     */
    private int width = dpc(500);
    private int height = dpc(100);

    private int leftOffset = dpc(100);
    private int bottomOffset = dpc(25);
    private int topOffset = dpc(15);
    private int xLineHeight = height - dpc(10);

    private int labelTextSize = dpc(13);
    /**
     * These sums are worked out from the starting values; setDim recomputes them.
     * With the defaults, totalHeight is 25 + 100 + 15 = 140 dp in pixels.
     */
    private int totalHeight = bottomOffset + height + topOffset;
    private int rightoffset = dpc(50);
    private int totalWidth = leftOffset + width + rightoffset;

    private int dpc(int dp) {
        return (int) DravirexEngineCoreUtils.dpToPixelConverter(getContext(), dp);
    }

    private int pxc(int px) {
        return (int) DravirexEngineCoreUtils.pixelToDpConverter(getContext(), px);
    }

    /**
     * Integer.valueOf throws NumberFormatException on a non-numeric legend offset, and onDraw's
     * catch absorbs it.
     */
    private int dpc(String dp_s) {
        return dpc(Integer.valueOf(dp_s));
    }

    /**
     * Any exception from the layers is logged, so a failing layer skips the layers after it but
     * super.onDraw still runs.
     */
    protected void onDraw(Canvas canvas) {
        try {
            drawLocation(canvas);
            // The stroke is drawn only when posX lies in the half-open plot range [leftOffset,
            // leftOffset + width), which keeps the list index in drawTouchStroke non-negative.
            if (posX < (leftOffset + width) && posX >= leftOffset) {
                drawTouchStroke(canvas);
            }
            drawxAxisLegend(canvas);
            drawyAxisLegend(canvas);
        }
        catch (Exception e) {
            Log.v("top21", "Error drawing Elevation Profile");
            e.printStackTrace();
        }
        super.onDraw(canvas);
    }

    private void drawxAxisLegend(Canvas canvas) {

        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        int textPadding = dpc(20); // 20dp space between the axis and the numbers

        // Paint text specific
        paint.setTypeface(DravirexEngineTypefaces.get(context, DravirexEngineCommon.SANS_OT));
        paint.setTextSize(labelTextSize);

        for (int i = 0; i < xAxisLegend.length; i++) {
            // Each tick is vertical, running from the baseline up by xLineHeight. For the entry
            // {"250", label}, it sits at leftOffset + dpc(250).
            canvas.drawLine(leftOffset + dpc(xAxisLegend[i][0]), totalHeight - bottomOffset, leftOffset + dpc(xAxisLegend[i][0]), totalHeight - bottomOffset - xLineHeight, paint);

            canvas.drawText(xAxisLegend[i][1], leftOffset + dpc(xAxisLegend[i][0]), totalHeight - bottomOffset + textPadding, paint);
        }

        // The distance unit is placed at the right end of the baseline, level with the tick
        // labels.
        canvas.drawText(context.getString(R.string.tour_distance_unit), leftOffset + width, totalHeight - bottomOffset + textPadding, paint);
    }

    private void drawyAxisLegend(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);

        paint.setTypeface(DravirexEngineTypefaces.get(context, DravirexEngineCommon.SANS_OT));

        paint.setTextSize(labelTextSize);

        int textPadding = dpc(5);
        int horizontalTextPadding = dpc(35);

        for (int i = 0; i < yAxisLegend.length; i++) {
            // Each y entry gives a full-width horizontal grid line raised dpc(offset) above the
            // baseline, with its label 35 dp left of the plot.
            canvas.drawLine(leftOffset, totalHeight - bottomOffset - dpc(yAxisLegend[i][0]), leftOffset + width, totalHeight - bottomOffset - dpc(yAxisLegend[i][0]), paint);
            canvas.drawText(yAxisLegend[i][1], leftOffset - horizontalTextPadding, totalHeight - bottomOffset - dpc(yAxisLegend[i][0]), paint);
        }

        // Draw the height unit label
        canvas.drawText(context.getString(R.string.tour_height_unit), leftOffset - horizontalTextPadding, totalHeight - bottomOffset - height - textPadding, paint);

        // Draw the bottom baseline
        paint.setStrokeWidth(dpc(2));
        canvas.drawLine(leftOffset, totalHeight - bottomOffset, leftOffset + width, totalHeight - bottomOffset, paint);
    }

    public void drawTouchStroke(Canvas canvas) {

        Paint paint = new Paint();
        paint.setColor(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR);
        paint.setStrokeWidth(dpc(3));
        paint.setTypeface(DravirexEngineTypefaces.get(context, DravirexEngineCommon.SANS_OT));
        paint.setTextSize(labelTextSize);

        canvas.drawLine(posX, 0, posX, topOffset + height, paint);
        // The pixel offset into the plot is converted back to dp to index heightsPerPixel. At
        // density 2, posX = leftOffset + 100 px reads index 50.
        String heightString = heightsPerPixel.get((pxc(posX - leftOffset))).getHhm() + " " + context.getString(R.string.tour_height_unit);

        int height_textPadding = dpc(10);
        int width_textPadding = dpc(60);
        int top_heightPadding = dpc(15);

        // Left of x = width, the label goes 10 dp to the right of the stroke. Otherwise it is
        // shifted 60 dp to the left.
        if (posX < width) {
            canvas.drawText(heightString, posX + height_textPadding, top_heightPadding, paint);
        }
        else {
            canvas.drawText(heightString, posX - width_textPadding, top_heightPadding, paint);
        }
    }

    public void setPosX(int posX) {
        this.posX = posX;
        invalidate();
    }

    public void onLocationChanged(Location loc) {
        // A null location is kept, so the next draw shows the dialog while showMyLocation is set.
        if (loc == null) {
            location = null;
        }
        else {
            location = loc;
        }

        Log.v("top21", "onLocationChanged Canvas: " + location);

        invalidate();

    }

    public void drawLocation(Canvas canvas) {
        // drawLocation runs on every onDraw, so the dialog can be shown again on each redraw that
        // reaches these branches.
        if (DravirexEngineHeightProfileFragment.showMyLocation && location == null) {
            // If there is no location yet show Dialog
            showDialog();
        }
        else {

            // This Method checks if the current position is on the drawn route
            // of the elevation profile
            // It iterates over all points to find one that is not further than
            // 10000m away from the current location, and shows the dialog
            // if no such point is found up to the last position on the
            // elevation profile.
            if (DravirexEngineHeightProfileFragment.showMyLocation) {
                float max_distance = 10000;
                for (int i = 0; i < heightsPerPixel.size(); i++) {
                    DravirexEngineLocateMePoint lmp = heightsPerPixel.get(i);

                    // Get a Location from the current position on the elevation
                    // profile
                    Location point = new Location("");
                    // The E6 coordinates are integer microdegrees, so dividing by 1e6 gives
                    // degrees. For example, 52500000 becomes 52.5.
                    point.setLatitude((double) lmp.getGeoPoint().getLatitudeE6() / 1e6);
                    point.setLongitude((double) lmp.getGeoPoint().getLongitudeE6() / 1e6);

                    // distanceTo returns metres, so max_distance is a 10 km radius.
                    if (location.distanceTo(point) < max_distance) {

                        // If the current location is close enough to this
                        // DravirexLocateMePoint, sum up the distances between the
                        // last ten recorded locations and the ten preceding
                        // points and check that the total stays within the limit
                        float mDistance = 0;
                        for (int j = 1; j < 11; j++) {
                            try {
                                Location mPoint = new Location("");
                                mPoint.setLatitude((double) heightsPerPixel.get(i - j).getGeoPoint().getLatitudeE6() / 1e6);
                                mPoint.setLongitude((double) heightsPerPixel.get(i - j).getGeoPoint().getLongitudeE6() / 1e6);
                                ArrayList<Location> tempLoc = DravirexEngineGPSModule.getInstance(context).getTenLastLocations();
                                // A negative index i - j, or fewer than ten stored locations,
                                // throws, and the empty catch drops that term. Points near the
                                // start of the route therefore sum fewer than ten distances.
                                mDistance += tempLoc.get(j - 1).distanceTo(mPoint);

                            }
                            catch (Exception e) {
                            }
                        }

                        if (mDistance <= max_distance) {

                            // Draw the line indicating the current location on the
                            // Elevation
                            // Profile
                            Paint paint = new Paint();
                            paint.setColor(Color.parseColor("#889999FF"));
                            paint.setStrokeWidth(dpc(6));

                            dialogShown = false;
                            // The marker's x is the matched point's index taken as dp, matching
                            // the one-point-per-dp-column layout used by drawTouchStroke.
                            canvas.drawLine(leftOffset + dpc(i), 0, leftOffset + dpc(i), topOffset + height, paint);
                            break;
                        }

                    }

                    // This is reached on the last index only if no earlier point broke out of the
                    // loop, so an empty list never shows the dialog.
                    if (i == heightsPerPixel.size() - 1) {
                        showDialog();
                    }
                }
            }

        }
    }

    /**
     * The OK button only dismisses the dialog. Casting fragment requires the host to be a
     * DravirexEngineHeightProfileFragment, otherwise a ClassCastException is thrown.
     */
    private void showDialog() {
        dialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.HEIGHT_PROFILE_TOO_FAR_AWAY));

        builder.setNegativeButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        dialog = builder.create();
        dialog.show();

        ((DravirexEngineHeightProfileFragment) fragment).locationFailed();

    }

    public void setDim(int width, int height) {
        // Passing unchanged dimensions does nothing. Otherwise all three derived sizes are
        // recomputed before layout and redraw, so with height 200 px, totalHeight becomes
        // bottomOffset + 200 + topOffset.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            xLineHeight = height - dpc(10);
            totalHeight = bottomOffset + height + topOffset;
            totalWidth = leftOffset + width + rightoffset;
            requestLayout();
            invalidate();
        }
    }
}
