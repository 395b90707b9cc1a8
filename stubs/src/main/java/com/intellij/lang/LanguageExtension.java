// Stand-in for the platform's LanguageExtension: the extensions registered under one point for a language
// (their "language" attribute), looked up along the language's base languages.
package com.intellij.lang;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;

import java.util.ArrayList;
import java.util.List;

public class LanguageExtension<T> {
  private final String myName;

  public LanguageExtension(String epName) {
    myName = epName;
  }

  public String getName() {
    return myName;
  }

  public T forLanguage(Language language) {
    List<T> all = allForLanguage(language);
    return all.isEmpty() ? null : all.get(0);
  }

  @SuppressWarnings("unchecked")
  public List<T> allForLanguage(Language language) {
    List<T> result = new ArrayList<>();
    for (Language l = language; l != null; l = l.getBaseLanguage()) {
      if (ApplicationManager.getApplication() == null) continue;
      List<Declaration> declarations = PluginManagerCore.getExtensions(myName);
      List<Object> extensions = ExtensionsAreaImpl.getExtensions(myName);
      for (int i = 0; i < declarations.size() && i < extensions.size(); i++) {
        if (l.getID().equals(declarations.get(i).get("language"))) result.add((T)extensions.get(i));
      }
    }
    return result;
  }
}
