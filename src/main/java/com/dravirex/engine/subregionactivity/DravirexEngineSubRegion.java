/*
 * Adds no fields; it gives the sub-region screen its own row type on top of the shared entry bean.
 */
package com.dravirex.engine.subregionactivity;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

public class DravirexEngineSubRegion extends DravirexEngineBean
{
	public DravirexEngineSubRegion() 
	{

	}	
	
	public DravirexEngineSubRegion(String tile, boolean sectionHeader) 
	{
		super(tile, sectionHeader);
	}

	
}
