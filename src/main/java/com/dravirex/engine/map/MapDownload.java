/*
 * Public-field holder pairing a name, a Long size and a URL string.
 */
package com.dravirex.engine.map;

public class MapDownload {
	
	public String name;
	public Long size;
	public String url;

}
