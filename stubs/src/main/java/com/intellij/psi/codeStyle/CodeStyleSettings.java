// Stand-in for the platform's CodeStyleSettings: one set of indent options used for every file that no registered file
// indent options provider gives options of its own.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class CodeStyleSettings {
  private static final CodeStyleSettings DEFAULTS = new CodeStyleSettings();
  public final CommonCodeStyleSettings.IndentOptions OTHER_INDENT_OPTIONS = new CommonCodeStyleSettings.IndentOptions();
  private final Map<Class<?>, CustomCodeStyleSettings> myCustomSettings = new HashMap<>();
  private final Map<com.intellij.lang.Language, CommonCodeStyleSettings> myCommonSettings = new HashMap<>();
  /** The right margin of languages that set none of their own. */
  public int RIGHT_MARGIN = 120;

  /** A language's common settings of this set, with their defaults when first asked for. */
  public synchronized CommonCodeStyleSettings getCommonSettings(com.intellij.lang.Language language) {
    return myCommonSettings.computeIfAbsent(language, l -> new CommonCodeStyleSettings());
  }

  /** The column lines are wrapped at in the language: its own right margin, or the general one. */
  public int getRightMargin(com.intellij.lang.Language language) {
    int margin = getCommonSettings(language).RIGHT_MARGIN;
    return margin >= 0 ? margin : RIGHT_MARGIN;
  }

  /** A language's own settings of this set, made with their defaults when first asked for. */
  public synchronized <T extends CustomCodeStyleSettings> T getCustomSettings(Class<T> settingsClass) {
    CustomCodeStyleSettings settings = myCustomSettings.get(settingsClass);
    if (settings == null) {
      try {
        settings = settingsClass.getConstructor(CodeStyleSettings.class).newInstance(this);
      }
      catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
        throw new IllegalStateException("Cannot create " + settingsClass.getName(), e);
      }
      myCustomSettings.put(settingsClass, settings);
    }
    return settingsClass.cast(settings);
  }

  /** The indent options of the file: the first a registered provider gives it, else this set's (the callback, asked for
   *  in the platform when they are computed later, is unused). */
  public CommonCodeStyleSettings.IndentOptions getIndentOptionsByFile(Project project, VirtualFile file, TextRange formatRange,
                                                                      boolean ignoreDocOptions, Object callback) {
    if (project != null && file != null) {
      for (FileIndentOptionsProvider provider : FileIndentOptionsProvider.EP_NAME.getExtensionList()) {
        CommonCodeStyleSettings.IndentOptions options = provider.getIndentOptions(project, this, file);
        if (options != null) return options;
      }
    }
    return OTHER_INDENT_OPTIONS;
  }

  /** The indent options of files of the type (one set here). */
  public CommonCodeStyleSettings.IndentOptions getIndentOptions(com.intellij.openapi.fileTypes.FileType fileType) {
    return OTHER_INDENT_OPTIONS;
  }

  /** The indent size for files of the type (one set of indent options here). */
  public int getIndentSize(com.intellij.openapi.fileTypes.FileType fileType) {
    return OTHER_INDENT_OPTIONS.INDENT_SIZE;
  }

  /** The settings every value of which is its default. */
  public static CodeStyleSettings getDefaults() {
    return DEFAULTS;
  }

  /** Equal settings hold the same values, a language's common or own settings that one set never made counting as
   *  their defaults. */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof CodeStyleSettings other)) return false;
    if (RIGHT_MARGIN != other.RIGHT_MARGIN || !sameValues(OTHER_INDENT_OPTIONS, other.OTHER_INDENT_OPTIONS)) return false;
    Set<com.intellij.lang.Language> languages = new HashSet<>(myCommonSettings.keySet());
    languages.addAll(other.myCommonSettings.keySet());
    for (com.intellij.lang.Language language : languages) {
      if (!sameValues(getCommonSettings(language), other.getCommonSettings(language))) return false;
    }
    Set<Class<?>> customClasses = new HashSet<>(myCustomSettings.keySet());
    customClasses.addAll(other.myCustomSettings.keySet());
    for (Class<?> settingsClass : customClasses) {
      Class<? extends CustomCodeStyleSettings> custom = settingsClass.asSubclass(CustomCodeStyleSettings.class);
      if (!sameValues(getCustomSettings(custom), other.getCustomSettings(custom))) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return RIGHT_MARGIN;
  }

  /** Whether two option objects of one class hold the same values in their fields (indent options compared by theirs). */
  private static boolean sameValues(Object a, Object b) {
    for (Class<?> c = a.getClass(); c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) || field.getType() == CodeStyleSettings.class) continue;
        field.setAccessible(true);
        try {
          Object x = field.get(a);
          Object y = field.get(b);
          if (x instanceof CommonCodeStyleSettings.IndentOptions ? !sameValues(x, y) : !Objects.deepEquals(x, y)) return false;
        }
        catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return true;
  }
}
