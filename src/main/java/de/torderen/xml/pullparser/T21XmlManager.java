/*
 * Wraps T21XmlParser in a single shared instance that skips a parse when a new request describes
 * the same document and paths as the last one. setDocumentId must come first, because it creates
 * the fresh parser that every other setter and add method writes to; then the source, the root
 * path, the paths, startParsing and getRootObjects follow. Each add method looks up a matching
 * object in the previous parser under the same root path and registers that very object in the new
 * one, so ids and list equality carry over. startParsing then compares the two parsers with equals
 * and parses only when they differ.
 */
package de.torderen.xml.pullparser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * This greedy parser makes reuse of an old parser if it contains all necessary information.
 */
public class T21XmlManager implements IT21XmlParser {

	private static T21XmlManager singletonInstance;
	/**
	 * Parser whose results getRootObjects returns; stays null until the first startParsing call.
	 */
	private T21XmlParser lastParser = null;
	/**
	 * Parser being configured for the current request; replaced by each setDocumentId call.
	 */
	private T21XmlParser newParser = null;
	private String newRootPath = null;
	private String lastRootPath = null;

	private T21XmlManager() {
	}

	public static T21XmlManager getInstance() {
		if (singletonInstance == null) {
			singletonInstance = new T21XmlManager();
		}
		return singletonInstance;
	}

	@Override
	public void setDocumentId(String id) {
		// newRootPath is cleared too, so a root path from the previous request cannot make
		// sameRootPath match before setRootPath runs.
		newParser = new T21XmlParser();
		newRootPath = null;
		newParser.setDocumentId(id);
	}

	@Override
	public void setDocument(InputStream is) {
		newParser.setDocument(is);

	}

	@Override
	public void setDocumentUrl(String url) {
		newParser.setDocumentUrl(url);
	}

	@Override
	public void setRootPath(String rootPath) {
		newRootPath = rootPath;
		newParser.setRootPath(rootPath);
	}

	@Override
	public int addPath(String xPath, String attribute) {

		// Reuse needs the same root path because stored paths already include it as a prefix;
		// returning the old object's id keeps ids handed to callers valid for the reused results.
		if (lastParser != null && sameRootPath()) {
			XmlPathObject obj = lastParser.getPathObject(xPath, attribute);

			// Only a value object is reused here; if the match is a list object, a new value
			// object is registered instead.
			if (obj != null && obj instanceof XmlValueObject) {
				newParser.addPathObject(obj);
				return obj.id;
			}
		}

		return newParser.addPath(xPath, attribute);
	}

	@Override
	public int addPathCondition(String pathCondition,
			String attributeCondition, String conditionValue, String xPath,
			String attribute) {
		if (lastParser != null && sameRootPath()) {
			XmlPathObject obj = lastParser.getPathObject(pathCondition,
					attributeCondition, conditionValue, xPath, attribute);
			if (obj != null && obj instanceof XmlValueObject) {
				newParser.addPathObject(obj);
				return obj.id;
			}
		}
		return newParser.addPathCondition(pathCondition, attributeCondition,
				conditionValue, xPath, attribute);
	}

	@Override
	public int addPathForValueList(String xPath, String attribute) {
		if (lastParser != null && sameRootPath()) {
			XmlPathObject obj = lastParser.getPathObject(xPath, attribute);
			// The list variant reuses only list objects, so a value and a list on the same path
			// stay distinct.
			if (obj != null && obj instanceof XmlListObject) {
				newParser.addPathObject(obj);
				return obj.id;
			}
		}
		return newParser.addPathForValueList(xPath, attribute);
	}

	@Override
	public void startParsing() {

		// equals compares document id, the registered path list and the root path; when all match,
		// newParser is never parsed and lastParser's results stay current.
		if (!newParser.equals(lastParser)) {
			newParser.startParsing();
			lastParser = newParser;
			lastRootPath = newRootPath;
			System.out.println("Anderer Parser -> Neues Parsen!");
		} else {
			System.out.println("GLEICHER PARSER -> Reuse!");
		}
	}

	@Override
	public ArrayList<XMLRootPathObject> getRootObjects() {
		return lastParser.getRootObjects();
	}

	@Override
	public void reset() {
		// Skipped when the new parser is the reused last parser, so reset does not wipe the
		// results getRootObjects still returns.
		if(newParser != null && newParser != lastParser)
		newParser.reset();

	}

	private boolean sameRootPath() {
		// Two null root paths count as the same.
		return lastRootPath == null ? newRootPath == null : lastRootPath.equals(newRootPath);
	}

}
