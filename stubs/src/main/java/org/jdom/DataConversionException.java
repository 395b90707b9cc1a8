// Stand-in for the platform's JDOM fork (org.jdom.DataConversionException): an attribute's value is not of the type asked.
package org.jdom;

public class DataConversionException extends JDOMException {
  public DataConversionException(String name, String type) {
    super("The value of " + name + " could not be converted to " + type);
  }
}
