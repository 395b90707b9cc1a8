// Stand-in for the platform's LanguageExtension: the extensions registered under one point for a language
// (their "language" attribute), looked up along the language's base languages.
package com.intellij.lang;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LanguageExtension<T> {
  private final String myName;
  private final Map<Language, List<T>> myCache = new ConcurrentHashMap<>();
  private volatile List<Object> myCachedFrom;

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

  /** The extensions for the language and then for its base languages; kept until the loaded extensions change. */
  public List<T> allForLanguage(Language language) {
    if (ApplicationManager.getApplication() == null) return List.of();
    List<Object> extensions = ExtensionsAreaImpl.getExtensions(myName);
    if (extensions != myCachedFrom) {
      myCache.clear();
      myCachedFrom = extensions;
    }
    return myCache.computeIfAbsent(language, l -> collect(l, extensions));
  }

  @SuppressWarnings("unchecked")
  private List<T> collect(Language language, List<Object> extensions) {
    List<T> result = new ArrayList<>();
    // an extension that could not be created is not in the list: each is matched with its own declaration
    List<Declaration> declarations = ExtensionsAreaImpl.getDeclarations(myName);
    for (Language l = language; l != null; l = l.getBaseLanguage()) {
      for (int i = 0; i < declarations.size() && i < extensions.size(); i++) {
        if (l.getID().equals(declarations.get(i).get("language"))) result.add((T)extensions.get(i));
      }
    }
    return result;
  }
}
