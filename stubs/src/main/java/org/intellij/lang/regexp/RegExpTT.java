// Stand-in for the platform's RegExpTT: the token types of regular expressions (the RegExp language is the host's).
package org.intellij.lang.regexp;

import com.intellij.psi.tree.IElementType;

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
}
