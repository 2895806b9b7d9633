/*
 * Parser contract used in this order: set a document and a root path, add paths (each returning an
 * index), call startParsing, then read values by index from getRootObjects.
 */
package de.torderen.xml.pullparser;

import java.io.InputStream;
import java.util.ArrayList;

public interface IT21XmlParser {

	void setDocumentId(String id);

	void setDocument(InputStream is);

	void setDocumentUrl(String url);

	void setRootPath(String rootPath);

	int addPath(String xPath, String attribute);

	int addPathCondition(String pathCondition, String attributeCondition, String conditionValue, String xPath,
			String attribute);

	int addPathForValueList(String xPath, String attribute);

	void startParsing();

	ArrayList<XMLRootPathObject> getRootObjects();

	void reset();
}
