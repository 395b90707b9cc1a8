// Stand-in for the platform's JDOM fork (org.jdom.JDOMException): a document could not be read.
package org.jdom;

public class JDOMException extends Exception {
  public JDOMException(String message) {
    super(message);
  }

  public JDOMException(String message, Throwable cause) {
    super(message, cause);
  }
}
