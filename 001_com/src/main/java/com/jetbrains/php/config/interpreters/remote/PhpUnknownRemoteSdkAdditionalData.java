package com.jetbrains.php.config.interpreters.remote;

import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * The additional data of a remote interpreter that no installed remote support can read: besides the common PHP
 * settings it keeps the stored element as it was, so saving writes the same settings back.
 */
public class PhpUnknownRemoteSdkAdditionalData extends PhpSdkAdditionalData {
  private final Element myStoredElement;

  private PhpUnknownRemoteSdkAdditionalData(@NotNull Element storedElement) {
    // The element is cloned, so later changes to the caller's element do not alter what is saved.
    myStoredElement = storedElement.clone();
  }

  public static @NotNull PhpUnknownRemoteSdkAdditionalData loadRemote(@NotNull Element element) {
    PhpUnknownRemoteSdkAdditionalData data = new PhpUnknownRemoteSdkAdditionalData(element);
    // The common PHP settings are read from the same element that is kept whole.
    load(data, element);
    return data;
  }

  @Override
  public void save(@NotNull Element rootElement) {
    // Copies of the stored attributes and children are written out, so the stored element stays
    // the same across repeated saves.
    for (Attribute attribute : myStoredElement.getAttributes()) {
      rootElement.setAttribute(attribute.clone());
    }
    for (Element child : myStoredElement.getChildren()) {
      rootElement.addContent(child.clone());
    }
  }

  @Override
  public @NotNull PhpSdkAdditionalData copy() {
    // The constructor clones the element again, so copies never share it. copyTo carries over the
    // common settings.
    PhpUnknownRemoteSdkAdditionalData data = new PhpUnknownRemoteSdkAdditionalData(myStoredElement);
    copyTo(data);
    return data;
  }
}
