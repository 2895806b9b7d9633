/*
 * Path object that gathers every match into a list rather than keeping only the first.
 */
package de.torderen.xml.pullparser;

import java.util.ArrayList;

public class XmlListObject extends XmlPathObject {
	protected ArrayList<String> values = new ArrayList<String>();

	@Override
	public void setValue(String val) {
		values.add(val);
		// Keeping empty true lets the parser's empty checks pass again, so each later match is
		// appended.
		empty = true;
	}

	@Override
	protected XmlListObject getCopy() {
	  XmlListObject obj = new XmlListObject(false);

	  // Fill object with data of this
	  obj.id = this.id;
	  obj.path = this.path;
	  obj.attribute = this.attribute;
	  obj.pathCondition = this.pathCondition;
	  obj.attributeCondition = this.attributeCondition;
	  obj.conditionValue = this.conditionValue;
	  // The clone gives each copy its own list, so values collected for one root element do not
	  // reach the template or other copies.
	  obj.values = (ArrayList<String>) this.values.clone();
	  obj.active = this.active;
	  obj.conditionFulfilled = this.conditionFulfilled;
	  obj.empty = this.empty;

	  return obj;
	}

	
	public XmlListObject() {
		super();
	}
	
	/**
	 * Private constructor used only by getCopy; it forwards false to the parent constructor.
	 */
	private XmlListObject(boolean baseConstrutorOfAdd) {
		super(baseConstrutorOfAdd);
	}

}
