// Stand-in for the platform's HTMLComposer: writes the HTML that describes a reference-graph node in the results.
package com.intellij.codeInspection;

import com.intellij.codeInspection.reference.RefEntity;

public abstract class HTMLComposer {
  public abstract void compose(StringBuilder buf, RefEntity refEntity);

  public static void appendHeading(StringBuilder buf, String name) {
    buf.append("<p class=\"problem-description-group\">").append(name).append("</p>");
  }

  public static void startList(StringBuilder buf) {
    buf.append("<ul>");
  }

  public static void doneList(StringBuilder buf) {
    buf.append("</ul>");
  }

  public static void startListItem(StringBuilder buf) {
    buf.append("<li>");
  }

  public static void doneListItem(StringBuilder buf) {
    buf.append("</li>");
  }
}
