/*
 * Lets the user pick either a whole category or one of its subcategories, for tours when a
 * "categoryID" extra is present and for POIs when a "poiID" extra is present, narrowed to the
 * whole-Tyrol flag, a region, a subregion or the area around the last known location. onCreate
 * first reads the intent extras into the selection fields, then getCategoriesFromDatabase fills
 * one shared list in a fixed order: a header, the category row (section 0), a second header, then
 * the subcategory rows (section 1). The inner adapter renders that same list, drawing header cells
 * and item cells differently and reusing recycled cells by looking up children through fixed view
 * ids. Tapping an item returns the chosen id to the caller and finishes; tapping the info icon
 * opens the detail screen instead.
 */
package com.dravirex.engine.subcategoryactivity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.util.ArrayList;

/**
 * The Class DravirexEngineSubCategoryActivity.
 */
public class DravirexEngineSubCategoryActivity extends SherlockActivity {

    /**
     * The objects.
     */
    private ArrayList<DravirexEngineSubCategory> objects = new ArrayList<DravirexEngineSubCategory>();

    /**
     * The subcategory listview.
     */
    private ListView subCategoryListView;

    /**
     * The subcategory listadapter.
     */
    private SubCategoryListAdapter subCategoryListAdapter;


    /**
     * Whether the whole Tyrol is selected.
     */
    private boolean selectedWholeTyrol;


    /**
     * The around me.
     */
    private boolean aroundMe;

    /**
     * The selected region id.
     */
    private String selectedRegionID;

    /**
     * Subregion id read as is from the intent extras; it is only consulted when the whole-Tyrol
     * flag is false and the region id is empty, and it then becomes the fourth bound query
     * parameter.
     */
    private String selectedSubRegionID;

    /**
     * The selected category id.
     */
    private String selectedCategoryID;

    /**
     * The selected poi id.
     */
    private String selectedPOIID;


    /* (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Holds true when the home item is handled here, otherwise whatever the superclass
        // reports.
        boolean result;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home; finishing without
            // setResult leaves the caller with the default cancelled result.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enables the up arrow that onOptionsItemSelected handles by finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The action bar title comes from the "categoryName" extra, whichever mode the screen is
        // in.
        String regionName = getIntent().getStringExtra("categoryName");
        getSupportActionBar().setTitle(regionName);

        // Must run before the list is loaded, because getCategoriesFromDatabase and the click
        // listener below both read the selection fields it sets, and it turns missing category and
        // POI ids into empty strings so their trim calls work.
        checkGlobalDravirexAppValues();
        // Inflated without a parent and only made the content view at the end of onCreate, after
        // the list has been filled and the adapter attached.
        LinearLayout linearLayout = (LinearLayout) View.inflate(this, R.layout.subcategory_layout, null);

        subCategoryListView = (ListView) linearLayout.findViewById(R.id.subcategoryList);

        subCategoryListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view,
                                            final int position, long id) {

                        // Section header rows are ignored, so only category and subcategory rows
                        // produce a result.
                        if (objects.get(position).isSectionHeader() == false) {
                            Intent returnIntent = new Intent();

                            // The mode is chosen by which id is non-empty, and a category id wins
                            // when both are set. A section 0 row is the category itself and is
                            // returned as "categoryID" (or "poiID"); a section 1 row is returned
                            // as "subCategoryID" (or "subPoiID"), so the caller can tell "all of
                            // this category" from a single subcategory.
                            if (selectedCategoryID.trim().length() != 0) {
                                if (objects.get(position).getSection() == 0) {
                                    returnIntent.putExtra("categoryID", objects.get(position).getId());
                                } else {
                                    returnIntent.putExtra("subCategoryID", objects.get(position).getId());
                                }
                            } else if (selectedPOIID.trim().length() != 0) {
                                if (objects.get(position).getSection() == 0) {
                                    returnIntent.putExtra("poiID", objects.get(position).getId());
                                } else {
                                    returnIntent.putExtra("subPoiID", objects.get(position).getId());
                                }
                            }

                            // Every result carries this marker next to the chosen id, in both
                            // modes.
                            returnIntent.putExtra("click", "selectSubCategory");
                            // RESULT_OK together with the id extra is handed back to whichever
                            // activity receives this activity's result, and finish closes the
                            // picker straight away.
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }

                    }

                });

        // Any failure while querying is only printed, so the adapter is still attached to whatever
        // rows were added before the exception, possibly none.
        try {

            getCategoriesFromDatabase();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter keeps a reference to the same objects list, so the rows added by
        // getCategoriesFromDatabase are what it shows; android.R.layout.simple_list_item_1 is
        // passed to the superclass, but getView builds every cell itself.
        subCategoryListAdapter = new SubCategoryListAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, objects);
        subCategoryListView.setAdapter(subCategoryListAdapter);
        // Setting the content view last means the list is already populated when the screen first
        // lays out.
        setContentView(linearLayout);

    }

    /*
   * Get the actual content for the listview
   */

    /**
     * Gets the categories from database.
     *
     * @throws Exception the exception
     */
    private void getCategoriesFromDatabase() throws Exception {

        // sqlString stays empty unless one of the four area branches matches, and
        // toBindRegionSubRegionID is set only by the region and subregion branches.
        String sqlString = "";
        String toBindRegionSubRegionID = "";

        // Tour mode: the category id picks the tour tables, and the same steps are repeated
        // further down for POIs.
        if (selectedCategoryID.trim().length() != 0) {

            // The first header always sits at index 0 of the list, ahead of any database row.
            DravirexEngineSubCategory tourHeader = new DravirexEngineSubCategory(getString(R.string.select_all_activities), true);
            objects.add(tourHeader);

            // Yields the selected category only if at least one tour in one of its subcategories
            // is published in the current language; DISTINCT collapses the many tours that would
            // otherwise repeat the row, so at most one row per category id comes back.
            String categoryTitleSQL = "SELECT DISTINCT SC.ID,SCL.TITLE,SC.ICON_TEXT FROM DRAVIREX_TOURS ST " +
                    "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID " +
                    "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS " +
                    "ON ST.TOUR_SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
                    "JOIN DRAVIREX_CATEGORY SC ON SC.ID=SCS.CATEGORY_ID " +
                    "JOIN DRAVIREX_CATEGORY_TRANSLATION SCL ON SC.ID=SCL.ID " +
                    "WHERE SCL.LANG =? AND " +
                    "SPS.LANG =? AND SPS.ITEM_TYPE = 'Tour' AND SPS.PUBLISHED = 1 " +
                    "AND SC.ID = ? " +
                    "ORDER BY SCL.TITLE";

            Log.v("EngineSubCategoryActivity", "header for tours " + categoryTitleSQL);

            DravirexEngineSubCategory category;

            // The same language value is bound twice, once for the translation table and once for
            // the publish state table.
            String lang = DravirexEngineCoreUtils.getSupportedLanguages();

            // Bind order follows the placeholders: translation language, publish language, then
            // the category id.
            Cursor categoryTitleStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(categoryTitleSQL, new String[]{lang, lang, selectedCategoryID});

            while (categoryTitleStmt.moveToNext()) {
                category = new DravirexEngineSubCategory(false);
                category.setId(categoryTitleStmt.getString(0));
                category.setTile(categoryTitleStmt.getString(1));
                category.setIconText(categoryTitleStmt.getString(2));

                // Section 0 marks the category row; the click listener returns it as "categoryID"
                // and the adapter hides its info icon.
                category.setSection(0);

                objects.add(category);
            }

            categoryTitleStmt.close();

            // The second header always follows the category row, or directly follows the first
            // header when the title query returned nothing.
            DravirexEngineSubCategory subCategoryHeader = new DravirexEngineSubCategory(getString(R.string.select_single_activity), true);
            objects.add(subCategoryHeader);

            // Branches are tried in this order and the first match wins: whole Tyrol, then region,
            // then subregion, then around me. The whole-Tyrol query has no area filter, so it
            // needs only the three shared parameters.
            if (selectedWholeTyrol == true) {
                sqlString = "SELECT DISTINCT SSC.ID, SSCT.TITLE,SSC.ICON_TEXT FROM DRAVIREX_TOURS ST " +
                        "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID " +
                        "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON ST.TOUR_SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY SSC ON SSC.ID= SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_CATEGORY SC ON SC.ID= SCS.CATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SSCT ON SCS.SUBCATEGORY_ID=SSCT.ID " +
                        "WHERE SCS.CATEGORY_ID =? AND  SSCT.LANG =? AND " +
                        "SPS.LANG =? AND SPS.ITEM_TYPE = 'Tour' AND SPS.PUBLISHED = 1 " +
                        "ORDER BY SSCT.TITLE";

            } else if (selectedRegionID.trim().length() != 0) {
                // Tours reach a region through their subregion. A tour whose subregion has no
                // entry in DRAVIREX_REGION_SUBREGION is left out.
                sqlString = "SELECT DISTINCT SSC.ID, SSCT.TITLE, SSC.ICON_TEXT FROM DRAVIREX_TOURS ST " +
                        "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID " +
                        "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON ST.TOUR_SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY SSC ON SSC.ID= SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_CATEGORY SC ON SC.ID= SCS.CATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SSCT ON SCS.SUBCATEGORY_ID=SSCT.ID " +
                        "JOIN DRAVIREX_REGION_SUBREGION SRS " +
                        "ON SRS.SUBREGION_ID = ST.SUBREGION_ID " +
                        "WHERE SCS.CATEGORY_ID =? AND SSCT.LANG =? AND " +
                        "SPS.LANG =? AND SPS.ITEM_TYPE = 'Tour' AND SPS.PUBLISHED = 1 " +
                        "AND SRS.REGION_ID =? ORDER BY SSCT.TITLE";

                // Remembered so it can be inserted after the three shared parameters, matching the
                // final REGION_ID placeholder.
                toBindRegionSubRegionID = selectedRegionID;

            } else if (selectedSubRegionID.trim().length() != 0) {
                // Filters on the tour's own SUBREGION_ID, but because it still joins
                // DRAVIREX_REGION_SUBREGION, a tour whose subregion has no entry there is left out
                // here as well.
                sqlString = "SELECT DISTINCT SSC.ID, SSCT.TITLE, SSC.ICON_TEXT FROM DRAVIREX_TOURS ST " +
                        "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID " +
                        "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON ST.TOUR_SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY SSC ON SSC.ID= SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_CATEGORY SC ON SC.ID= SCS.CATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SSCT ON SCS.SUBCATEGORY_ID=SSCT.ID " +
                        "JOIN DRAVIREX_REGION_SUBREGION SRS " +
                        "ON SRS.SUBREGION_ID = ST.SUBREGION_ID " +
                        "WHERE SCS.CATEGORY_ID =? AND SSCT.LANG =? AND " +
                        "SPS.LANG =? AND SPS.ITEM_TYPE = 'Tour' AND SPS.PUBLISHED = 1 " +
                        "AND ST.SUBREGION_ID  =?   ORDER BY SSCT.TITLE";

                // Bound to the last placeholder, ST.SUBREGION_ID, in the same way as the region id
                // above.
                toBindRegionSubRegionID = selectedSubRegionID;

            } else if (aroundMe == true) {
                // Starts from the tour R-tree table and keeps tours whose stored box overlaps a
                // search box: minY and minX must not exceed one bound, and maxY and maxX must not
                // fall below the other. The four box values are appended to the parameters further
                // down.
                sqlString = "SELECT DISTINCT SSC.ID, SSCT.TITLE, SSC.ICON_TEXT FROM DRAVIREX_RTREE_TOURS SRTREE " +
                        "JOIN DRAVIREX_TOURS ST ON SRTREE.ID = ST.ID " +
                        "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID " +
                        "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON ST.TOUR_SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY SSC ON SSC.ID= SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_CATEGORY SC ON SC.ID= SCS.CATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SSCT ON SCS.SUBCATEGORY_ID=SSCT.ID " +
                        "WHERE SCS.CATEGORY_ID =? AND  SSCT.LANG =? AND " +
                        "SPS.LANG =? AND SPS.ITEM_TYPE = 'Tour' AND SPS.PUBLISHED = 1 AND " +
                        "SRTREE.minY <= ? AND SRTREE.maxY >= ? AND SRTREE.minX <= ? AND SRTREE.maxX >= ? ORDER BY SSCT.TITLE";
            }

            Log.v("EngineSubCategoryActivity", "subcategorySQLString for tours '" + sqlString + "'");

            // Placeholder order for tours is category id first, then the two languages, matching
            // the WHERE clauses of all four subcategory queries above.
            ArrayList<Object> params = new ArrayList<Object>();
            params.add(0, selectedCategoryID);
            params.add(1, lang);
            params.add(2, lang);

            // Computes the around-me box from the last known location; when no location is
            // available, no box values are added.
            if (aroundMe == true) {
                Location loc = null;
                loc = DravirexEngineGPSModule
                        .getInstance(this).getLastKnownLocation();
                if (loc != null) {

                    double dlat1 = loc
                            .getLatitude();
                    double dlon1 = loc
                            .getLongitude();
                    Log.v("EngineSubCategoryActivity", "lat " + loc
                            .getLatitude() + " long " + loc.getLongitude());

                    // The radius comes from the app's around-me setting and is used as the side
                    // length of the search square.
                    double around_me_radius = DravirexEngineCommon.getAroundMeRadius(this);
                    // Compass courses: 315 degrees points north-west and 135 degrees south-east,
                    // the directions of the two opposite corners of the square.
                    double topleftcrs = 315;
                    double bottomrightcrs = 135;
                    // Half the diagonal of a square whose side is the radius, that is radius·√2/2.
                    // For a radius of 10 this gives sqrt(100 + 100) / 2 ≈ 7.07, so each corner
                    // lies 7.07 from the location, and the square reaches 5 to each side.
                    double squaredist = Math.sqrt(Math.pow(
                            around_me_radius, 2)
                            + Math.pow(around_me_radius,
                            2)) / 2.0;
                    // Each call returns a two-element array: the first element is later bound
                    // against the R-tree Y columns, the second against the X columns.
                    double[] topleft = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(
                            dlat1, dlon1, topleftcrs,
                            squaredist);
                    double[] bottomright = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(
                            dlat1, dlon1, bottomrightcrs,
                            squaredist);

                    // Fills placeholders 3 to 6 in the order minY <=, maxY >=, minX <=, maxX >=,
                    // using the north-west corner's first value, the south-east corner's first
                    // value, the south-east corner's second value and the north-west corner's
                    // second value.
                    params.add(3, topleft[0]);
                    params.add(4, bottomright[0]);
                    params.add(5, bottomright[1]);
                    params.add(6, topleft[1]);
                }
            }

            // The region or subregion id is inserted at index 3 so it follows the category id and
            // the two languages, as in the region and subregion queries.
            if (toBindRegionSubRegionID.trim().length() != 0) {
                params.add(3, toBindRegionSubRegionID);
            }

            // Rows come back distinct and ordered by title, and are appended after the second
            // header in that order.
            Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlString, params.toArray());
            DravirexEngineSubCategory subCategory;
            while (stmt.moveToNext()) {
                subCategory = new DravirexEngineSubCategory(false);
                subCategory.setId(stmt.getString(0));
                subCategory.setTile(stmt.getString(1));
                subCategory.setIconText(stmt.getString(2));
                // Section 1 marks subcategory rows; the click listener returns them as
                // "subCategoryID", and the adapter shows their info icon when it is enabled.
                subCategory.setSection(1);

                objects.add(subCategory);
            }
            // Each cursor is closed before the connection itself is closed further down.
            stmt.close();

        } else if (selectedPOIID.trim().length() != 0) {

            // The first POI header sits at index 0, as in tour mode.
            DravirexEngineSubCategory tourHeader = new DravirexEngineSubCategory(getString(R.string.select_all_pois), true);
            objects.add(tourHeader);

            // Like the tour title query, but reaches the category through DRAVIREX_POI_SUBCATEGORY
            // and counts only links flagged as the POI's primary subcategory.
            String poiTitleSQL = "SELECT DISTINCT SC.ID,SCL.TITLE,SC.ICON_TEXT FROM DRAVIREX_POIS SP " +
                    "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID " +
                    "JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS " +
                    "ON SPOIS.POI_ID = SP.ID " +
                    "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPOIS.SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
                    "JOIN DRAVIREX_CATEGORY SC ON SC.ID=SCS.CATEGORY_ID " +
                    "JOIN DRAVIREX_CATEGORY_TRANSLATION SCL ON SC.ID=SCL.ID " +
                    "WHERE SCL.LANG =? AND " +
                    "SPS.LANG =? AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 " +
                    "AND SPOIS.PRIMARY_SUB_CATEGORY = 1 AND SC.ID = ? " +
                    "ORDER BY SCL.TITLE";

            Log.v("EngineSubCategoryActivity", "header for pois " + poiTitleSQL);


            DravirexEngineSubCategory category;

            String lang = DravirexEngineCoreUtils.getSupportedLanguages();

            // Bind order here is translation language, publish language, then the id taken from
            // the "poiID" extra, which is matched against the category id.
            Cursor poiTitleStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(poiTitleSQL, new String[]{lang, lang, selectedPOIID});

            while (poiTitleStmt.moveToNext()) {
                category = new DravirexEngineSubCategory(false);
                category.setId(poiTitleStmt.getString(0));
                category.setTile(poiTitleStmt.getString(1));
                category.setIconText(poiTitleStmt.getString(2));
                // Section 0 marks the category row, returned as "poiID" when tapped.
                category.setSection(0);

                objects.add(category);
            }

            poiTitleStmt.close();

            // The second POI header follows the category row, or the first header when no category
            // row was found.
            DravirexEngineSubCategory subCategoryHeader = new DravirexEngineSubCategory(getString(R.string.select_single_pois), true);
            objects.add(subCategoryHeader);


            // Same branch order as for tours, but in every POI query the category placeholder
            // comes third, after the two languages.
            if (selectedWholeTyrol == true) {
                sqlString = "SELECT DISTINCT SSC.ID, SSCT.TITLE,SSC.ICON_TEXT FROM DRAVIREX_POIS SP " +
                        "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID " +
                        "JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS " +
                        "ON SPOIS.POI_ID = SP.ID " +
                        "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPOIS.SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY SSC ON SSC.ID= SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_CATEGORY SC ON SC.ID= SCS.CATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SSCT ON SCS.SUBCATEGORY_ID=SSCT.ID " +
                        "WHERE   SSCT.LANG =? AND " +
                        "SPS.LANG =? AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 " +
                        "AND SPOIS.PRIMARY_SUB_CATEGORY = 1 AND SCS.CATEGORY_ID =? ORDER BY SSCT.TITLE";

            } else if (selectedRegionID.trim().length() != 0) {
                // Reaches the region through the POI's subregion, so a POI whose subregion has no
                // entry in DRAVIREX_REGION_SUBREGION is not listed.
                sqlString = "SELECT DISTINCT SSC.ID, SSCT.TITLE, SSC.ICON_TEXT FROM DRAVIREX_POIS SP " +
                        "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID " +
                        "JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS " +
                        "ON SPOIS.POI_ID = SP.ID " +
                        "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPOIS.SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY SSC ON SSC.ID= SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_CATEGORY SC ON SC.ID= SCS.CATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SSCT ON SCS.SUBCATEGORY_ID=SSCT.ID " +
                        "JOIN DRAVIREX_REGION_SUBREGION SRS " +
                        "ON SRS.SUBREGION_ID = SP.SUBREGION_ID " +
                        "WHERE SSCT.LANG =? AND " +
                        "SPS.LANG =? AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 " +
                        "AND SPOIS.PRIMARY_SUB_CATEGORY = 1 AND  SCS.CATEGORY_ID =? " +
                        "AND SRS.REGION_ID =?  ORDER BY SSCT.TITLE";

                toBindRegionSubRegionID = selectedRegionID;
            } else if (selectedSubRegionID.trim().length() != 0) {
                // Filters on the POI's own SUBREGION_ID while still requiring a matching
                // DRAVIREX_REGION_SUBREGION entry.
                sqlString = "SELECT DISTINCT SSC.ID, SSCT.TITLE, SSC.ICON_TEXT FROM DRAVIREX_POIS SP " +
                        "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID " +
                        "JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS " +
                        "ON SPOIS.POI_ID = SP.ID " +
                        "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPOIS.SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY SSC ON SSC.ID= SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_CATEGORY SC ON SC.ID= SCS.CATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SSCT ON SCS.SUBCATEGORY_ID=SSCT.ID " +
                        "JOIN DRAVIREX_REGION_SUBREGION SRS " +
                        "ON SRS.SUBREGION_ID = SP.SUBREGION_ID " +
                        "WHERE SSCT.LANG =? AND " +
                        "SPS.LANG =? AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 " +
                        "AND SPOIS.PRIMARY_SUB_CATEGORY = 1 AND SCS.CATEGORY_ID =? " +
                        "AND SP.SUBREGION_ID =?   ORDER BY SSCT.TITLE";

                toBindRegionSubRegionID = selectedSubRegionID;

            } else if (aroundMe == true) {
                // Same R-tree box overlap test as for tours, on the POI R-tree table and limited
                // to primary subcategory links.
                sqlString = "SELECT DISTINCT SSC.ID, SSCT.TITLE,SSC.ICON_TEXT FROM DRAVIREX_RTREE_POIS SRTREE " +
                        "JOIN DRAVIREX_POIS SP ON SRTREE.ID = SP.ID " +
                        "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID " +
                        "JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS " +
                        "ON SPOIS.POI_ID = SP.ID " +
                        "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPOIS.SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY SSC ON SSC.ID= SCS.SUBCATEGORY_ID " +
                        "JOIN DRAVIREX_CATEGORY SC ON SC.ID= SCS.CATEGORY_ID " +
                        "JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SSCT ON SCS.SUBCATEGORY_ID=SSCT.ID " +
                        "WHERE   SSCT.LANG =? AND " +
                        "SPS.LANG =? AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 " +
                        "AND SPOIS.PRIMARY_SUB_CATEGORY = 1 AND SCS.CATEGORY_ID =? AND " +
                        "SRTREE.minY <= ? AND SRTREE.maxY >= ? AND SRTREE.minX <= ? AND SRTREE.maxX >= ? ORDER BY SSCT.TITLE";
            }

            Log.v("EngineSubCategoryActivity", "subcategorySQLString for pois " + sqlString);

            ArrayList<Object> params = new ArrayList<Object>();
            // Placeholder order for POIs: the two languages, then the category id, matching every
            // POI subcategory query above.
            params.add(0, lang);
            params.add(1, lang);
            params.add(2, selectedPOIID);

            if (aroundMe == true) {
                Location loc = null;
                loc = DravirexEngineGPSModule
                        .getInstance(this).getLastKnownLocation();
                if (loc != null) {

                    double dlat1 = loc
                            .getLatitude();
                    double dlon1 = loc
                            .getLongitude();
                    Log.v("EngineSubCategoryActivity", "lat " + loc
                            .getLatitude() + " long " + loc.getLongitude());

                    // The same square as in tour mode: the corners lie radius·√2/2 from the
                    // location, so for a radius of 10 each corner is about 7.07 away.
                    double around_me_radius = DravirexEngineCommon.getAroundMeRadius(this);
                    double topleftcrs = 315;
                    double bottomrightcrs = 135;
                    double squaredist = Math.sqrt(Math.pow(
                            around_me_radius, 2)
                            + Math.pow(around_me_radius,
                            2)) / 2.0;
                    double[] topleft = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(
                            dlat1, dlon1, topleftcrs,
                            squaredist);
                    double[] bottomright = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(
                            dlat1, dlon1, bottomrightcrs,
                            squaredist);

                    // Logs both corners so the bound box values can be checked against the R-tree
                    // contents.
                    Log.v("EngineSubCategoryActivity", "topleft " + topleft[0] + "  " + topleft[1] + " bottomright " + bottomright[0] + "  " + bottomright[1]);
                    params.add(3, topleft[0]);
                    params.add(4, bottomright[0]);
                    params.add(5, bottomright[1]);
                    params.add(6, topleft[1]);
                }
            }

            if (toBindRegionSubRegionID.trim().length() != 0) {
                // Inserted at index 3, after the two languages and the category id, to match the
                // last region or subregion placeholder.
                params.add(3, toBindRegionSubRegionID);
            }

            Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlString, params.toArray());
            DravirexEngineSubCategory subPOI;
            while (stmt.moveToNext()) {
                // POI subcategory rows are built with true where tour rows use false; the
                // info-icon click later picks the detail type through isPoiEntity.
                subPOI = new DravirexEngineSubCategory(true);
                subPOI.setId(stmt.getString(0));
                subPOI.setTile(stmt.getString(1));
                subPOI.setIconText(stmt.getString(2));
                // Section 1 rows are returned as "subPoiID" when tapped.
                subPOI.setSection(1);

                objects.add(subPOI);
            }
            stmt.close();
        }

        // close the database connection
        DravirexEngineDatabaseConnector.getInstance().closeDB();

        // Index 1 holds the category row when the title query found one; otherwise it holds the
        // second header, and the tracked path then carries that header's text instead.
        String category = objects.get(1).getTile();
        String subtitle = "?category=" + category;
        // The category title is appended as a query string to the tracked screen path.
        DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/where_what/subcategory_android" + subtitle);
    }

    /**
     * Reads the current selection from the intent extras.
     */
    private void checkGlobalDravirexAppValues() {

        // Booleans absent from the extras read as false, and absent strings read as null.
        Bundle info = getIntent().getExtras();
        selectedWholeTyrol = info.getBoolean("selectedWholeTyrol");
        aroundMe = info.getBoolean("aroundMe");
        selectedRegionID = info.getString("selectedRegionID");
        selectedSubRegionID = info.getString("selectedSubRegionID");
        // A missing id becomes an empty string so the trim().length() checks in onCreate and
        // getCategoriesFromDatabase can run; an empty value means that mode is not selected.
        selectedCategoryID = info.getString("categoryID");

        if (selectedCategoryID == null) {
            selectedCategoryID = "";
        }
        // POI mode is used only when this is non-empty and the category id is empty.
        selectedPOIID = info.getString("poiID");

        if (selectedPOIID == null) {
            selectedPOIID = "";

        }

        // Logs the whole selection in one line, wrapping each value in quotes so empty strings can
        // be told apart from missing ones.
        Log.v("EngineSubCategoryActivity",
                "selectedWholeTyrol '" + selectedWholeTyrol + "' aroundMe '"
                        + aroundMe + "' selectedRegionID '"
                        + selectedRegionID + "'  selectedSubRegionID '"
                        + selectedSubRegionID + "' selectedCategoryID '"
                        + selectedCategoryID + "' selectedPOIID '"
                        + selectedPOIID + "'");
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so the caller gets the default cancelled result, as
        // it does for the up arrow.
        finish();
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {

        // Only the simple class name is included, never any of the selection state.
        String returnString = "Activity ["
                + DravirexEngineSubCategoryActivity.class.getSimpleName() + "]";

        return returnString;
    }

    /**
     * The Class SubCategoryListAdapter.
     */
    private class SubCategoryListAdapter extends
            ArrayAdapter<DravirexEngineSubCategory> {

        /**
         * The objects.
         */
        private ArrayList<DravirexEngineSubCategory> objects;

        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getCount()
         */
        @Override
        public int getCount() {
            // Counts the shared list directly, headers included, so every header and item row is
            // one list position.
            return objects.size();
        }

        /**
         * Instantiates a new sub category list adapter.
         *
         * @param context            the context
         * @param textViewResourceId the text view resource id
         * @param objects            the objects
         */
        public SubCategoryListAdapter(Context context, int textViewResourceId,
                                      ArrayList<DravirexEngineSubCategory> objects) {
            // The superclass and this field both refer to the list passed in, which is the
            // activity's own list.
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }


        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Cells are rebuilt or updated in place; children are found by the fixed ids 0 (icon),
            // 1 (caption), 88 (info icon) and 999 (header text).
            LinearLayout cellLinearLayout = null;
            // A new cell gets item padding by default, and header rows then override it with
            // tighter top and bottom padding.
            if (convertView == null) {
                Log.v("EngineSubCategoryActivity", "Create view");
                cellLinearLayout = new LinearLayout(getApplicationContext());
                // The tag records the position the cell was first built for and is not updated
                // when the cell is reused.
                cellLinearLayout.setTag("cell_tag_" + position);

                // This is the padding from the iconView to Label etc.
                cellLinearLayout.setPadding(
                        DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10),
                        DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 7),
                        DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
                        DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 7));
                // Item cells replace this plain background with a state list in createListItem;
                // headers replace it with the header colour.
                cellLinearLayout.setBackgroundColor(Color.WHITE);

                // Header rows and item rows get different child views, built by createHeader and
                // createListItem.
                if (objects.get(position).isSectionHeader() == false) {
                    createListItem(position, cellLinearLayout);
                } else {
                    // Header cells use 5dp instead of 7dp on top and bottom, so they come out
                    // shorter than item rows.
                    cellLinearLayout.setPadding(
                            DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10),
                            DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
                            DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
                            DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5));
                    createHeader(position, cellLinearLayout);
                }
            } else {
                // A recycled cell may have been built for the other row type, so the presence of
                // the expected child decides between updating it and rebuilding it.
                cellLinearLayout = (LinearLayout) convertView;
                if (objects.get(position).isSectionHeader() == false) {
                    TextView cellCaptionTextView = (TextView) cellLinearLayout
                            .findViewById(1);
                    TextView categoryIconTextView = (TextView) cellLinearLayout
                            .findViewById(0);
                    // A missing caption means the recycled cell was a header; createListItem then
                    // clears it and builds the item layout.
                    if (cellCaptionTextView != null) {
                        cellCaptionTextView.setText(objects.get(position).getTile());
                        categoryIconTextView.setText(objects.get(position).getIconText());

                        // Open info-view
                        if (DravirexEngineCommon.categoryInfoActive) {
                            // The info icon only exists when categoryInfoActive was set when the
                            // cell was built, and it is looked up under the same flag.
                            ImageView cellAccessoryView = (ImageView) cellLinearLayout.findViewById(88);
                            // Category rows (section 0) keep the icon's space but hide it;
                            // subcategory rows show it.
                            if (objects.get(position).getSection() == 0) {
                                cellAccessoryView.setVisibility(View.INVISIBLE);
                            } else {
                                cellAccessoryView.setVisibility(View.VISIBLE);
                            }
                            // The listener is replaced so a tap opens the row now at this
                            // position, not the row the cell was first built for.
                            setOnClickOnAccessoryView(position, cellAccessoryView);
                        }
                    } else {
                        createListItem(position, cellLinearLayout);
                    }
                } else {
                    TextView reagionHeaderTextView = (TextView) cellLinearLayout
                            .findViewById(999);
                    // A missing header text view means the recycled cell was an item, so
                    // createHeader rebuilds it.
                    if (reagionHeaderTextView != null) {
                        reagionHeaderTextView.setText(objects.get(position).getTile());
                    } else {
                        createHeader(position, cellLinearLayout);
                    }
                }
            }

            // The same LinearLayout serves as the cell and as the convertView passed back on later
            // calls.
            return cellLinearLayout;
        }

        /**
         * Inflates the content for the list cell.
         *
         * @param position         the position
         * @param cellLinearLayout the cell linear layout
         */
        private void createListItem(int position, LinearLayout cellLinearLayout) {

            // Clears any children left over when a recycled header cell is turned into an item
            // cell.
            cellLinearLayout.removeAllViews();
            // creating state list for cell selection background
            StateListDrawable cellSelectionStateList = new StateListDrawable();
            // State lists use the first entry that matches, so selected or pressed rows get the
            // standard colour and only rows in none of these states fall through to white.
            cellSelectionStateList.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
            cellSelectionStateList.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
            cellSelectionStateList.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, new ColorDrawable(Color.WHITE));

            cellLinearLayout.setBackgroundDrawable(cellSelectionStateList);

            // Wraps the icon so it keeps its fixed size while the cell stretches to full height.
            RelativeLayout categoryIconRelativeLayout = new RelativeLayout(getApplicationContext());
            categoryIconRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.FILL_PARENT));


            TextView categoryIconTextView = new TextView(
                    getApplicationContext());

            categoryIconTextView.setPadding(
                    DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
                    DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
                    DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
                    DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5));

            // Id 0 is how getView finds this icon view again when it reuses the cell.
            categoryIconTextView.setId(0);
            // A fixed 50dp by 50dp box, so every icon has the same width whatever glyph it shows.
            categoryIconTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    (int) DravirexEngineCoreUtils
                            .dpToPixelConverter(getContext(), 50),
                    (int) DravirexEngineCoreUtils
                            .dpToPixelConverter(getContext(), 50)

            ));
            // The icon text is drawn with the POI symbol font, white on the filled_shape
            // background.
            categoryIconTextView.setTypeface(DravirexEngineTypefaces.get(
                    getApplicationContext(),
                    DravirexEngineCommon.POI_SYMBOL_FONT));
            categoryIconTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            categoryIconTextView.setTextColor(Color.WHITE);
            categoryIconTextView.setText(objects.get(position).getIconText());
            categoryIconTextView.setLines(1);
            categoryIconTextView.setGravity(Gravity.CENTER);
            categoryIconTextView.setIncludeFontPadding(false);
            categoryIconTextView
                    .setBackgroundResource(R.drawable.filled_shape);

            categoryIconRelativeLayout.addView(categoryIconTextView);

            cellLinearLayout.addView(categoryIconRelativeLayout);

            // Holds the caption and info icon; its 10 side padding is given in raw pixels, unlike
            // the dp-based padding elsewhere in the cell.
            LinearLayout tmpLayout = new LinearLayout(
                    getApplicationContext());
            tmpLayout
                    .setPadding(
                            10,
                            0,
                            10,
                            0);
            tmpLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT));

            TextView cellCaptionTextView = new TextView(
                    getApplicationContext());
            cellCaptionTextView
                    .setPadding(
                            DravirexEngineCoreUtils.getPixelsFromDP(
                                    DravirexEngineSubCategoryActivity.this
                                            .getApplicationContext(), 10),
                            0,
                            0,
                            0);
            // Id 1 is how getView finds the caption again and tells an item cell from a header
            // cell.
            cellCaptionTextView.setId(1);
            cellCaptionTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.FILL_PARENT));
            cellCaptionTextView
                    .setTypeface(DravirexEngineTypefaces.get(
                            getApplicationContext(),
                            DravirexEngineCommon.SANS_OT_BOLD));

            cellCaptionTextView
                    .setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            cellCaptionTextView.setTextColor(Color.BLACK);
            cellCaptionTextView.setGravity(Gravity.CENTER_VERTICAL);
            cellCaptionTextView.setText(objects.get(position).getTile());
            // Long titles wrap to two lines at most and are cut with an ellipsis at the end.
            cellCaptionTextView.setMaxLines(2);
            cellCaptionTextView.setEllipsize(TextUtils.TruncateAt.END);
            // A RelativeLayout lets the info icon align to the right edge while the caption fills
            // the rest of the width.
            RelativeLayout cellAccessoryViewRelativeLayout = new RelativeLayout(
                    getApplicationContext());
            cellAccessoryViewRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT));

            // Open info-view
            if (DravirexEngineCommon.categoryInfoActive) {
                ImageView cellAccessoryView = new ImageView(
                        getApplicationContext());
                // Id 88 is how getView finds the icon again to update its visibility and click
                // listener.
                cellAccessoryView.setId(88);
                RelativeLayout.LayoutParams accessoryParams = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.FILL_PARENT);
                accessoryParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                cellAccessoryView.setLayoutParams(accessoryParams);
                cellAccessoryView.setImageResource(R.drawable.info_tablecell);
                // INVISIBLE rather than GONE keeps the icon's width reserved, so captions line up
                // on category and subcategory rows.
                if (objects.get(position).getSection() == 0) {
                    cellAccessoryView.setVisibility(View.INVISIBLE);
                } else {
                    cellAccessoryView.setVisibility(View.VISIBLE);
                }
                setOnClickOnAccessoryView(position, cellAccessoryView);
                cellAccessoryViewRelativeLayout.addView(cellAccessoryView);
            }

            // The 30dp right margin keeps the caption text clear of the right-aligned info icon.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            params.rightMargin = DravirexEngineCoreUtils
                    .getPixelsFromDP(
                            DravirexEngineSubCategoryActivity.this
                                    .getApplicationContext(), 30);
            // The caption is added after the icon, so it is drawn on top of the icon where the two
            // overlap.
            cellAccessoryViewRelativeLayout.addView(cellCaptionTextView, params);
            tmpLayout.addView(cellAccessoryViewRelativeLayout);
            cellLinearLayout.addView(tmpLayout);
        }

        /**
         * Inflates the content for the header defined in the listview (Section).
         *
         * @param position         the position
         * @param cellLinearLayout the cell linear layout
         */
        private void createHeader(int position, LinearLayout cellLinearLayout) {

            // Clears any item children when a recycled item cell is turned into a header.
            cellLinearLayout.removeAllViews();
            // The header colour replaces the state list an item cell may have had, so headers show
            // no pressed highlight.
            cellLinearLayout.setBackgroundColor(DravirexEngineCommon.DRAVIREX_HEADER_COLOR);

            TextView reagionHeaderTextView = new TextView(
                    getApplicationContext());

            // Id 999 is how getView recognises a header cell and updates its text in place.
            reagionHeaderTextView.setId(999);
            reagionHeaderTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.FILL_PARENT));
            reagionHeaderTextView
                    .setTypeface(DravirexEngineTypefaces.get(
                            getApplicationContext(),
                            DravirexEngineCommon.SANS_OT_BOLD));

            reagionHeaderTextView
                    .setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            reagionHeaderTextView.setTextColor(Color.WHITE);
            reagionHeaderTextView.setGravity(Gravity.CENTER_VERTICAL);
            reagionHeaderTextView.setText(objects.get(position).getTile());
            reagionHeaderTextView.setLines(1);
            // A one-pixel downward black shadow with a 3 radius keeps the white text readable on
            // the header colour.
            reagionHeaderTextView.setShadowLayer(3f, 0f, 1f, Color.BLACK);
            reagionHeaderTextView.setEllipsize(TextUtils.TruncateAt.END);

            cellLinearLayout.addView(reagionHeaderTextView);

        }

        /**
         * Sets the on click listener on the more info view.
         *
         * @param position           the position
         * @param cellAccessoryView  the cell accessory view
         */
        private void setOnClickOnAccessoryView(final int position,
                                               ImageView cellAccessoryView) {

            // Clears the previous listener first; the new one captures the current position, which
            // matters when the cell is reused for another row.
            cellAccessoryView.setOnClickListener(null);
            cellAccessoryView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the detail screen for the tapped row, passing its id; this does not
                    // set a result or finish the picker.
                    Intent intent = new Intent(
                            DravirexEngineSubCategoryActivity.this,
                            DravirexEngineDetailFragmentManager.class);
                    intent.putExtra("id", (objects.get(position).getId()));
                    Log.v("EngineSubCategoryActivity", " is poi " + objects.get(position).isPoiEntity());
                    // Rows that are not POI entities open as a subcategory detail, and POI rows
                    // open as a POI subcategory detail.
                    if (objects.get(position).isPoiEntity() == false) {
                        intent.putExtra("detail_type",
                                DravirexEngineCommon.DetailViewTypeEnum.SUBCATEGORY
                                        .getCode());
                    } else {
                        intent.putExtra("detail_type",
                                DravirexEngineCommon.DetailViewTypeEnum.POI_SUBCATEGORY
                                        .getCode());

                    }

                    // With FLAG_ACTIVITY_CLEAR_TOP, a detail activity already in the task is
                    // brought to the front, and the activities above it are closed instead of a
                    // second copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

        }
    }

}
