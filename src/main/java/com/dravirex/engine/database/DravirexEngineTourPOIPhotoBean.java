/*
 * Holds one row of DRAVIREX_PHOTOS for a tour item, built by getPhotosForTourPOI and read only
 * through getters.
 */
package com.dravirex.engine.database;

/**
 * Class for getting photos from the SQLite database
 *
 */
public class DravirexEngineTourPOIPhotoBean {
	private String id;
	private String retina_url;
	private String landscape_url;
	private String thumb_url;
	private String last_updated;
	
	/**
	 * Parameter order matches the query's column order ID, RETINA_URL, LANDSCAPE_URL, THUMB_URL,
	 * LAST_UPDATE, so each cursor column lands in the field of that name.
	 */
	public DravirexEngineTourPOIPhotoBean(String id, String retina_url, String landscape_url, String thumb_url,
			String last_updated) {
		super();
		this.id = id;
		this.retina_url = retina_url;
		this.last_updated = last_updated;
		this.landscape_url = landscape_url;
		this.thumb_url = thumb_url;
	}

	public String getLandscape_url() {
		return landscape_url;
	}

	public String getThumb_url() {
		return thumb_url;
	}

	public String getId() {
		return id;
	}

	public String getRetina_url() {
		return retina_url;
	}

	public String getLast_updated() {
		return last_updated;
	}
}
