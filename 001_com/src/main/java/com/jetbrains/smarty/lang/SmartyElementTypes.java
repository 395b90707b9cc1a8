package com.jetbrains.smarty.lang;

import com.intellij.psi.templateLanguages.TemplateDataElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.OuterLanguageElementType;
import com.jetbrains.smarty.SmartyLanguage;

/**
 * The file, text and template-data types of Smarty templates: the text between tags is TEMPLATE_HTML_TEXT in the
 * Smarty tree; in the tree of the template data language (HTML) that text is parsed and every Smarty piece stands as
 * one OUTER_ELEMENT_TYPE leaf.
 */
public interface SmartyElementTypes {
  IFileElementType SMARTY_FILE = new IFileElementType("SMARTY_FILE", SmartyLanguage.INSTANCE);

  IElementType TEMPLATE_HTML_TEXT = new SmartyElementType("TEMPLATE_HTML_TEXT");

  /**
   * Stands for one whole Smarty piece inside the HTML tree.
   */
  IElementType OUTER_ELEMENT_TYPE = new OuterLanguageElementType("SMARTY_FRAGMENT", SmartyLanguage.INSTANCE);

  /**
   * Splits the template: TEMPLATE_HTML_TEXT pieces become the HTML text, and everything else
   * becomes OUTER_ELEMENT_TYPE leaves.
   */
  TemplateDataElementType TEMPLATE_DATA =
    new TemplateDataElementType("SMARTY_TEMPLATE_DATA", SmartyLanguage.INSTANCE, TEMPLATE_HTML_TEXT, OUTER_ELEMENT_TYPE);
}
