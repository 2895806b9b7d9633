/*
 * A DravirexEngineBean describing one tour or, when built with the two-argument constructor, a
 * section header carrying only a title. Time, distance and heights are held as ready-to-show
 * strings, and the backpack fills time as "h:mm". Difficulty is the only numeric field.
 */
package com.dravirex.engine.info;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

public class DravirexEngineTour extends DravirexEngineBean {

	private String timeRequired;
	private String distance;
	private String altitude;
	private String maxElevation;
	private String subCategroy;
	private String category;
	/**
	 * Stays 0 until set; the backpack copies it from the query's difficulty column.
	 */
	private int difficultyLevel;

	public DravirexEngineTour() {}

	/**
	 * Headers are built this way with true, one per list section.
	 */
	public DravirexEngineTour(String tile, boolean sectionHeader) {
		super(tile, sectionHeader);
	}

	public String getTimeRequired() {
		return timeRequired;
	}

	public void setTimeRequired(String timeRequired) {
		this.timeRequired = timeRequired;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getAltitude() {
		return altitude;
	}

	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}

	public String getMaxElevation() {
		return maxElevation;
	}

	public void setMaxElevation(String maxElevation) {
		this.maxElevation = maxElevation;
	}

	public String getSubCategroy() {
		return subCategroy;
	}

	public void setSubCategroy(String subCategroy) {
		this.subCategroy = subCategroy;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getDifficultyLevel() {
		return difficultyLevel;
	}

	public void setDifficultyLevel(int difficultyLevel) {
		this.difficultyLevel = difficultyLevel;
	}
}
