package com.dravirex.engine.regionactivity;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

/**
 * Adds nothing of its own; both constructors only forward to DravirexEngineBean.
 */
public class DravirexEngineRegion extends DravirexEngineBean {

	public DravirexEngineRegion() {}
	
	public DravirexEngineRegion(String tile, boolean sectionHeader) {
		super(tile, sectionHeader);
	}
	
}
