/*
 * One shared instance holds the refactoring choices as public mutable fields that start at their
 * initializer values. getState gives the platform the instance itself, and loadState copies stored
 * values onto it, so the persisted state and the live object are the same fields. Dialogs read and
 * write those fields directly between runs.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

/**
 * The choices PHP refactorings remember between runs (search options of rename and move, inline and extract method
 * options). An application service; the dialogs read and write the fields.
 */
public final class PhpRefactoringSettings implements PersistentStateComponent<PhpRefactoringSettings>, Disposable {
  /**
   * The four move search options start on, so comments, strings and text occurrences are searched
   * unless the user turns them off.
   */
  public boolean MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS = true;
  public boolean MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES = true;
  public boolean MOVE_NAMESPACE_SEARCH_IN_COMMENTS_AND_STRINGS = true;
  public boolean MOVE_NAMESPACE_SEARCH_IN_TEXT_OCCURRENCES = true;

  /**
   * The rename search options for each element kind start off. These are public non-final fields,
   * which is what the bean copy in loadState and the XML serializer work on. Renaming a field
   * changes the name its value is stored under, so an earlier saved value would no longer load
   * into it.
   */
  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_CLASS = false;
  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_CONSTANT = false;
  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_FIELD = false;
  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_FUNCTION = false;
  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_METHOD = false;
  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_PARAMETER = false;
  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_USE_WITH_ALIAS = false;
  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_VARIABLE = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_CLASS = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_CONSTANT = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_FIELD = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_FUNCTION = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_METHOD = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_PARAMETER = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_USE_WITH_ALIAS = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_VARIABLE = false;
  public boolean RENAME_SEARCH_IN_GLOBAL_SCOPE_FOR_FIELD = false;
  public boolean RENAME_SEARCH_IN_GLOBAL_SCOPE_FOR_METHOD = false;
  /**
   * These rename options start on, unlike the per-kind search options above.
   */
  public boolean RENAME_SEARCH_VARIABLE_IN_CLOSEST_SCOPE = true;
  public boolean RENAME_PARAMETERS = true;
  public boolean RENAME_CLASS_IN_FILE = true;
  public boolean RENAME_CLASS_INHERITORS_AND_REATED_FILES = true;

  public boolean INLINE_LOCAL_THIS = false;
  public boolean EXTRACT_METHOD_GENERATE_PHPDOC = false;
  /**
   * Extracted methods are private by default until a dialog stores another access level here.
   */
  public PhpModifier.Access EXTRACT_METHOD_DEFAULT_VISIBILITY = PhpModifier.Access.PRIVATE;

  /**
   * Looked up on the application rather than a project, so every project shares the same settings
   * instance.
   */
  public static PhpRefactoringSettings getInstance() {
    return ApplicationManager.getApplication().getService(PhpRefactoringSettings.class);
  }

  @Override
  public PhpRefactoringSettings getState() {
    // Returning this lets the serializer write the current field values without building a copy
    // first.
    return this;
  }

  @Override
  public void loadState(PhpRefactoringSettings state) {
    // copyBean copies the stored values into this instance instead of replacing it, so objects
    // already holding getInstance() see the loaded values.
    XmlSerializerUtil.copyBean(state, this);
  }

  /** Balloons shown for the refactorings are disposed with the settings, when the application ends. */
  @Override
  public void dispose() {
  }
}
