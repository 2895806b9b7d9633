/*
 * Read-only holder of an item id, its type and a last-downloaded string. The constructor sets all
 * three, and the getters return them unchanged.
 */
package com.dravirex.engine.database;

public class DravirexEngineTourPOIBean {

	private String iD;
	private String type;
	private String lastDownloaded;

	public DravirexEngineTourPOIBean(String iD, String type, String lastDownloaded) {
		this.iD = iD;
		this.type = type;
		this.lastDownloaded = lastDownloaded;
	}

	public String getiD() {
		return iD;
	}

	public String getType() {
		return type;
	}

	public String getLastDownloaded() {
		return lastDownloaded;
	}
}
