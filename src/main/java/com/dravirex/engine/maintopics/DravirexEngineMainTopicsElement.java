/*
 * Holds a title, a description and a slogan, plus an ordered list of image URLs that are added one
 * at a time.
 */
package com.dravirex.engine.maintopics;

import java.util.ArrayList;

public class DravirexEngineMainTopicsElement {

	private String title;
	private String description;
	private String slogan;
	private ArrayList<String> images = new ArrayList<String>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSlogan() {
		return slogan;
	}

	public void setSlogan(String slogan) {
		this.slogan = slogan;
	}

	public void addImage(String url) {
		images.add(url);
	}

	/**
	 * Returns the live list rather than a copy, so a caller's changes show in the element.
	 */
	public ArrayList<String> getImages() {
		return images;
	}
}
