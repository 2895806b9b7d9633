package com.dravirex.engine.detail;

import android.database.Cursor;
import com.actionbarsherlock.app.SherlockFragment;
import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.info.DravirexEngineTour;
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
 * Fragment that builds detail HTML for a tour or a subcategory by filling template placeholders
 * with database values. It also collects the gallery image URLs and the vote count.
 */
public class DravirexEngineDetailFragment extends SherlockFragment implements DravirexEngineDialogDismissInterface, DravirexEngineStartupListener, DravirexEngineRatingCountInterface {

	protected DravirexEngineBean dravirexBean;
	protected String subCatID;
	protected DravirexEngineDetailPOICOMBean dravirexDetailPOICOMBean = new DravirexEngineDetailPOICOMBean();

	protected String localizedTitle = null;
	/**
	 * Must be set before either builder runs; it is bound to the queries as a string.
	 */
	protected int detail_id = -10;
	protected ArrayList<String> galleryURLs = new ArrayList<String>();

	protected String qr_addon = "";	
	/**
	 * Stays -1 until getTourDetail reads a tour row.
	 */
	int rating_count = -1;

	/**
	 * Helper method to create the html for the tour detail
	 * 
	 * @return html with content of the tour site.
	 */
	public String getTourDetail() throws Exception, IOException{

		String tour_title = "";
		String tour_subcat = "";

		//Get the templates
		String tourTemplate = getTemplateByHMTLFile("dravirex_templates/tour.html");

		//SQL to use.
		String bookSQLString = 	"SELECT DISTINCT B.TITLE,B.PUBLISHER,B.ID " +
				"FROM DRAVIREX_BOOKS B " +
				"JOIN DRAVIREX_BOOKS_TOUR SBT ON SBT.BOOK_ID=B.ID " +
				"WHERE B.LANG = ? AND SBT.TOUR_ID = ?";

		String authorNameSQLString = "SELECT SA.NAME FROM DRAVIREX_AUTHOR SA JOIN DRAVIREX_AUTHOR_BOOKS SAB ON SAB. AUTHOR_ID = SA.ID WHERE SAB.BOOK_ID = ?";

		String sql = 	"SELECT DISTINCT STT.TITLE," +
				"SST.TITLE, " +
				"ST.TIME_REQUIRED," +
				"ST.DISTANCE," +
				"ST.ALTITUDE," +
				"ST.ELEVATION_MAX, " +
				"STT.TEASER_STRING," +
				"STT.SHORT_TEXT," +
				"ST.FITNESS, " +
				"ST.TECHNICS," +
				"ST.EXPERIENCE, " +
				"ST.LANDSCAPE, " +
				"STT.STARTING_POINT, " +
				"STT.TARGET_POINT, " +
				"STT.DESCRIPTION," +
				"STT.VARIANT," +
				"STT.SPECIFICITY, " +
				"STT.DIRECTIONS," +
				"STT.PARKING, " +
				"STT.PUBLIC_TRANSPORTATION, " +
				"STT.EQUIPMENT, " +
				"STT.MAP," +
				"SST.ID," +
				"ST.VOTES_TOTAL " +
				"FROM DRAVIREX_TOURS  ST " +
				"JOIN DRAVIREX_TOURS_TRANSLATION STT ON STT.ID = ST.ID " +
				"JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID " +
				"JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SST ON SST.ID = ST.TOUR_SUBCATEGORY_ID AND SST.LANG=SPS.LANG " +
				"WHERE ST.ID= ? " +
				"AND STT.LANG = ? " +
				"AND SPS.LANG = ? " +
				"AND SPS.ITEM_TYPE = 'Tour' " +
				"AND SPS.PUBLISHED = 1";

		Log.v("EngineDetailActivity", "------->"+sql);

		String id = detail_id + "";
		// Bind order follows the placeholders: tour id, translation language, publish-state
		// language.
		Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql,new String[]{
				id,
				DravirexEngineCoreUtils.getSupportedLanguages(),
				DravirexEngineCoreUtils.getSupportedLanguages()});

		DravirexEngineTour tour = new DravirexEngineTour();
		tour.setId(id);
		// dravirexBean is replaced with a new tour even when no row is found.
		dravirexBean = tour;
		boolean hasItems = false;
		// The first row uses up the placeholders, so any further rows leave the template
		// unchanged. tour_title, subCatID and rating_count still end up holding the last row's
		// values.
		while(stmt.moveToNext()){
			hasItems = true;

			// The word boundaries keep TITLE from matching inside DURATION_TITLE or BOOK_TITLE,
			// since "_" counts as a word character. Every value goes to replaceAll as a
			// replacement string, so it must not be null, and a "$" or "\" in it is read as a
			// group reference. Text inserted here is also searched by every later replacement, so
			// an uppercase placeholder word inside a value is replaced as well.
			tourTemplate = tourTemplate.replaceAll("\\bTITLE\\b", stmt.getString(0));
			tourTemplate = tourTemplate.replaceAll("\\bSUBCATEGORY\\b",stmt.getString(1));

			//Set the labels.
			tourTemplate = tourTemplate.replaceAll("\\bDURATION_TITLE\\b", getString(R.string.DURATION_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_DURATION\\b", getString(R.string.DURATION_TITLE));

			tourTemplate = tourTemplate.replaceAll("\\bLOC_DISTANCE\\b", getString(R.string.DISTANCE_TITLE));

			tourTemplate = tourTemplate.replaceAll("\\bLOC_ALTITUDE\\b", getString(R.string.ALTITUDE_TITLE));

			tourTemplate = tourTemplate.replaceAll("\\bLOC_ELEVATION_MAX\\b", getString(R.string.ELEVATION_MAX_TITLE));

			//Create the picture upload link
			String upload_photo_button = "<style>div.addthis_toolbox {text-align:center}</style>";
			if(DravirexEngineCommon.enableLoginFunction){
				upload_photo_button = "<a href='/upload_photo' class='button photosymbol' id='upload_photo' style='padding-right:2px;' target='_blank'>"+getString(R.string.UPLOAD_PICTURE)+"</a>";
			}

			tourTemplate = tourTemplate.replaceAll("\\bPHOTO_UPLOAD_BUTTON\\b", upload_photo_button);

			//Set the style of the buttons
			String hex = "#" + Integer.toHexString(DravirexEngineCommon.STANDARD_COLOR).substring(2);
			String customCSS = "input.button,a.button,span.button,.actions a.button{background-color:" +hex+" !important}";
			tourTemplate = tourTemplate.replaceAll("\\bCUSTOM_CSS_STYLE\\b", customCSS);

			//Create the overview item values.
			tour_title = stmt.getString(0);
			tour_subcat = stmt.getString(1);

			//Duration time
			if(stmt.getInt(2)!=0){
				// TIME_REQUIRED is read as minutes, e.g. 135 gives "2:15" and 120 gives "2:00".
				int duration = stmt.getInt(2) / 60;//h
				int duration_minute = stmt.getInt(2) % 60;//min
				tour.setTimeRequired(duration+":"+(duration_minute==0?"00":duration_minute));
			}else
				tour.setTimeRequired("0:00");
			tourTemplate = tourTemplate.replaceAll("\\bDURATION\\b", tour.getTimeRequired()+getString(R.string.tour_duration_unit));

			tourTemplate = tourTemplate.replaceAll("\\bDISTANCE_TITLE\\b", getString(R.string.DISTANCE_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bDISTANCE\\b", stmt.getString(3)+getString(R.string.tour_distance_unit));

			tourTemplate = tourTemplate.replaceAll("\\bALTITUDE_TITLE\\b", getString(R.string.ALTITUDE_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bALTITUDE\\b", stmt.getString(4)+getString(R.string.tour_height_unit));


			tourTemplate = tourTemplate.replaceAll("\\bELEVATION_MAX_TITLE\\b", getString(R.string.ELEVATION_MAX_TITLE));
			// A null or empty maximum elevation is shown as 0.
			if(stmt.getString(5)!= null && stmt.getString(5).length()>=1){
				tourTemplate = tourTemplate.replaceAll("\\bELEVATION_MAX\\b", stmt.getString(5)+getString(R.string.tour_elevation_unit));
			}
			else
				tourTemplate = tourTemplate.replaceAll("\\bELEVATION_MAX\\b", "0"+getString(R.string.tour_elevation_unit));

			String teaserString = stmt.getString(6);
			String teaserComponent = "";
			// When the teaser is null or empty, the TEASER_STRING and SHORT_TEXT placeholders stay
			// in the template and TEASER_COMPONENT becomes empty.
			if(teaserString!= null && teaserString.length()>0){

				teaserComponent = "<p class=\"teaser_text\"><span id=\"teaser_string\">TEASER_STRING</span>SHORT_TEXT</p>";
				teaserComponent = teaserComponent.replaceAll("\\bTEASER_STRING\\b",teaserString+"<br/>");
				teaserComponent = teaserComponent.replaceAll("\\bSHORT_TEXT\\b",stmt.getString(7));
				tourTemplate = tourTemplate.replaceAll("\\bTEASER_STRING\\b", teaserComponent);
				tourTemplate = tourTemplate.replaceAll("\\bSHORT_TEXT\\b", "");
			}

			tourTemplate = tourTemplate.replaceAll("\\bTEASER_COMPONENT\\b",teaserComponent);

			//Editor rating.
			tourTemplate = tourTemplate.replaceAll("\\bEDITOR_RATING_TITLE\\b", getString(R.string.EDITOR_RATING_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_EDITOR_RATING\\b", getString(R.string.EDITOR_RATING_TITLE));

			tourTemplate = tourTemplate.replaceAll("\\bRATING_FITNESS\\b", "rating_small_"+stmt.getString(8));
			tourTemplate = tourTemplate.replaceAll("\\bFITNESS_TITLE\\b", getString(R.string.FITNESS_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_FITNESS\\b", getString(R.string.FITNESS_TITLE));

			tourTemplate = tourTemplate.replaceAll("\\bRATING_TECHNIC\\b", "rating_small_"+stmt.getString(9));
			tourTemplate = tourTemplate.replaceAll("\\bTECHNIC_TITLE\\b", getString(R.string.TECHNIC_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_TECHNICS\\b", getString(R.string.TECHNIC_TITLE));

			tourTemplate = tourTemplate.replaceAll("\\bRATING_EXPERIENCE\\b", "rating_small_"+stmt.getString(10));
			tourTemplate = tourTemplate.replaceAll("\\bEXPERIENCE_TITLE\\b", getString(R.string.EXPERIENCE_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_EXPERIENCE\\b", getString(R.string.EXPERIENCE_TITLE));


			tourTemplate = tourTemplate.replaceAll("\\bRATING_LANDSCAPE\\b", "rating_small_"+stmt.getString(11));
			tourTemplate = tourTemplate.replaceAll("\\bLANDSCAPE_TITLE\\b", getString(R.string.LANDSCAPE_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_LANDSCAPE\\b", getString(R.string.LANDSCAPE_TITLE));

			//Route description
			tourTemplate = tourTemplate.replaceAll("\\bROUTE_DESCRIPTION\\b", getString(R.string.ROUTE_DESCRIPTION));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_TOUR_DESCRIPTION\\b", getString(R.string.ROUTE_DESCRIPTION));

			tourTemplate = tourTemplate.replaceAll("\\bROUTE_START_TAG\\b", getString(R.string.ROUTE_START_TAG));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_START_TOUR\\b", getString(R.string.ROUTE_START_TAG));
			tourTemplate = tourTemplate.replaceAll("\\bSTARTING_POINT\\b", stmt.getString(12));


			tourTemplate = tourTemplate.replaceAll("\\bROUTE_END_TAG\\b", getString(R.string.ROUTE_END_TAG));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_END_TOUR\\b", getString(R.string.ROUTE_END_TAG));
			tourTemplate = tourTemplate.replaceAll("\\bTARGET_POINT\\b", stmt.getString(13));

			tourTemplate = tourTemplate.replaceAll("\\bTOUR_ROUTE\\b", getString(R.string.TOUR_ROUTE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_TOUR_ROUTE\\b", getString(R.string.TOUR_ROUTE));
			tourTemplate = tourTemplate.replaceAll("\\bDESCRIPTION\\b", stmt.getString(14));

			//Variante
			String variante = stmt.getString(15);
			// VARIANT, like MAP below, is used without a null check, whereas SPECIFICITY is
			// checked.
			if(variante.trim().length()>0){
				variante = "<h4>"+getString(R.string.VARIANTE_TITLE)+"</h4><p>"+variante+"</p>";
			}

			tourTemplate = tourTemplate.replaceAll("\\bVARIANTE\\b",variante);

			//Specifity
			String specifity = stmt.getString(16);
			if(specifity == null)
				specifity = "";
			if(specifity.trim().length()>0){
				specifity = "<h4>"+getString(R.string.SPECIFICITY_TITLE)+"</h4><p>"+specifity+"</p>";
			}
			// The placeholder key is matched exactly as spelled here, so tour.html must use the
			// same spelling.
			tourTemplate = tourTemplate.replaceAll("\\bSCPECIFICITY\\b",specifity);

			//parking and directions
			tourTemplate = tourTemplate.replaceAll("\\bPARKING_AND_DIRECTIONS_TITLE\\b", getString(R.string.PARKING_AND_DIRECTIONS_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bDIRECTIONS_TITLE\\b", getString(R.string.DIRECTIONS_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_DIRECTIONS\\b", getString(R.string.DIRECTIONS_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_JOURNEY\\b", getString(R.string.TOUR_ROUTE));
			tourTemplate = tourTemplate.replaceAll("\\bDIRECTIONS\\b", stmt.getString(17));


			tourTemplate = tourTemplate.replaceAll("\\bPARKING_TITLE\\b", getString(R.string.PARKING_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_PARKING\\b", getString(R.string.PARKING_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bPARKING\\b", stmt.getString(18));


			tourTemplate = tourTemplate.replaceAll("\\bPUBLIC_TRANSPORT_TITLE\\b", getString(R.string.PUBLIC_TRANSPORT_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_PUBLIC_TRANSPORTATION\\b", getString(R.string.PUBLIC_TRANSPORT_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bPUBLIC_TRANSPORTATION\\b", stmt.getString(19));

			tourTemplate = tourTemplate.replaceAll("\\bSHOW_DIRECTIONS_IN_GOOGLES_MAP\\b", getString(R.string.SHOW_DIRECTIONS_IN_GOOGLES_MAP));

			//Equipment
			tourTemplate = tourTemplate.replaceAll("\\bEQUIPMENT_TITLE\\b", getString(R.string.EQUIPMENT_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_EQUIPMENT\\b", getString(R.string.EQUIPMENT_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bEQUIPMENT\\b", stmt.getString(20));

			//Map
			tourTemplate = tourTemplate.replaceAll("\\bLITERATURE_AND_MAP_TITLE\\b", getString(R.string.LITERATURE_AND_MAP_TITLE));
			tourTemplate = tourTemplate.replaceAll("\\bLOC_LITURATURE_AND_MAPS\\b", getString(R.string.LITERATURE_AND_MAP_TITLE));
			String map = stmt.getString(21);
			if(map.trim().length()>0){
				map = "<h4>"+getString(R.string.MAP_TITLE)+"</h4><p>"+map+"</p>";
			}
			tourTemplate = tourTemplate.replaceAll("\\bMAP\\b",map);


			//The map in near.
			tourTemplate = tourTemplate.replaceAll("\\bLOC_NEARBY\\b", getString(R.string.NEAR));

			//Get further information for the subcategory.
			subCatID = stmt.getString(22);
			Log.v("EngineDetailActivity", "------->"+bookSQLString);
			// The stored vote total is raised by one when hasAlreadyVotedForCurrentItem() returns
			// true.
			rating_count = stmt.getInt(23);
			
			if(hasAlreadyVotedForCurrentItem())
				rating_count = rating_count+1;

			//Create the book refernce HTML
			Cursor bookStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(bookSQLString,new String[]{DravirexEngineCoreUtils.getSupportedLanguages(),id});
			boolean hasBooks = false;
			while(bookStmt.moveToNext()){
				String bookString = getString(R.string.BOOK);
				bookString = bookString.replaceAll("\\bBOOK_TITLE\\b", bookStmt.getString(0));
				bookString = bookString.replaceAll("\\bPUBLISHER\\b", bookStmt.getString(1));
				//get the book autor.
				hasBooks = true;

				Cursor authorStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(authorNameSQLString,new String[]{bookStmt.getString(2)});
				int i= 0; 
				String authors = "";
				// Author names are joined with a bare comma, e.g. "A,B".
				while(authorStmt.moveToNext()){
					if(i==0)
						authors=authors+authorStmt.getString(0);
					else
						authors=authors+","+authorStmt.getString(0);

					i++;
				}

				authorStmt.close();
				bookString = bookString.replaceAll("\\bAUTHOR\\b", authors);

				// Only the first book reaches the template, because inserting it removes the BOOK
				// placeholder. The exception is a BOOK string resource that itself contains that
				// word.
				tourTemplate = tourTemplate.replaceAll("\\bBOOK\\b", bookString);

			}

			bookStmt.close();

			if(!hasBooks){
				tourTemplate = tourTemplate.replaceAll("\\bBOOK\\b", "");
			}
		}
		stmt.close();

		// With no published row in the current language the method returns "". It then skips the
		// coordinates, the gallery, the analytics call and closeDB.
		if(hasItems){
			//Get the picture URLS
			String photoSQL = "SELECT LANDSCAPE_URL,RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='Tour' AND ITEM_ID = ? ORDER BY position ASC";
			Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(photoSQL,new String[]{id});

			String path = DravirexEngineCoreUtils.getDownloadTourFolderPath()+"/"+id+"/";

			// Each row overwrites the coordinates, so the last row wins.
			Cursor latlongStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT LAT,LNG FROM DRAVIREX_TOURS WHERE ID = ?",new String[]{id});
			while(latlongStmt.moveToNext()){
				dravirexDetailPOICOMBean.setLat(latlongStmt.getString(0));
				dravirexDetailPOICOMBean.setLng(latlongStmt.getString(1));
			}

			latlongStmt.close();
			// Cleared so that repeated calls do not append to the previous gallery.
			galleryURLs.clear();
			while(photoURLStmt.moveToNext()){

				//Use the downloaded copy when the tour folder exists, otherwise the remote URL.
				File imageTourFolder = new File(DravirexEngineCoreUtils.getDownloadTourFolderPath()+"/"+id);
				// Only the tour folder's existence is tested. Inside it, each photo is expected
				// under the MD5 of its LANDSCAPE_URL.
				if(imageTourFolder.exists())
					galleryURLs.add(path+DravirexEngineCoreUtils.md5(photoURLStmt.getString(0)));
				else
					galleryURLs.add(photoURLStmt.getString(0)+"");
			}

			photoURLStmt.close();

			Log.v("examplevendor","Image URL's for the slider: "+galleryURLs.toString());

			// Called only after every cursor opened by this method has been closed.
			DravirexEngineDatabaseConnector.getInstance().closeDB();

			// For example, detail_id 42, title "A", subcategory "B" and an empty qr_addon give
			// "/Tour_42_A_B_android".
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/Tour_"+detail_id+"_"+tour_title+"_"+tour_subcat+"_android"+qr_addon);

			return tourTemplate;
		}
		return "";
	}

	/**
	 * Method to create the html content for a subcategory.
	 * 
	 * @param isPOI if the subcategory is a tour or a GEO/POI
	 * @return String with the HTML content.
	 */
	public String getSubCategory(boolean isPOI) throws Exception, IOException{

		//Get template
		String subCategoryTemplate;
		if(isPOI)
			subCategoryTemplate= getTemplateByHMTLFile("dravirex_templates/tour_subcategory.html");
		else
			subCategoryTemplate= getTemplateByHMTLFile("dravirex_templates/poi_subcategory.html");

		//SQL to use
		String regionSQLString = "SELECT SST.TITLE,SST.TEASER_STRING,SST.TEASER_TEXT,SST.DECSCRIPTION FROM DRAVIREX_SUBCATEGORY_TRANSLATION SST WHERE SST.LANG = ? AND SST.ID =?";

		Log.v("EngineDetailActivity", "------->"+regionSQLString);
		String id = detail_id + "";
		Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(regionSQLString,new String[]{DravirexEngineCoreUtils.getSupportedLanguages(),id});

		while(stmt.moveToNext()){	
			// These patterns have no word boundaries, unlike those in getTourDetail. "TITLE"
			// therefore also matches inside longer tokens, and the inserted title is searched by
			// the three replacements that follow.
			subCategoryTemplate = subCategoryTemplate.replaceAll("TITLE", stmt.getString(0));
			// If no row matches, localizedTitle keeps its previous value, and on first use the
			// analytics path shows "null".
			localizedTitle = stmt.getString(0)+"";

			subCategoryTemplate = subCategoryTemplate.replaceAll("TEASER_STRING", stmt.getString(1));

			subCategoryTemplate = subCategoryTemplate.replaceAll("TEASER_TEXT", stmt.getString(2));
			subCategoryTemplate = subCategoryTemplate.replaceAll("DESCRIPTION", stmt.getString(3));

		}

		stmt.close();

		if(!isPOI)
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/TourSubcategory_"+id+"_"+localizedTitle+"_android");
		else
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/POISubcategory_"+id+"_"+localizedTitle+"_android");
		// Cleared before the refill, so the subcategory gallery replaces any earlier tour gallery.
		galleryURLs.clear();
		//Get the pictures.
		String pictureSQL;
		if(isPOI)
			pictureSQL = "SELECT RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='POISubcategory' AND ITEM_ID = ? ORDER BY position ASC";
		else
			pictureSQL = "SELECT RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='TourSubcategory' AND ITEM_ID = ? ORDER BY position ASC";

		Log.v("EngineDetailActivity", "------->"+pictureSQL);

		Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(pictureSQL,new String[]{id});

		while(photoURLStmt.moveToNext()){
			galleryURLs.add(photoURLStmt.getString(0));
		}

		photoURLStmt.close();

		DravirexEngineDatabaseConnector.getInstance().closeDB();

		return subCategoryTemplate;
	}

}
