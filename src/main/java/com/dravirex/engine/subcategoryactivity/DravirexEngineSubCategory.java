/*
 * Extends the shared entry bean with a poiEntity flag and an icon text, both plain fields with
 * getters and setters.
 */
package com.dravirex.engine.subcategoryactivity;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

public class DravirexEngineSubCategory extends DravirexEngineBean
{
	private boolean poiEntity;
	private String iconText;
	
	/**
	 * The base no-argument constructor runs implicitly, so the entry is not a header and sits in
	 * section 0.
	 */
	public DravirexEngineSubCategory(boolean poiEntity) 
	{
		this.poiEntity = poiEntity;
	}

	/**
	 * poiEntity keeps its default false here.
	 */
	public DravirexEngineSubCategory(String tile, boolean sectionHeader) 
	{
		super(tile, sectionHeader);
	}

	public void setPoiEntity(boolean poiEntity) 
	{
		this.poiEntity = poiEntity;
	}
	
	public boolean isPoiEntity() 
	{
		return poiEntity;
	}
	
	public void setIconText(String iconText) 
	{
		this.iconText = iconText;
	}

	public String getIconText() 
	{
		return iconText;
	}
	
}
