/*
 * Adds the node types that PhpDocParser builds inside a tag, alongside the stub-kept tag types it
 * inherits.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;

/**
 * The node types of a PhpDoc comment's tree (with the stub-kept ones of PhpDocStubElementTypes).
 */
public interface PhpDocElementTypes extends PhpDocStubElementTypes {
  IElementType phpDocType = new PhpDocElementType("phpDocType");
  IElementType phpDocVariable = new PhpDocElementType("phpDocVariable");
  IElementType phpDocTagValue = new PhpDocElementType("phpDocTagValue");
  IElementType phpDocRef = new PhpDocElementType("phpDocRef");
  IElementType phpDocString = new PhpDocElementType("phpDocString");
  IElementType phpDocTemplate = new PhpDocElementType("phpDocTemplate");
  IElementType phpDocMethodType = new PhpDocElementType("phpDocMethodType");
  /**
   * Holds a type's "<...>" arguments or "{...}" shape, brackets included.
   */
  IElementType phpDocAttributeList = new PhpDocElementType("phpDocAttributeList");
}
