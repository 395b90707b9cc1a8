// Stand-in for the platform's ColorSettingsPage: a language's page of colour settings — the keys it lists and a demo
// text coloured by its highlighter (tags in the demo text mark ranges painted with the keys the tag map names).
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;

import java.util.Map;

public interface ColorSettingsPage {
  SyntaxHighlighter getHighlighter();

  String getDemoText();

  Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap();

  AttributesDescriptor[] getAttributeDescriptors();

  String getDisplayName();
}
