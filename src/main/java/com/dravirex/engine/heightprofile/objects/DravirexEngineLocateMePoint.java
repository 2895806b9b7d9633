/*
 * Holds one profile point built from latitude and longitude, wrapped in an osmdroid GeoPoint, plus
 * an integer hhm value, all fixed at construction.
 */
package com.dravirex.engine.heightprofile.objects;

import org.osmdroid.util.GeoPoint;

public class DravirexEngineLocateMePoint {

	private GeoPoint geoPoint;
	private int hhm;

	public DravirexEngineLocateMePoint(double lat, double lon,int hoehenmeter) {
		this.geoPoint = new GeoPoint(lat, lon);
		this.hhm = hoehenmeter;
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public int getHhm() {
		return hhm;
	}

}
