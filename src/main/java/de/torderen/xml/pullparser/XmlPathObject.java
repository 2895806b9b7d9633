package de.torderen.xml.pullparser;

import java.util.Objects;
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
		return Objects.hash(path, attribute, pathCondition, attributeCondition, conditionValue);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof XmlPathObject))
			return false;
		XmlPathObject other = (XmlPathObject) obj;
		return Objects.equals(path, other.path) && Objects.equals(attribute, other.attribute)
				&& Objects.equals(pathCondition, other.pathCondition)
				&& Objects.equals(attributeCondition, other.attributeCondition)
				&& Objects.equals(conditionValue, other.conditionValue);
	}
}
