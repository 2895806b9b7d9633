/*
 * Holds one finished root element's extracted objects, keyed by the ids the add methods returned,
 * and reads them back as a string or a list with empty fallbacks.
 */
package de.torderen.xml.pullparser;

import java.util.ArrayList;
import java.util.HashMap;

public class XMLRootPathObject {
	protected HashMap<Integer, XmlPathObject> pathObjectMap = new HashMap<Integer, XmlPathObject>();

	// Liefert den Wert eines bestimmten Pfades
	public String getValue(int id) {
		XmlPathObject val = pathObjectMap.get(id);
		if (val != null && val instanceof XmlValueObject) {
			XmlValueObject xmlVal = (XmlValueObject) val;
			if (xmlVal.value != null) {
				return xmlVal.value;
			}
		}
		return "";
	}

	/**
	 * Returns a new empty list for an absent id or a value object; otherwise the stored list
	 * itself.
	 */
	public ArrayList<String> getListValue(int id) {
		XmlPathObject val = pathObjectMap.get(id);
		if (val != null && val instanceof XmlListObject) {
			XmlListObject xmlVal = (XmlListObject) val;
			if (xmlVal.values != null) {
				return xmlVal.values;
			}
		}

		return new ArrayList<String>();
	}

}
