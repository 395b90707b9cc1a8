/*
 * Holds application-wide PHP editor behaviour flags and persists them through the platform's state
 * mechanism into php.xml, in the code settings category. getInstance fetches the single
 * application service, so every project reads the same values. When saving, the platform calls
 * getState, which hands back the object itself. When loading, loadState copies the properties of a
 * freshly deserialized instance onto this one. Each flag is a plain boolean field with a getter
 * and setter and no further logic, so any behaviour tied to a flag lives in the code that reads
 * it.
 */
package com.jetbrains.php.completion.smartEnter;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.SettingsCategory;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The name identifies this component inside php.xml, and SettingsCategory.CODE files these flags
 * with the other code-editing settings rather than with UI or system ones.
 */
@State(
    name = "PhpSmartKeysConfiguration",
    storages = {
        @Storage("php.xml")
    },
    category = SettingsCategory.CODE
)
public class PhpSmartKeysConfiguration implements PersistentStateComponent<PhpSmartKeysConfiguration> {
  // These initializers are the defaults. A fresh install sees them, and so does a flag missing
  // from the stored XML, because the deserialized instance starts from the same initializers
  // before copyBean moves its values here.
  private boolean mySmartFunctionParametersCompletion = false;
  private boolean mySelectVariableNameWithoutDollar = false;
  private boolean myRemovePhpTagsWhilePastingByDefault = true;
  private boolean myEscapeSymbolsInStringLiterals = false;
  private boolean myReplaceUnnecessaryDoubleQuotes = false;
  private boolean myAutoInsertSemicolonAfterFunctionCall = true;
  private boolean myAutoInsertFullPhpOpenTag = true;
  private boolean myFindUsagesOfBaseMethod = false;
  private boolean myPromptFindUsagesOfBaseMethod = true;
  private boolean myInsertClosingHtmlTagInPhpDoc = true;

  // The service is registered at application level and takes no project, so a setter call affects
  // every open project at once.
  public static PhpSmartKeysConfiguration getInstance() {
    return ApplicationManager.getApplication().getService(PhpSmartKeysConfiguration.class);
  }

  @Override
  public PhpSmartKeysConfiguration getState() {
    // Returning this instead of a snapshot means serialization reads the live field values at save
    // time, so a setter called before a save is included in what gets written.
    return this;
  }

  @Override
  public void loadState(@NotNull PhpSmartKeysConfiguration state) {
    // copyBean overwrites this instance's properties in place rather than replacing the object, so
    // callers that kept the reference from getInstance still see the loaded values.
    XmlSerializerUtil.copyBean(state, this);
  }

  public boolean isSmartFunctionParametersCompletion() {
    return mySmartFunctionParametersCompletion;
  }

  public void setSmartFunctionParametersCompletion(boolean isSmartFunctionParametersCompletion) {
    this.mySmartFunctionParametersCompletion = isSmartFunctionParametersCompletion;
  }

  public boolean isSelectVariableNameWithoutDollar() {
    return mySelectVariableNameWithoutDollar;
  }

  public void setSelectVariableNameWithoutDollar(boolean selectVariableNameWithoutDollar) {
    this.mySelectVariableNameWithoutDollar = selectVariableNameWithoutDollar;
  }

  public boolean isRemovePhpTagsWhilePastingByDefault() {
    return myRemovePhpTagsWhilePastingByDefault;
  }

  public void setRemovePhpTagsWhilePastingByDefault(boolean removePhpTags) {
    myRemovePhpTagsWhilePastingByDefault = removePhpTags;
  }

  public boolean isEscapeSymbolsInStringLiterals() {
    return myEscapeSymbolsInStringLiterals;
  }

  public void setEscapeSymbolsInStringLiterals(boolean escapeSymbolsInStringLiterals) {
    this.myEscapeSymbolsInStringLiterals = escapeSymbolsInStringLiterals;
  }

  public boolean isReplaceUnnecessaryDoubleQuotes() {
    return myReplaceUnnecessaryDoubleQuotes;
  }

  public void setReplaceUnnecessaryDoubleQuotes(boolean replaceUnnecessaryDoubleQuotes) {
    this.myReplaceUnnecessaryDoubleQuotes = replaceUnnecessaryDoubleQuotes;
  }

  public boolean isAutoInsertFullPhpOpenTag() {
    return myAutoInsertFullPhpOpenTag;
  }

  public void setAutoInsertFullPhpOpenTag(boolean autoInsertFullPhpOpenTag) {
    this.myAutoInsertFullPhpOpenTag = autoInsertFullPhpOpenTag;
  }

  public boolean isFindUsagesOfBaseMethod() {
    return myFindUsagesOfBaseMethod;
  }

  public void setFindUsagesOfBaseMethod(boolean findUsagesOfBaseMethod) {
    myFindUsagesOfBaseMethod = findUsagesOfBaseMethod;
  }

  public boolean isPromptFindUsagesOfBaseMethod() {
    return myPromptFindUsagesOfBaseMethod;
  }

  public void setPromptFindUsagesOfBaseMethod(boolean promptFindUsagesOfBaseMethod) {
    myPromptFindUsagesOfBaseMethod = promptFindUsagesOfBaseMethod;
  }

  public boolean isAutoInsertSemicolonAfterFunctionCall() {
    return myAutoInsertSemicolonAfterFunctionCall;
  }

  public void setAutoInsertSemicolonAfterFunctionCall(boolean autoInsertSemicolonAfterFunctionCall) {
    this.myAutoInsertSemicolonAfterFunctionCall = autoInsertSemicolonAfterFunctionCall;
  }

  public boolean isInsertClosingHtmlTagInPhpDoc() {
    return myInsertClosingHtmlTagInPhpDoc;
  }

  public void setInsertClosingHtmlTagInPhpDoc(boolean insertClosingHtmlTagInPhpDoc) {
    this.myInsertClosingHtmlTagInPhpDoc = insertClosingHtmlTagInPhpDoc;
  }
}
