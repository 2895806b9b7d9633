package com.dravirex.engine.map.ovlerays;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * OverlayItem with additional waypoint and category metadata.
 * 
 * 
 */
public class DravirexEngineOverlayItem extends OverlayItem {

  /** Whether the marker is a POI **/
  private boolean poi;
  
  /** Identifier of the marker **/
  private int id;
  
  /** Main category of the waypoint **/
  private int mainCategoryID;
  
  /** Sub category of the waypoint **/
  private int subCategory;

  /** Icon for the marker **/
  private String mainCategoryIcon;
  /** Icon for the marker **/
  private String subCategoryIcon;

  /** Category title for the marker **/
  private String subCategoryTitle;
  /** Category title for the marker **/
  private String mainCategoryTitle;

  /** Color for the marker pin **/
  private String color;
  
  /** pathVisibility for the marker **/
  private boolean pathVisible = false;
  
  /** Distance and required time **/
  private String distance;
  /**
   * Distance, time, altitude and elevation are kept as strings exactly as set. No units or parsing
   * are applied here.
   */
  private String timeReq;
  
  /** Altitude and elevation information **/
  private String altitude;
  private String elevation;

  /** Current visibility state of the marker **/
  private boolean visible;
  /**
   * visible, pathVisible and isMainMarker all start false. These flags are only stored in this
   * class, and nothing in it acts on them.
   */
  private boolean isMainMarker = false;

  /**
   * Sets only title, description and point. Ids and categories stay 0 and the strings stay null
   * until their setters are called.
   */
  public DravirexEngineOverlayItem(String aTitle, String aDescription, GeoPoint aGeoPoint) {
		super(aTitle, aDescription, aGeoPoint);
	}

  /** Marker id **/
  public int getId() {
    return id;
  }
  
  /**
   * No uniqueness is enforced, so two items can share an id.
   */
  public void setId(int id) {
    this.id = id;
  }

  /** Is POI or not **/
  public boolean isPoi() {
    return poi;
  }
  
  public void setPoi(boolean poi) {
    this.poi = poi;
  }

  /** Category number **/
  public int getSubCategory() {
    return subCategory;
  }
  
  public void setSubCategory(int subCategory) {
    this.subCategory = subCategory;
  }

  /** Category title **/
  public String getSubCategoryTitle() {
    return subCategoryTitle;
  }
  
  public void setSubCategoryTitle(String categoryTitle) {
    this.subCategoryTitle = categoryTitle;
  }
  
  /** Pin color **/
  public void setColor(String color) {
    this.color = color;
  }
  
  public String getColor() {
    return color;
  }
  
  /** pathVisibility **/
  public boolean isPathVisible() {
    return pathVisible;
  }
  
  public void setPathVisible(boolean pathVisible) {
    this.pathVisible = pathVisible;
  }
  
  /** main Category number **/
  public int getMainCategoryID() {
    return mainCategoryID;
  }
  
  /**
   * mainCategoryID and subCategory are independent values. Nothing here checks that they belong
   * together.
   */
  public void setMainCategoryID(int mainCategoryID) {
    this.mainCategoryID = mainCategoryID;
  }
  
  /** main Category icon **/
  public String getMainCategoryIcon() {
    return mainCategoryIcon;
  }
  
  public void setMainCategoryIcon(String mainCategoryIcon) {
    this.mainCategoryIcon = mainCategoryIcon;
  }
  
  /** sub Category icon **/
  public String getSubCategoryIcon() {
    return subCategoryIcon;
  }
  
  public void setSubCategoryIcon(String subCategoryIcon) {
    this.subCategoryIcon = subCategoryIcon;
  }
  
  /** main Category title **/
  public String getMainCategoryTitle() {
    return mainCategoryTitle;
  }
  
  public void setMainCategoryTitle(String mainCategoryTitle) {
    this.mainCategoryTitle = mainCategoryTitle;
  }
  
  /** Distance property **/
  public String getDistance() {
		return distance;
	}

  public void setDistance(String distance) {
		this.distance = distance;
	}
  

  /** Time required property **/
  public String getTimeReq() {
		return timeReq;
	}

  public void setTimeReq(String timeReq) {
		this.timeReq = timeReq;
	}

  /** Altitude property **/
  public String getAltitude() {
		return altitude;
	}

  public void setAltitude(String altitude) {
		this.altitude = altitude;
	}
  
  /** Elevation property **/
  public String getElevation() {
		return elevation;
	}

  public void setElevation(String elevation) {
		this.elevation = elevation;
	}

  /** Visibility of the marker **/
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Stored only. Setting it does not by itself remove the item from an overlay.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isMainMarker() {
		return isMainMarker;
	}

	public void setMainMarker(boolean mainMarker) {
		this.isMainMarker = mainMarker;
	}

	/**
	 * Lists only sub-category title and number, color, id, pathVisible and poi. Main category,
	 * distance, altitude and visibility are left out.
	 */
	@Override
	public String toString() {
		return "DravirexOverlayItem [categoryTitle=" + subCategoryTitle + ", color=" + color
		    + ", id=" + id + ", pathVisible=" + pathVisible + ", poi=" + poi + ", subCategory="
		    + subCategory + "]";
	}
}
