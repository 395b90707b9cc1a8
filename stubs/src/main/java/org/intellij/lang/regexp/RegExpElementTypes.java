// Stand-in for the platform's RegExpElementTypes: the node types of a regular expression's tree.
package org.intellij.lang.regexp;

import com.intellij.psi.tree.IElementType;

/**
 * These are only a few of the platform's node types; properties, named group references, options
 * and conditionals have their own types there.
 */
public interface RegExpElementTypes {
  IElementType PATTERN = new IElementType("PATTERN", RegExpLanguage.INSTANCE);
  IElementType BRANCH = new IElementType("BRANCH", RegExpLanguage.INSTANCE);
  IElementType CLOSURE = new IElementType("CLOSURE", RegExpLanguage.INSTANCE);
  IElementType QUANTIFIER = new IElementType("QUANTIFIER", RegExpLanguage.INSTANCE);
  IElementType GROUP = new IElementType("GROUP", RegExpLanguage.INSTANCE);
  IElementType CLASS = new IElementType("CLASS", RegExpLanguage.INSTANCE);
  IElementType CHAR_RANGE = new IElementType("CHAR_RANGE", RegExpLanguage.INSTANCE);
  IElementType CHAR = new IElementType("CHAR", RegExpLanguage.INSTANCE);
  IElementType SIMPLE_CLASS = new IElementType("SIMPLE_CLASS", RegExpLanguage.INSTANCE);
  IElementType BOUNDARY = new IElementType("BOUNDARY", RegExpLanguage.INSTANCE);
  IElementType BACKREF = new IElementType("BACKREF", RegExpLanguage.INSTANCE);
}
