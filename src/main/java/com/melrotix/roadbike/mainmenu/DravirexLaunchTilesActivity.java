/*
 * Builds the ordered list of tiles that the inherited engine launch-tiles activity asks for
 * through getMenuItemList. Each tile pairs a one-letter code, a localized label, a color resource
 * and an action key, and the "pois" tiles also carry an array of point-of-interest category IDs
 * built from the constants below.
 */
package com.melrotix.roadbike.mainmenu;

import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesActivity;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesModel;
import com.melrotix.roadbike.R;

import java.util.ArrayList;

/**
 * The category constants have no other use in this class than filling the category arrays passed
 * to the "pois" tiles.
 */
public class DravirexLaunchTilesActivity extends DravirexEngineLaunchTilesActivity {

    /*
    For Kategory_IDs use this 
     */
    int WINTER_CAT_ID = 4;
    //Kategorie_PoI: Einkehr
    int ESSEN_TRINKEN_CAT_ID = 7;
    //Kategorie_PoI: Übernachtung
    int UNTERKUNFT_CAT_ID = 6;
    //Kategorie_PoI: Attraktion
    int NATUR_CAT_ID = 8;
    //Kategorie_PoI: Attraktion
    int KULTUR_CAT_ID = 9;
    //Kategorie_PoI: Shops
    int SHOP_CAT_ID = 11;

    /**
     * Tiles are added in display order, so moving an add call moves the tile; a new list is built
     * on every call.
     */
    @Override
    protected ArrayList<DravirexEngineLaunchTilesModel> getMenuItemList() {
        ArrayList<DravirexEngineLaunchTilesModel> liste = new ArrayList<>();

        /*
        First create the list object, then add the single model objects
         */

        //Tours
        liste.add(new DravirexEngineLaunchTilesModel("b", getString(R.string.launchTiles_tours), R.color.launchTiles_color1, "tours"));

        //Offline Map
        liste.add(new DravirexEngineLaunchTilesModel("h", getString(R.string.launchTiles_map), R.color.launchTiles_color2, "map"));

        //Einkehr
        int[] catArray1 = {ESSEN_TRINKEN_CAT_ID};
        // The fifth constructor argument restricts a "pois" tile to the given category IDs, here
        // only 7.
        liste.add(new DravirexEngineLaunchTilesModel("d", getString(R.string.launchTiles_einkehr), R.color.launchTiles_color2, "pois", catArray1));

        //Übernachten
        int[] catArray2 = {UNTERKUNFT_CAT_ID};
        liste.add(new DravirexEngineLaunchTilesModel("f", getString(R.string.launchTiles_uebernachten), R.color.launchTiles_color1, "pois", catArray2));

        //Shops
        int[] catArray3 = {SHOP_CAT_ID};
        liste.add(new DravirexEngineLaunchTilesModel("t", getString(R.string.launchTiles_shops), R.color.launchTiles_color1, "pois", catArray3));

        //Attraktionen
        int[] catArray4 = {NATUR_CAT_ID, KULTUR_CAT_ID};
        // Passing {8, 9} makes one tile cover both categories rather than needing a tile each.
        liste.add(new DravirexEngineLaunchTilesModel("e", getString(R.string.launchTiles_attraktionen), R.color.launchTiles_color2, "pois", catArray4));

        //Wetter
        liste.add(new DravirexEngineLaunchTilesModel("i", getString(R.string.weather), R.color.launchTiles_color_gray, "weather"));

        //Notruf
        liste.add(new DravirexEngineLaunchTilesModel("j", getString(R.string.emergency), R.color.launchTiles_color_gray, "emergency"));

        //Einstellungen
        liste.add(new DravirexEngineLaunchTilesModel("k", getString(R.string.SETTINGS), R.color.launchTiles_color_gray, "settings"));

        //Impressum
        liste.add(new DravirexEngineLaunchTilesModel("l", getString(R.string.impressum), R.color.launchTiles_color_gray, "impressum"));


        return liste;
    }
}
