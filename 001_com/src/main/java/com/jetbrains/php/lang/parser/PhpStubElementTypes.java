/*
 * Declares the twenty element types that PhpElementTypes inherits, so the parser and tree code can
 * name each of them through either interface.
 */
package com.jetbrains.php.lang.parser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.psi.PhpElementType;
public interface PhpStubElementTypes {
  /**
   * Statement uses CONST, FUNCTION, NAMESPACE, USE, USE_LIST and VARIABLE, and Attributes uses
   * ATTRIBUTE, all through PhpElementTypes.
   */
  IElementType ATTRIBUTE = new PhpElementType("ATTRIBUTE"), CLASS = new PhpElementType("CLASS"), CLASS_CONST = new PhpElementType("CLASS_CONST"),
   CLASS_CONSTANTS = new PhpElementType("CLASS_CONSTANTS"), CLASS_FIELD = new PhpElementType("CLASS_FIELD"), CLASS_FIELDS = new PhpElementType("CLASS_FIELDS"),
   CLASS_METHOD = new PhpElementType("CLASS_METHOD"), CONST = new PhpElementType("CONST"), DEFINE = new PhpElementType("DEFINE"), ENUM_CASE = new PhpElementType("ENUM_CASE"),
   FUNCTION = new PhpElementType("FUNCTION"), INCLUDE_EXPRESSION = new PhpElementType("INCLUDE_EXPRESSION"), NAMESPACE = new PhpElementType("NAMESPACE"),
   NOT_PROMOTED_PARAMETER = new PhpElementType("NOT_PROMOTED_PARAMETER"), PROMOTED_FIELD_PARAMETER = new PhpElementType("PROMOTED_FIELD_PARAMETER"),
   PROPERTY_HOOK = new PhpElementType("PROPERTY_HOOK"), TRAIT_USE_RULE = new PhpElementType("TRAIT_USE_RULE"), USE = new PhpElementType("USE"),
   USE_LIST = new PhpElementType("USE_LIST"), VARIABLE = new PhpElementType("VARIABLE");
}
