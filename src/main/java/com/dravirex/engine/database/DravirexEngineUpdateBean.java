package com.dravirex.engine.database;

/** Progress of an update task, published to its progress dialog. */
public class DravirexEngineUpdateBean {

	public int value;
	public String text;
	public boolean intermediate;
}
