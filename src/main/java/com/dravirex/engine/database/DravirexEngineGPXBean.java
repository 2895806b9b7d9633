/*
 * Holds an id, a URL and a last-update string, set only by the constructor.
 */
package com.dravirex.engine.database;

public class DravirexEngineGPXBean {

	private String id;
	private String url;
	private String lastUpdate;

	public DravirexEngineGPXBean(String id, String url, String lastUpdate) {
		this.id = id;
		this.url = url;
		this.lastUpdate = lastUpdate;
	}
}
