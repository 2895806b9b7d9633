/*
 * A list entry bean that adds an icon text and two flags to DravirexEngineBean: whether the entry
 * is a select-all choice and whether it stands for a POI entity.
 */
package com.dravirex.engine.categoryactivity;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

public class DravirexEngineCategory extends DravirexEngineBean {

	private String iconText;
	/**
	 * Stays false unless the three-argument constructor or setSelectAll sets it.
	 */
	private boolean selectAll=false;
	private boolean isPoiEntity;

	public DravirexEngineCategory(String tile, boolean sectionHeader) {
		super(tile, sectionHeader);
	}
	

	public DravirexEngineCategory(String tile, boolean sectionHeader,
			boolean selectAll) {
		super(tile, sectionHeader);
		this.selectAll = selectAll;
	}


	/**
	 * Calls the superclass constructor without arguments, so tile and section header are not
	 * passed on here.
	 */
	public DravirexEngineCategory(boolean isPoiEntity) {
		this.isPoiEntity = isPoiEntity;
	}

	public void setPoiEntity(boolean poiEntity) {
		this.isPoiEntity = poiEntity;
	}

	public boolean isPoiEntity() {
		return isPoiEntity;
	}

	public void setIconText(String iconText) {
		this.iconText = iconText;
	}

	public String getIconText() {
		return iconText;
	}


	public void setSelectAll(boolean selectAll) {
		this.selectAll = selectAll;
	}


	public boolean isSelectAll() {
		return selectAll;
	}

}
