/*
 * Holds a map category's id, title, colour and icon strings, fixed at construction, plus a visible
 * flag that starts as false.
 */
package com.dravirex.engine.map.items;

/** One entry of the map's category filter; equal by category id alone. */
public class DravirexEngineCategoryFilterItem {

	private int categoryID;
	private String title;
	private String color;
	private String icon;
	private boolean visible;

	public DravirexEngineCategoryFilterItem(int categoryID, String title, String color, String icon) {
		this.categoryID = categoryID;
		this.title = title;
		this.color = color;
		this.icon = icon;
	}

	public int getCategoryID() {
		return categoryID;
	}

	public String getTitle() {
		return title;
	}

	public String getColor() {
		return color;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof DravirexEngineCategoryFilterItem && ((DravirexEngineCategoryFilterItem) object).categoryID == categoryID;
	}

	/**
	 * Returns the id itself, matching equals. Items with the same id therefore share a set slot or
	 * map key, whatever their title or visibility.
	 */
	@Override
	public int hashCode() {
		return categoryID;
	}
}
