/*
 * Extracts values from XML in one streaming pass with an XmlPullParser. Callers register paths
 * relative to a root path, and startParsing walks the document keeping the current element path as
 * slash-joined names. At each element at or below the root it takes copies of matching registered
 * objects, fills them from attributes or text, and when the root element closes stores them by id
 * in an XMLRootPathObject. setRootPath has to run before any add method since the root is prefixed
 * at registration, and a document source must be set before startParsing. equals and hashCode
 * cover id, registered paths and root path so T21XmlManager can spot repeat requests.
 */
package de.torderen.xml.pullparser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class T21XmlParser implements IT21XmlParser {

	/**
	 * This list contains all defined XPaths.
	 */
	private ArrayList<XmlPathObject> pathObjects = new ArrayList<XmlPathObject>();

	private XmlPullParser xpp;
	private String rootPath;
	private String id;
	/**
	 * Replaced by a new list at the start of each startParsing call.
	 */
	private ArrayList<XMLRootPathObject> finishedRootObjects;

	/**
	 * The stream and the URL are kept so reset can reopen whichever source was set.
	 */
	private InputStream is;
	private String url;

	@Override
	public void setDocumentId(String id) {
		this.id = id;
	}

	@Override
	public void setDocument(InputStream is) {

		try {
			this.is = is;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();

			// A null encoding leaves encoding detection to the pull parser.
			xpp.setInput(is, null);
		} catch (XmlPullParserException e) {
			e.printStackTrace();

		}

	}

	@Override
	public void setDocumentUrl(String url) {
		this.url = url;
		// Prüfen ob die URL für das Internet ist oder als Datei geladen
		// werden soll
		if (url.startsWith("http://") || url.startsWith("https://")) {
			try {
				URL urlObj = new URL(url);

				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				xpp = factory.newPullParser();

				xpp.setInput(urlObj.openStream(), null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				File f = new File(url);
				FileInputStream fis = new FileInputStream(f);

				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				xpp = factory.newPullParser();

				xpp.setInput(fis, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	@Override
	public int addPath(String xPath, String attribute) {
		XmlValueObject obj = new XmlValueObject();
		// Example: root "/tours/tour" and xPath "/name" give "/tours/tour/name"; if setRootPath
		// has not run, the concatenation starts with the text "null".
		obj.path = this.rootPath + xPath;
		obj.attribute = attribute;

		pathObjects.add(obj);
		return obj.id;
	}

	@Override
	public int addPathCondition(String pathCondition,
			String attributeCondition, String conditionValue, String xPath,
			String attribute) {

		XmlValueObject obj = new XmlValueObject();
		// Example: root "/r", pathCondition "/item", xPath "/name" give path "/r/item/name" and
		// condition path "/r/item", so xPath is relative to the condition element.
		obj.path = this.rootPath + pathCondition + xPath;
		obj.attribute = attribute;
		obj.pathCondition = this.rootPath + pathCondition;
		obj.attributeCondition = attributeCondition;
		obj.conditionValue = conditionValue;

		pathObjects.add(obj);
		return obj.id;
	}

	@Override
	public int addPathForValueList(String xPath, String attribute) {

		XmlListObject obj = new XmlListObject();
		obj.path = this.rootPath + xPath;
		obj.attribute = attribute;

		pathObjects.add(obj);
		return obj.id;
	}

	@Override
	public void startParsing() {


		try {

			int eventType = xpp.getEventType();
			// Used as a stack of element names: START_TAG appends a segment and END_TAG cuts the
			// last one.
			StringBuffer path = new StringBuffer(1024);
			String currentPath = "";

			// Objekt für ein komplettes Root-Objekt
			XMLRootPathObject curRootObj = null;
			finishedRootObjects = new ArrayList<XMLRootPathObject>();
			HashSet<XmlPathObject> curPathObjects = new HashSet<XmlPathObject>();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					path.append("/");
					path.append(xpp.getName());
					currentPath = path.toString();

					// Neues Objekt beim Root-Pfad erzeugen
					if (currentPath.toString().equals(rootPath)) {
						curRootObj = new XMLRootPathObject();
					}

					// Only elements at or below the root are matched; the startsWith test already
					// includes the equal case.
					if (currentPath.equals(rootPath)
							|| currentPath.toString().startsWith(rootPath)) {

						// 1.) Objekte in das Set holen
						for (XmlPathObject o : pathObjects) {

							if (o.path.equals(currentPath)
									|| (o.pathCondition != null && o.pathCondition
											.equals(currentPath))) {

								// Das Objekt nur in das Set hinzufügen, wenn
								// es
								// nicht schon drin ist
								if (!curPathObjects.contains(o)) {
									curPathObjects.add(o.getCopy());
								}
							}
						}

						// Frage alle die Objekte ab, ob der Pfad übereinstimmt
						// und setze dort auf active=true!
						for (XmlPathObject o : curPathObjects) {

							if (o.path.equals(currentPath)
									|| (o.pathCondition != null && o.pathCondition
											.equals(currentPath))) {
								o.active = true;
							} else {
								o.active = false;
							}

							// Do we have a simple value path?
							if (o.pathCondition == null
									&& o.attribute != null && o.active
									&& o.path.equals(currentPath) && o.empty) {
								o.setValue(xpp.getAttributeValue(null,
										o.attribute));
							}

							// Do we need to lookup for a condition attribute
							// value
							// && still have to find it?
							if (o.conditionFulfilled == false) {
								if (o.pathCondition != null
										&& o.pathCondition.equals(currentPath)
										&& o.attributeCondition != null) {
									String conditionAttrValue = xpp
											.getAttributeValue(null,
													o.attributeCondition);
									if (o.conditionValue
											.equals(conditionAttrValue)) {
										o.conditionFulfilled = true;
									}
								}
							}

							// Do we have a value path that needs an attribute
							// condition fulfilled first?
							if (o.pathCondition != null
									&& o.conditionFulfilled
									&& o.attribute != null && o.active
									&& o.path.equals(currentPath) && o.empty) {
								o.setValue(xpp.getAttributeValue(null,
										o.attribute));
							}
						}
					}

				} else if (eventType == XmlPullParser.TEXT) {

					// currentPath is the innermost open element, so text seen after a child closes
					// is checked against the parent's path.
					for (XmlPathObject o : curPathObjects) {

						// Do we have a simple value path?
						if (o.pathCondition == null && o.attribute == null
								&& o.active && o.path.equals(currentPath)
								&& o.empty) {
							o.setValue(xpp.getText());
						}

						// Do we need to lookup for a condition text value
						// && still have to find it?
						if (o.pathCondition != null
								&& o.attributeCondition == null
								&& o.pathCondition.equals(currentPath)) {
							String conditionValue = xpp.getText();
							if (o.conditionValue.equals(conditionValue)) {
								o.conditionFulfilled = true;
							}
						}

						// Do we have a value path that needs a condition and
						// attribut to be fulfilled first?
						if (o.conditionFulfilled && o.attribute == null
								&& o.active && o.path.equals(currentPath)
								&& o.empty) {
							o.setValue(xpp.getText());
						}
					}

				} else if (eventType == XmlPullParser.END_TAG) {

					// Wenn ein altes Objekt komplett durch ist, dann speichere
					// das geparste Objekt in der Liste mit ab und beginne
					// ein neues Set
					if (rootPath.equals(currentPath)) {
						for (XmlPathObject o : curPathObjects) {
							curRootObj.pathObjectMap.put(o.id, o);
						}

						finishedRootObjects.add(curRootObj);
						curPathObjects = new HashSet<XmlPathObject>();
					}

					// Setze das Objekt dieses Pfades auf False
					for (XmlPathObject o : curPathObjects) {

						if (o.path.equals(currentPath)) {
							o.active = false;
						}
					}

					// Pops the last segment, e.g. "/r/item/name" becomes "/r/item".
					int index = path.lastIndexOf("/");
					path.replace(index, path.length(), "");

					currentPath = path.toString();
				}

				eventType = xpp.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<XMLRootPathObject> getRootObjects() {
		return finishedRootObjects;
	}

	/**
	 * Matches equals; the path list is compared as an ArrayList, so registration order affects
	 * both.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((pathObjects == null) ? 0 : pathObjects.hashCode());
		result = prime * result
				+ ((rootPath == null) ? 0 : rootPath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof T21XmlParser))
			return false;
		T21XmlParser other = (T21XmlParser) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (pathObjects == null) {
			if (other.pathObjects != null)
				return false;
		} else if (!pathObjects.equals(other.pathObjects))
			return false;
		if (rootPath == null) {
			if (other.rootPath != null)
				return false;
		} else if (!rootPath.equals(other.rootPath))
			return false;
		return true;
	}

	/**
	 * Builds a probe value object the same way addPath does and finds an equal registered object
	 * with indexOf; returns null when none matches.
	 */
	protected XmlPathObject getPathObject(String xPath, String attribute) {

		XmlValueObject obj = new XmlValueObject();
		obj.path = this.rootPath + xPath;
		obj.attribute = attribute;

		int index = pathObjects.indexOf(obj);

		if (index >= 0 && index < pathObjects.size()) {
			return pathObjects.get(index);
		}

		return null;
	}

	/**
	 * Probe for conditional paths, built exactly as addPathCondition builds its object.
	 */
	protected XmlPathObject getPathObject(String pathCondition,
			String attributeCondition, String conditionValue, String xPath,
			String attribute) {

		// Create Object for comparison...
		XmlValueObject obj = new XmlValueObject();
		obj.path = this.rootPath + pathCondition + xPath;
		obj.attribute = attribute;
		obj.pathCondition = this.rootPath + pathCondition;
		obj.attributeCondition = attributeCondition;
		obj.conditionValue = conditionValue;

		// Try to find existing object
		int index = pathObjects.indexOf(obj);

		if (index >= 0 && index < pathObjects.size()) {
			return pathObjects.get(index);
		}
		return null;
	}

	/**
	 * Adds the given object itself, so T21XmlManager can share an object, and its id, with an
	 * earlier parser.
	 */
	protected void addPathObject(XmlPathObject obj) {
		pathObjects.add(obj);
	}

	/**
	 * Clears templates and results, then reopens the source, using the stream if one was set,
	 * otherwise the URL.
	 */
	@Override
	public void reset() {

		if (pathObjects != null) {
			pathObjects.clear();
		}

		if (finishedRootObjects != null) {
			finishedRootObjects.clear();
		}

		if (is != null) {
			setDocument(is);
		} else if (url != null) {
			setDocumentUrl(url);
		}
	}
}
