package de.torderen.xml.pullparser;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** A path definition of a parser (and, in its copies, the value found); equal by definition fields only. */
public abstract class XmlPathObject {
	private static final AtomicInteger nextId = new AtomicInteger();

	protected int id;
	protected String path;
	protected String attribute;
	protected String pathCondition;
	protected String attributeCondition;
	protected String conditionValue;
	protected boolean active = false;
	protected boolean conditionFulfilled = false;
	protected boolean empty = true;

	public XmlPathObject() {
		this(true);
	}

	protected XmlPathObject(boolean baseConstrutorOfAdd) {
		if (baseConstrutorOfAdd) {
			id = nextId.incrementAndGet();
		}
	}

	public abstract void setValue(String val);

	protected abstract XmlPathObject getCopy();

	@Override
	public int hashCode() {
		return Arrays.hashCode(definition());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof XmlPathObject))
			return false;
		return Arrays.equals(definition(), ((XmlPathObject) obj).definition());
	}

	/** The definition fields (java.util.Objects needs API 19; the manifest allows 14). */
	private Object[] definition() {
		return new Object[] { path, attribute, pathCondition, attributeCondition, conditionValue };
	}
}
