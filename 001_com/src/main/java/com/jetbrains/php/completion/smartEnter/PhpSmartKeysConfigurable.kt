/*
 * Builds the PHP smart-keys settings page. The BeanConfigurable base is given the shared
 * PhpSmartKeysConfiguration object and a title. The init block then binds one checkbox per option
 * to a getter and setter pair on that object. The platform reads the getters to show the current
 * state and calls the setters when the user applies changes. The three overrides give the name,
 * help topic and id used by the settings tree and search.
 */
package com.jetbrains.php.completion.smartEnter

import com.intellij.openapi.options.BeanConfigurable
import com.intellij.openapi.options.SearchableConfigurable
import com.jetbrains.php.PhpBundle

class PhpSmartKeysConfigurable : BeanConfigurable<PhpSmartKeysConfiguration>(PhpSmartKeysConfiguration.getInstance(), PhpBundle.message("settings.smart.keys.title")), SearchableConfigurable {
  /**
   * `instance` is the configuration object passed to the base constructor above, so every checkbox
   * reads and writes that one shared object.
   */
  init {
    // Checkboxes appear in the order they are registered here, so reordering these calls reorders
    // the page.
    checkBox(PhpBundle.message("settings.smart.keys.enable.smart.function.parameters.completion"),
             instance::isSmartFunctionParametersCompletion,
             instance::setSmartFunctionParametersCompletion
    )
    checkBox(PhpBundle.message("settings.smart.keys.select.variable.name.without.dollar.sign.on.double.click"),
             instance::isSelectVariableNameWithoutDollar,
             instance::setSelectVariableNameWithoutDollar
    )
    checkBox(PhpBundle.message("settings.smart.keys.remove.php.open.close.tags.while.pasting.in.php.context"),
             instance::isRemovePhpTagsWhilePastingByDefault,
             instance::setRemovePhpTagsWhilePastingByDefault
    )
    checkBox(PhpBundle.message("settings.smart.keys.escape.symbols.on.paste.in.string.literals"),
             instance::isEscapeSymbolsInStringLiterals,
             instance::setEscapeSymbolsInStringLiterals
    )
    checkBox(PhpBundle.message("settings.smart.keys.replace.unnecessary.double.quotes.on.paste"),
             instance::isReplaceUnnecessaryDoubleQuotes,
             instance::setReplaceUnnecessaryDoubleQuotes
    )
    checkBox(PhpBundle.message("settings.smart.keys.auto.insert.tag.after.typing"),
             instance::isAutoInsertFullPhpOpenTag,
             instance::setAutoInsertFullPhpOpenTag
    )
    checkBox(PhpBundle.message("settings.smart.keys.auto.insert.semicolon"),
             instance::isAutoInsertSemicolonAfterFunctionCall,
             instance::setAutoInsertSemicolonAfterFunctionCall
    )
    checkBox(PhpBundle.message("settings.smart.keys.find.usages.of.base.method.prompt"),
             instance::isPromptFindUsagesOfBaseMethod,
             instance::setPromptFindUsagesOfBaseMethod
    )
    checkBox(PhpBundle.message("settings.smart.keys.auto.insert.closing.html.tag.in.php.doc"),
             instance::isInsertClosingHtmlTagInPhpDoc,
             instance::setInsertClosingHtmlTagInPhpDoc
    )
  }

  override fun getDisplayName(): String = PhpBundle.message("configurable.PhpSmartKeysConfigurable.display.name")
  override fun getHelpTopic(): String = "reference.settings.editor.smart.keys.php"
  /**
   * SearchableConfigurable looks pages up by this id, so changing it breaks any lookup that uses
   * the old value.
   */
  override fun getId(): String = "editor.preferences.phpOptions"
}
