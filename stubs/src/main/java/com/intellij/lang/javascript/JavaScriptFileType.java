// Stand-in for the JavaScript plug-in's file type (.js files).
package com.intellij.lang.javascript;

import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

public class JavaScriptFileType extends LanguageFileType {
  public static final JavaScriptFileType INSTANCE = new JavaScriptFileType();

  protected JavaScriptFileType() {
    super(JavascriptLanguage.INSTANCE);
  }

  @Override
  public String getName() {
    return "JavaScript";
  }

  @Override
  public String getDescription() {
    return "JavaScript";
  }

  @Override
  public String getDefaultExtension() {
    return "js";
  }

  @Override
  public Icon getIcon() {
    // No icon here; the plug-in's file type has one.
    return null;
  }
}
