/*
 * Treats articles as equal when their ids are equal, ignoring every other field.
 */
package com.dravirex.engine.info;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

public class DravirexEngineArticle extends DravirexEngineBean{
	
	public DravirexEngineArticle() {}    
	
	public DravirexEngineArticle(String tile, boolean sectionHeader) {
		super(tile, sectionHeader);
	}

	@Override
	public boolean equals(Object object) {
        boolean sameSame = false;

        if (object instanceof DravirexEngineArticle) {
            DravirexEngineArticle article = (DravirexEngineArticle) object;
            // The argument's id must not be null, because equals is called on it. An object of any
            // other type is never equal.
            if(article.getId().equals(this.getId())){
            	sameSame = true;
            }
        }

        return sameSame;
    }	
}
