/*
 * Immutable settings entry: a numeric id, its text and a numeric button text id, set once by the
 * constructor and only read afterwards.
 */
package com.dravirex.engine.settings;

public class DravirexEngineSettingsBean 
{
	private String text;
	private int id;
	private int buttonTextId;

	public String getText()
	{
	    return text;
	}

	public int getId()
	{
	    return id;
	}
	
	public int getButtonText()
	{
	    return this.buttonTextId;
	}
	
	public DravirexEngineSettingsBean(int id, String text, int button_text_id) 
	{
		this.text = text;
	    this.id = id;
	    this.buttonTextId = button_text_id;
	}
	
}
