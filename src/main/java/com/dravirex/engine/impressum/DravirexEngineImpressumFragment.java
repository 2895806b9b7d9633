/*
 * Builds the path of the localized impressum page for the content web view: the "impressum" base
 * folder, then "/impressum-", the language code from the core utilities, and ".html". Page views
 * are tracked under a fixed name.
 */
package com.dravirex.engine.impressum;

import com.dravirex.engine.utils.DravirexEngineContentWebView;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

public class DravirexEngineImpressumFragment extends DravirexEngineContentWebView{
	
	@Override
	public String getWebViewFileName() {
		return getWebViewBaseFolderName() + "/impressum-"+ DravirexEngineCoreUtils.getSupportedLanguages() + ".html";
	}
	
	
	@Override
	public String getTrackingName() {
		return "/impressum_android";
	}
	
	@Override
	public String getWebViewBaseFolderName() {
		return "impressum";
	}
}
