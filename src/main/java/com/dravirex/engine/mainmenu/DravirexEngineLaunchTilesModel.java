/*
 * Holds the display data for one launch tile, such as its letter or drawable icon, title,
 * background colour, tag, category arrays, object type and book IDs. Each constructor fills only
 * some of these fields. The rest keep their defaults: null for strings, -1 for ints and empty
 * arrays for the int arrays. Code reading a tile can check these defaults to tell which kind of
 * tile it has.
 */
package com.dravirex.engine.mainmenu;

import android.content.Context;

import com.dravirex.engine.utils.DravirexEngineCoreUtils;

public class DravirexEngineLaunchTilesModel {
	
	  public String iconLetter = null;
	  public String iconTitle = null;
	  /**
	   * -1 marks a colour that was never set, but every constructor shown assigns it.
	   */
	  public int backgroundColor = -1;
	  /**
	   * Only the (resIcon, color, token) constructor sets a drawable resource; tiles built from a
	   * letter keep -1 here.
	   */
	  public int iconDrawableRes = -1;
	  /**
	   * Set only by the Context-based constructor; all other tiles keep -1.
	   */
	  public int appCategory = -1;
	  public String tag = null;
	  
	  /**
	   * An empty array lets readers loop without a null check, but a constructor that is given
	   * null stores null in its place.
	   */
	  public int[] categories = new int[0];
	  public int[] subcategories = new int[0];
	  
	  public String objectType = null;
	  public int[] bookIDs = new int[0];
	  
	  
	  /**
	   * The fullest constructor; it leaves objectType null, appCategory -1 and iconDrawableRes -1.
	   */
	  public DravirexEngineLaunchTilesModel(String letter, String title, int color, String token, int[] categories, int[] subcategories, int[] bookIDs) {
		  this.iconLetter = letter;
		  this.iconTitle = title;
		  this.backgroundColor = color;
		  this.tag = token;
		  this.categories = categories;
		  this.subcategories = subcategories;	
		  this.bookIDs = bookIDs;
	  }


	  

	  
	  public DravirexEngineLaunchTilesModel(String letter, String title, int color, String token, int[] categories, int[] subcategories) {
		  this.iconLetter = letter;
		  this.iconTitle = title;
		  this.backgroundColor = color;
		  this.tag = token;
		  this.categories = categories;
		  this.subcategories = subcategories;
	  }
	  
	  public DravirexEngineLaunchTilesModel(String letter, String title, int color, String token, int[] categories) {
		  this.iconLetter = letter;
		  this.iconTitle = title;
		  this.backgroundColor = color;
		  this.tag = token;
		  this.categories = categories;
		  

	  }
	  
	  /**
	   * The categories, subcategories and bookIDs arrays stay empty for an object-type tile.
	   */
	  public DravirexEngineLaunchTilesModel(String letter, String title, int color, String token, String objType) {
		  this.iconLetter = letter;
		  this.iconTitle = title;
		  this.backgroundColor = color;
		  this.tag = token;
		  this.objectType = objType;
		  

	  }
	  
	  public DravirexEngineLaunchTilesModel(String letter, String title, int color, String token) {
		  this.iconLetter = letter;
		  this.iconTitle = title;
		  this.backgroundColor = color;
		  this.tag = token;
		  
		 

	  }
	  
	  /**
	   * No letter or title is set, so iconLetter and iconTitle stay null for drawable-icon tiles.
	   */
	  public DravirexEngineLaunchTilesModel(int resIcon, int color, String token) {
		  this.backgroundColor = color;
		  this.iconDrawableRes = resIcon;
		  this.tag = token;
		  
		  
	  }
	  
	  /**
	   * The title comes from the category through DravirexEngineCoreUtils. tag stays null for tiles
	   * built this way.
	   */
	  public DravirexEngineLaunchTilesModel(Context context, String iconLetter, int category, int backgroundColor) {
		  
		  this.iconLetter = iconLetter;
		  this.iconTitle = DravirexEngineCoreUtils.getNameForCategory(context, category);
		  this.backgroundColor = backgroundColor;
		  this.appCategory = category;
		  
		  
	  }

}
