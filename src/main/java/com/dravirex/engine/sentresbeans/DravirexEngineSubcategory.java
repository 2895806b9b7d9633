/*
 * Serializable pair of an id and a name, equal and hashed by id alone. String.valueOf turns a null
 * id into "null", so two null ids are equal, and a null id also equals the text "null".
 */
package com.dravirex.engine.sentresbeans;

import java.io.Serializable;

public class DravirexEngineSubcategory implements Serializable {

	private static final long serialVersionUID = 1L;

	private String catID;
	private String catName;

	public DravirexEngineSubcategory(String catID, String catName) {
		this.catID = catID;
		this.catName = catName;
	}

	public String getCatID() {
		return catID;
	}

	public String getCatName() {
		return catName;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof DravirexEngineSubcategory && String.valueOf(catID).equals(String.valueOf(((DravirexEngineSubcategory) object).catID));
	}

	@Override
	public int hashCode() {
		return String.valueOf(catID).hashCode();
	}
}
