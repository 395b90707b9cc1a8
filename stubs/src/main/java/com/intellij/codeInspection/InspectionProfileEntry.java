// Stand-in for the platform's InspectionProfileEntry: an inspection's names, group, options and their storage.
package com.intellij.codeInspection;

import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.options.OptionController;
import com.intellij.configurationStore.XmlSerializer;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import org.jdom.Element;

public abstract class InspectionProfileEntry {
  private static final String INSPECTION_SUFFIX = "Inspection";

  /** The id of the inspection: its class name without the "Inspection" ending. */
  public String getShortName() {
    String name = getClass().getSimpleName();
    return name.endsWith(INSPECTION_SUFFIX) ? name.substring(0, name.length() - INSPECTION_SUFFIX.length()) : name;
  }

  public String getDisplayName() {
    return getShortName();
  }

  /** The id problems are suppressed under (the short name). */
  public String getID() {
    return getShortName();
  }

  /** Whether a registered suppressor suppresses this inspection at the element (e.g. a noinspection comment). */
  public boolean isSuppressedFor(com.intellij.psi.PsiElement element) {
    // Every registered suppressor is asked; the platform asks only those for the element's
    // language.
    for (InspectionSuppressor suppressor : com.intellij.openapi.extensions.ExtensionPointName.<InspectionSuppressor>create("com.intellij.lang.inspectionSuppressor").getExtensionList()) {
      if (suppressor.isSuppressedFor(element, getID())) return true;
    }
    return false;
  }

  public String getGroupDisplayName() {
    return "";
  }

  public String[] getGroupPath() {
    String group = getGroupDisplayName();
    return group.isEmpty() ? new String[0] : new String[]{group};
  }

  public boolean isEnabledByDefault() {
    return false;
  }

  /** The options the inspection offers: none unless it says so. */
  public OptPane getOptionsPane() {
    return OptPane.EMPTY;
  }

  /** Reads and writes the options through the fields of the same names. */
  public OptionController getOptionController() {
    return OptionController.fieldsOf(this);
  }

  public void readSettings(Element node) throws InvalidDataException {
    XmlSerializer.deserializeInto(node, this);
  }

  public void writeSettings(Element node) throws WriteExternalException {
    XmlSerializer.serializeObjectInto(this, node);
  }
}
