// Stand-in for the platform's Language: a named language, registered by id, with an optional base language.
package com.intellij.lang;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Language extends UserDataHolderBase {
  private static final Map<String, Language> ourRegisteredIDs = new ConcurrentHashMap<>();
  public static final Language ANY = new Language("") {
  };

  private final Language myBaseLanguage;
  private final String myID;

  protected Language(String id) {
    this(id, new String[0]);
  }

  /**
   * The mime types are dropped here, while the platform keeps them and returns them from
   * getMimeTypes.
   */
  protected Language(String id, String... mimeTypes) {
    this(null, id, mimeTypes);
  }

  protected Language(Language baseLanguage, String id, String... mimeTypes) {
    myBaseLanguage = baseLanguage;
    myID = id;
    // A second instance of an already registered class passes without error here and stays
    // unregistered, because putIfAbsent keeps the first instance for the id; the platform reports
    // a second instance of a language class as an error.
    Language existing = ourRegisteredIDs.putIfAbsent(id, this);
    if (existing != null && existing.getClass() != getClass()) {
      throw new IllegalStateException("Language with ID '" + id + "' is already registered: " + existing.getClass());
    }
  }

  public static Language findLanguageByID(String id) {
    return id == null ? null : ourRegisteredIDs.get(id);
  }

  public static Collection<Language> getRegisteredLanguages() {
    return List.copyOf(ourRegisteredIDs.values());
  }

  @SuppressWarnings("unchecked")
  public static <T extends Language> T findInstance(Class<T> klass) {
    for (Language language : ourRegisteredIDs.values()) {
      if (language.getClass() == klass) return (T)language;
    }
    return null;
  }

  public String getID() {
    return myID;
  }

  public String getDisplayName() {
    return myID;
  }

  public Language getBaseLanguage() {
    return myBaseLanguage;
  }

  public boolean isCaseSensitive() {
    return false;
  }

  public LanguageFileType getAssociatedFileType() {
    return com.intellij.openapi.fileTypes.FileTypeManager.getInstance().findFileTypeByLanguage(this);
  }

  public final boolean isKindOf(Language another) {
    for (Language l = this; l != null; l = l.getBaseLanguage()) {
      if (l.equals(another)) return true;
    }
    return false;
  }

  public final boolean isKindOf(String anotherLanguageId) {
    Language another = findLanguageByID(anotherLanguageId);
    return another != null && isKindOf(another);
  }

  @Override
  public String toString() {
    return "Language: " + myID;
  }

  /** Whether this is the language itself (not one of its dialects). */
  public final boolean is(Language another) {
    return this == another;
  }
}
