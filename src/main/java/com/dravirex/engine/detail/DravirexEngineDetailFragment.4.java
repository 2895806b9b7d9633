package com.dravirex.engine.detail;

import android.database.Cursor;
import com.actionbarsherlock.app.SherlockFragment;
import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineDialogDismissInterface;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineRatingCountInterface;

import de.torderen.tourguide.R;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Fills an HTML detail page from a bundled template with the data of the POI given by detail_id.
 */
public class DravirexEngineDetailFragment extends SherlockFragment implements DravirexEngineDialogDismissInterface, DravirexEngineStartupListener, DravirexEngineRatingCountInterface {


	protected DravirexEngineBean dravirexBean;
	protected DravirexEngineDetailPOICOMBean dravirexDetailPOICOMBean = new DravirexEngineDetailPOICOMBean();
	protected int detail_id = -10;
	protected ArrayList<String> galleryURLs = new ArrayList<String>();

	/**
	 * Set only while a row is read, so a call that finds no row keeps the previous value.
	 */
	protected Boolean winterOperation = false;

	protected String qr_addon = "";

	/**
	 * Stays -1 until a POI row is read. It is not reset between calls.
	 */
	int rating_count = -1;

	/**
	 * Builds the HTML detail page of the current POI.
	 * @return the filled template, or an empty string if the POI was not found
	 * @throws IOException
	 */
	public String getPoiDetail() throws Exception, IOException {

		String poi_title = "";
		String poi_subcat = "";
		boolean isPoiComTracker = false;
		boolean hasItems = false;

		String id = detail_id + "";

		DravirexEnginePOI poi = new DravirexEnginePOI();
		poi.setId(id);
		// The bean carries only the id; no other fields are filled here.
		this.dravirexBean = poi;

		String checkForPoiComSql = "SELECT POI_COM FROM DRAVIREX_POIS WHERE ID = ?";
		Cursor isPoiCom = DravirexEngineDatabaseConnector
				.getInstance()
				.executeRawQuery(checkForPoiComSql, new String[] { id });

		int isPoiCOM = 0;
		// If more than one row matches, the last row's value wins. With no row the value stays 0,
		// so the plain POI template is used.
		while (isPoiCom.moveToNext()) {
			isPoiCOM = Integer.valueOf(isPoiCom.getString(0));
		}
		isPoiCom.close();

		String poiHMTL = "";
		String winterOperationReplacement = "<p class=\"winterOperation\"><img src=\"images/schneeflocke.png\" width=\"20px\" height=\"20px\" alt=\"winter\" />" +
				"<span>" + getResources().getString(R.string.WINTER_OPEN)
				+ "</span></p>";
		
		// check for poi/poi com
		if (isPoiCOM == 1) {
			isPoiComTracker = true;
			poiHMTL = getTemplateByHMTLFile("dravirex_templates/poi_com.html");
			
			// The getString/getInt indexes below depend on this column order; adding or removing a
			// column shifts them.
			String poiSQL = "SELECT DISTINCT SP.ID,SP.POI_COM, SPT.TITLE,SCT.TITLE,SPT.TEASER_STRING, SPT.SHORT_TEXT,SPT.SECONDARY_TEXT_PREVIEW,SPT.DESCRIPTION,SP.STARS,SP.STREET,SP.ZIP_CODE,SP.CITY, SP.PHONE_NR, SP.EMAIL,SPT.HOMEPAGE,SP.LAT,SP.LNG, SP.VOTES_TOTAL, SP.ALTITUDE, SP.WINTER_OPERATION, SP.MOBILE_NR FROM DRAVIREX_POIS SP JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID JOIN DRAVIREX_POIS_TRANSLATION SPT ON SPT.ID = SP.ID JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID WHERE  SCT.LANG = "
					+ "?" + " AND SPT.LANG = " + "?" + " AND SPS.LANG = " + "?" + " AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 AND SPOIS.PRIMARY_SUB_CATEGORY = 1 AND SP.ID = " + "?";
			
			Log.v("breakdev", "poiSql=" + poiSQL);
			// The same language value is bound to the three LANG placeholders and the id comes
			// last, matching the order of the ? marks in the SQL.
			Cursor poiSQLStmt = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(poiSQL, new String[] { DravirexEngineCoreUtils.getSupportedLanguages(), DravirexEngineCoreUtils.getSupportedLanguages(), DravirexEngineCoreUtils.getSupportedLanguages(), id });

			// Placeholders are matched with \b, and underscore counts as a word character, so
			// TEL_BUTTON does not match inside MOBILETEL_BUTTON, and SECONDARY_TEXT_PREVIEW does
			// not match inside SECONDARY_TEXT_PREVIEW_TITLE. If several rows come back, the page
			// keeps the first row's text because its placeholders are gone after that row, while
			// poi_title, the bean fields and rating_count end up with the last row's values.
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
					teaserComponent = teaserComponent.replaceAll("\\bTEASER_STRING\\b", teaserString);
					teaserComponent = teaserComponent.replaceAll("\\bSHORT_TEXT\\b", poiSQLStmt.getString(5));
					
					poiHMTL = poiHMTL.replaceAll("\\bTEASER_STRING\\b",
							teaserComponent);
					// The short text is already inside the teaser component, so the standalone
					// placeholder is emptied, but only when a teaser exists.
					poiHMTL = poiHMTL.replaceAll("\\bSHORT_TEXT\\b", "");
				}
				// Gets the built component, or an empty string when the teaser is missing or
				// empty.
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
				// When there is no secondary text, this removes the placeholder. Otherwise it was
				// replaced just above.
				poiHMTL = poiHMTL.replaceAll("\\bSECONDARY_TEXT_PREVIEW\\b",
						secondaryTextPreview);

				// description
				poiHMTL = poiHMTL.replaceAll("\\bDESCRIPTION_TITLE\\b",
						getString(R.string.DESCRIPTION_TITLE));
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
				poiHMTL = poiHMTL.replaceAll("\\bADRESSE_COMP\\b", poiSQLStmt.getString(9) + "<br>"
						+ poiSQLStmt.getString(10) + " " + poiSQLStmt.getString(11));
				
				poiHMTL = poiHMTL.replaceAll("\\bSTREET\\b", poiSQLStmt.getString(9) + "<br>"
						+ poiSQLStmt.getString(10) + " " + poiSQLStmt.getString(11));

				// city
				poiHMTL = poiHMTL.replaceAll("\\bCITY\\b", "");
				
				poiHMTL = poiHMTL.replaceAll("\\bALTITUDE\\b", poiSQLStmt.getString(18));

				// near
				poiHMTL = poiHMTL.replaceAll("\\bLOC_NEARBY\\b", getString(R.string.NEAR));
				

				// tel button
				if(poiSQLStmt.getString(12).trim().length() != 0) {
					dravirexDetailPOICOMBean.setTel(poiSQLStmt.getString(12));
					String telButton = "<p><a class=\"button clearfix\" href=\"call\" id=\"call\"> <span class=\"description\">"
							+ poiSQLStmt.getString(12) + "</span> </a></p>";
					poiHMTL = poiHMTL.replaceAll("\\bTEL_BUTTON\\b", telButton);
					// The template may use either placeholder name, so both get the same button.
					poiHMTL = poiHMTL.replaceAll("\\bPHONE\\b", telButton);
				} else {	
					poiHMTL = poiHMTL.replaceAll("\\bTEL_BUTTON\\b", "");
					poiHMTL = poiHMTL.replaceAll("\\bPHONE\\b", "");
				}
				
				// mobile tel button
				if(poiSQLStmt.getString(20).trim().length() != 0) {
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
				if (DravirexEngineCommon.enableLoginFunction == true) {
					upload_photo_button = "<a href='/upload_photo' class='button photosymbol' id='upload_photo' style='padding-right:2px;' target='_blank'>"
							+ getString(R.string.UPLOAD_PICTURE) + "</a>";
				}
				poiHMTL = poiHMTL.replaceAll("\\bPHOTO_UPLOAD_BUTTON\\b",
						upload_photo_button);
				
				// add style to show correct button-color
				String hex = "#"+Integer.toHexString(DravirexEngineCommon.STANDARD_COLOR).substring(2);
				String customCSS = "input.button," 	   // POI COM
						+ "a.button,"
						+ "span.button,"
						+ ".actions a.button{background-color:" + hex + " !important}";
				poiHMTL = poiHMTL
						.replaceAll("\\bCUSTOM_CSS_STYLE\\b", customCSS);

				// check for email as POI_COM
				if(poiSQLStmt.getString(13).trim().length() != 0) {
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
						
				// The global switch overrides the database value, but only in this branch. Plain
				// POIs show winter operation whenever the column is 1.
				if (DravirexEngineCommon.SHOW_WINTER_OPERATION == false)
					winterOperation = false;

				// is winter operation
				if (winterOperation)
					poiHMTL = poiHMTL.replaceAll("\\bWINTER_OPERATION\\b",
							winterOperationReplacement);
				else
					poiHMTL = poiHMTL.replaceAll("\\bWINTER_OPERATION\\b", "");


				rating_count = poiSQLStmt.getInt(17);
			}
			poiSQLStmt.close();

		} else {
			// if poi
			poiHMTL = getTemplateByHMTLFile("dravirex_templates/poi.html");
			
			// This select list is shorter than the POI_COM one, so the same fields use different
			// indexes here (8 LAT, 9 LNG, 10 VOTES_TOTAL, 11 WINTER_OPERATION).
			String poiSQL = "SELECT DISTINCT SP.ID,SP.POI_COM, SPT.TITLE,SCT.TITLE,SPT.TEASER_STRING, SPT.SHORT_TEXT,SPT.SECONDARY_TEXT_PREVIEW,SPT.DESCRIPTION, SP.LAT, SP.LNG, SP.VOTES_TOTAL, SP.WINTER_OPERATION FROM DRAVIREX_POIS SP JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID JOIN DRAVIREX_POIS_TRANSLATION SPT ON SPT.ID = SP.ID JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID WHERE  SCT.LANG = "
					+ "?" + " AND SPT.LANG = " + "?" + " AND SPS.LANG = " + "?" + " AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 AND SPOIS.PRIMARY_SUB_CATEGORY = 1 AND SP.ID = " + "?";

			Cursor poiSQLStmt = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(poiSQL, new String[] { DravirexEngineCoreUtils.getSupportedLanguages(), DravirexEngineCoreUtils.getSupportedLanguages(), DravirexEngineCoreUtils.getSupportedLanguages(), id });

			// Same rule as the POI_COM loop: the first row fills the page and the last row sets
			// the fields.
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

		// With no matching row, for example unpublished, in another language or without a primary
		// subcategory, nothing is tracked, galleryURLs is left as it was, and the database is not
		// closed here.
		if (hasItems) {
			// photos
			String photoSQL = "SELECT LANDSCAPE_URL,RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='POI' AND ITEM_ID = ? ORDER BY position ASC";
			Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(photoSQL, new String[] { id });

			String path = DravirexEngineCoreUtils.getDownloadPOIFolderPath()
					+ "/" + id + "/";
			// Cleared first so repeated calls do not append duplicate entries.
			galleryURLs.clear();
			// use downloaded images if the poi image folder exists, otherwise the remote URLs
			while (photoURLStmt.moveToNext()) {
				
				// The folder is checked for every photo row. Downloaded files are named by the md5
				// of the landscape URL, and the retina URL is not used.
				File imagePOIFolder = new File(DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + id);
				if (imagePOIFolder.exists()) {
					galleryURLs.add(path + DravirexEngineCoreUtils.md5(photoURLStmt.getString(0)));
				} else {
					galleryURLs.add(photoURLStmt.getString(0));
				}
			}
			
			photoURLStmt.close();

			// Called only after the last query of this method, on the path where a row was found.
			DravirexEngineDatabaseConnector.getInstance().closeDB();

			// google analytics tracking
			if (isPoiComTracker) {
				
				// For example, id 42, title "Hut", subcategory "Food" and an empty qr_addon give
				// "/POICOM_42_Hut_Food_android".
				DravirexEngineGoogleAnalyticsManager
						.getInstance()
						.trackView(
								"/POICOM_"
										+ detail_id + "_" + poi_title + "_" + poi_subcat + "_android" + qr_addon);

			} else {

				DravirexEngineGoogleAnalyticsManager.getInstance().trackView(
						"/POI_" + detail_id + "_" + poi_title + "_" + poi_subcat + "_android" + qr_addon);
			}

			// Sent for both POI_COM and plain POIs.
			DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent(
					"PoiComReporting", "mobile_visit", detail_id + "");

			return poiHMTL;
		} else {
			return "";
		}
	}

}
