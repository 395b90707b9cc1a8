/*
 * Each constant pairs a debug name with the factory that makes its PSI element, and
 * createPsiElement hands a node to that factory. Types given no factory make a plain
 * SmartyCompositeElement.
 */
package com.jetbrains.smarty.lang.psi;

import com.jetbrains.smarty.lang.SmartyIncludeTag;

/**
 * The node types the Smarty parsers build, each with the PSI element it makes.
 */
public interface SmartyCompositeElementTypes {
  SmartyCompositeElementType TAG = new SmartyCompositeElementType("TAG", SmartyTag::new);
  SmartyCompositeElementType INCLUDE_TAG = new SmartyCompositeElementType("INCLUDE_TAG", SmartyIncludeTag::new);
  /**
   * Makes the same SmartyTag class as TAG, so code such as SmartyFile tells config_load tags apart
   * by element type, not by class.
   */
  SmartyCompositeElementType CONFIG_LOAD_TAG = new SmartyCompositeElementType("CONFIG_LOAD_TAG", SmartyTag::new);
  /**
   * Also makes a plain SmartyTag. Only its element type sets it apart from TAG.
   */
  SmartyCompositeElementType LITERAL_TAG = new SmartyCompositeElementType("LITERAL_TAG", SmartyTag::new);

  SmartyCompositeElementType ATTRIBUTE = new SmartyCompositeElementType("ATTRIBUTE", SmartyAttribute::new);
  SmartyCompositeElementType ATTRIBUTE_VALUE = new SmartyCompositeElementType("ATTRIBUTE_VALUE");
  SmartyCompositeElementType MODIFIER = new SmartyCompositeElementType("MODIFIER");

  SmartyCompositeElementType REFERENCE = new SmartyCompositeElementType("REFERENCE", SmartyReference::new);
  SmartyCompositeElementType CONFIG_VARIABLE_REFERENCE =
    new SmartyCompositeElementType("CONFIG_VARIABLE_REFERENCE", SmartyConfigReference::new);
  /**
   * Definition nodes become SmartyLoopVariable elements.
   */
  SmartyCompositeElementType DEFINITION = new SmartyCompositeElementType("DEFINITION", SmartyLoopVariable::new);

  SmartyCompositeElementType FUNCTION_CALL = new SmartyCompositeElementType("FUNCTION_CALL");
  SmartyCompositeElementType ARGUMENT_LIST = new SmartyCompositeElementType("ARGUMENT_LIST");
  SmartyCompositeElementType BINARY_EXPRESSION = new SmartyCompositeElementType("BINARY_EXPRESSION");
  SmartyCompositeElementType UNARY_EXPRESSION = new SmartyCompositeElementType("UNARY_EXPRESSION");
}
