/*
 * Holds a serializable link entry, so a list of them can be passed as an Intent extra. It has
 * default, Italian and English variants of both its text and its URL. Each getter asks the core
 * utilities for the current language code, compared ignoring case. For "it" or "en" it returns
 * that variant when it is non-null, and otherwise the default field. For example, with lang "EN",
 * url "a" and url_en null, getUrl returns "a". Any other language always yields the default, which
 * may itself be null.
 */
package com.dravirex.engine.linklist;

import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.io.Serializable;

public class DravirexEngineLinkListModel implements Serializable{
	
	private static final long serialVersionUID = -5312020263513939550L;

	
	public String text = null;
	public String text_it = null;
	public String text_en = null;
	
	public String url = null;
	public String url_it = null;
	public String url_en = null;
	
	public String getUrl(){
		String _url = url;
		String lang = DravirexEngineCoreUtils.getSupportedLanguages();
		if(lang.equalsIgnoreCase("it")){
			if(url_it != null){
				_url = url_it;
			}
		}
		if(lang.equalsIgnoreCase("en")){
			if(url_en != null){
				_url = url_en;
			}
		}
		
		return _url;
	}
	
	public String getText(){
		String _text = text;
		String lang = DravirexEngineCoreUtils.getSupportedLanguages();
		if(lang.equalsIgnoreCase("it")){
			if(text_it != null){
				_text = text_it;
			}
		}
		if(lang.equalsIgnoreCase("en")){
			if(text_en != null){
				_text = text_en;
			}
		}
		
		return _text;
	}
}
