/*
 * Six contact and location strings, each with a plain getter and setter and no validation.
 */
package com.dravirex.engine.detail;

/** Contact and position data behind a detail page's links; each value is "" until set. */
public class DravirexEngineDetailPOICOMBean {

	/**
	 * Each field starts as "", but a setter accepts null, after which its getter returns null.
	 */
	private String tel = "";
	private String mobileTel = "";
	private String email = "";
	private String homepage = "";
	/**
	 * Latitude and longitude are kept as text, not as parsed numbers.
	 */
	private String lat = "";
	private String lng = "";

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getMobileTel() {
		return mobileTel;
	}

	public void setMobileTel(String mobileTel) {
		this.mobileTel = mobileTel;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getHomepage() {
		return homepage;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
}
