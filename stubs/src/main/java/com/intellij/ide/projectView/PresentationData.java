// Stand-in for the platform's PresentationData: a text, a location and an icon to show an item with.
package com.intellij.ide.projectView;

import com.intellij.navigation.ItemPresentation;

import javax.swing.Icon;

/**
 * Only the text, location, icon and text attributes key are kept in this stub, unlike the
 * platform's class, which also holds coloured text fragments and a tooltip.
 */
public class PresentationData implements ItemPresentation {
  private String myPresentableText;
  private String myLocationString;
  private Icon myIcon;
  private com.intellij.openapi.editor.colors.TextAttributesKey myAttributesKey;

  public PresentationData() {
  }

  public PresentationData(String presentableText, String locationString, Icon icon, Object attributesKey) {
    myPresentableText = presentableText;
    myLocationString = locationString;
    myIcon = icon;
    // Takes any object and keeps it only when it is a TextAttributesKey, giving null for anything
    // else, where the platform's constructor takes a TextAttributesKey itself.
    myAttributesKey = attributesKey instanceof com.intellij.openapi.editor.colors.TextAttributesKey key ? key : null;
  }

  @Override
  public String getPresentableText() {
    return myPresentableText;
  }

  public void setPresentableText(String text) {
    myPresentableText = text;
  }

  @Override
  public String getLocationString() {
    return myLocationString;
  }

  public void setLocationString(String location) {
    myLocationString = location;
  }

  @Override
  public Icon getIcon(boolean unused) {
    return myIcon;
  }

  public void setIcon(Icon icon) {
    myIcon = icon;
  }

  /** The colours the text is shown in (the host prints no colours). */
  public void setAttributesKey(com.intellij.openapi.editor.colors.TextAttributesKey attributesKey) {
    myAttributesKey = attributesKey;
  }

  public com.intellij.openapi.editor.colors.TextAttributesKey getTextAttributesKey() {
    return myAttributesKey;
  }
}
