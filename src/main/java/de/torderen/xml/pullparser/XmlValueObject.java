/*
 * Path object that keeps a single extracted string for one registered path.
 */
package de.torderen.xml.pullparser;

public class XmlValueObject extends XmlPathObject {
	protected String value;

	@Override
	public void setValue(String val) {
		value = val;
		// Clearing empty makes the parser skip later matches, so the first value found is kept.
		empty = false;
	}
	
	@Override
  protected XmlValueObject getCopy() {
    // The copy carries the template's id, so results can be looked up by the id returned at
    // registration.
    XmlValueObject obj = new XmlValueObject(false);

    // Fill object with data of this
    obj.id = this.id;
    obj.path = this.path;
    obj.attribute = this.attribute;
    obj.pathCondition = this.pathCondition;
    obj.attributeCondition = this.attributeCondition;
    obj.conditionValue = this.conditionValue;
    obj.value = this.value;
    obj.active = this.active;
    obj.conditionFulfilled = this.conditionFulfilled;
    obj.empty = this.empty;

    return obj;
  }


	public XmlValueObject() {
	  super();
	}
	
	private XmlValueObject(boolean baseConstrutorOfAdd) {
	  super(baseConstrutorOfAdd);
	}
	
}
