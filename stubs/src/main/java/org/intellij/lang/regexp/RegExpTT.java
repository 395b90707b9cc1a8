// Stand-in for the platform's RegExpTT: the token types of regular expressions (the RegExp language is the host's).
package org.intellij.lang.regexp;

import com.intellij.psi.tree.IElementType;

/**
 * Only some of the platform's token types are declared here, each a plain IElementType of the
 * RegExp language; tokens the platform has beyond these, such as those of look-arounds or
 * properties, have no constant in this stub.
 */
public interface RegExpTT {
  IElementType CHARACTER = new IElementType("CHARACTER", RegExpLanguage.INSTANCE);
  IElementType CTRL = new IElementType("CTRL", RegExpLanguage.INSTANCE);
  IElementType CTRL_CHARACTER = new IElementType("CTRL_CHARACTER", RegExpLanguage.INSTANCE);
  IElementType ESC_CHARACTER = new IElementType("ESC_CHARACTER", RegExpLanguage.INSTANCE);
  IElementType ESC_CTRL_CHARACTER = new IElementType("ESC_CTRL_CHARACTER", RegExpLanguage.INSTANCE);
  IElementType NAMED_CHARACTER = new IElementType("NAMED_CHARACTER", RegExpLanguage.INSTANCE);
  IElementType REDUNDANT_ESCAPE = new IElementType("REDUNDANT_ESCAPE", RegExpLanguage.INSTANCE);
  IElementType STAR = new IElementType("STAR", RegExpLanguage.INSTANCE);
  IElementType PLUS = new IElementType("PLUS", RegExpLanguage.INSTANCE);
  IElementType QUEST = new IElementType("QUEST", RegExpLanguage.INSTANCE);
  IElementType LBRACE = new IElementType("LBRACE", RegExpLanguage.INSTANCE);
  IElementType RBRACE = new IElementType("RBRACE", RegExpLanguage.INSTANCE);
  IElementType NUMBER = new IElementType("NUMBER", RegExpLanguage.INSTANCE);
  IElementType COMMA = new IElementType("COMMA", RegExpLanguage.INSTANCE);
  IElementType MINUS = new IElementType("MINUS", RegExpLanguage.INSTANCE);
  IElementType CLASS_BEGIN = new IElementType("CLASS_BEGIN", RegExpLanguage.INSTANCE);
  IElementType CLASS_END = new IElementType("CLASS_END", RegExpLanguage.INSTANCE);
  IElementType GROUP_BEGIN = new IElementType("GROUP_BEGIN", RegExpLanguage.INSTANCE);
  IElementType NON_CAPT_GROUP = new IElementType("NON_CAPT_GROUP", RegExpLanguage.INSTANCE);
  IElementType NAMED_GROUP = new IElementType("NAMED_GROUP", RegExpLanguage.INSTANCE);
  IElementType GROUP_END = new IElementType("GROUP_END", RegExpLanguage.INSTANCE);
  IElementType UNION = new IElementType("UNION", RegExpLanguage.INSTANCE);
  IElementType CARET = new IElementType("CARET", RegExpLanguage.INSTANCE);
  IElementType DOLLAR = new IElementType("DOLLAR", RegExpLanguage.INSTANCE);
  IElementType DOT = new IElementType("DOT", RegExpLanguage.INSTANCE);
  IElementType CHAR_CLASS = new IElementType("CHAR_CLASS", RegExpLanguage.INSTANCE);
  IElementType BOUNDARY = new IElementType("BOUNDARY", RegExpLanguage.INSTANCE);
  IElementType BACKREF = new IElementType("BACKREF", RegExpLanguage.INSTANCE);
  IElementType COMMENT = new IElementType("COMMENT", RegExpLanguage.INSTANCE);
}
