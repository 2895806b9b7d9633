/*
 * A DravirexEngineBean for one point of interest or, when built with the two-argument constructor,
 * a section header carrying only a title.
 */
package com.dravirex.engine.info;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

public class DravirexEnginePOI extends DravirexEngineBean {

	/**
	 * The subregion title, followed by the altitude in brackets when the backpack has one.
	 */
	private String position;
	private String subCategory;
	private String category;
	/**
	 * False until set; the backpack sets it to true only when the column value is 1.
	 */
	private boolean winterOperation;

	public DravirexEnginePOI() {}

	public DravirexEnginePOI(String tile, boolean sectionHeader) {
		super(tile, sectionHeader);
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean hasWinterOperation() {
		return winterOperation;
	}

	public void setWinterOperation(boolean winterOperation) {
		this.winterOperation = winterOperation;
	}
}
