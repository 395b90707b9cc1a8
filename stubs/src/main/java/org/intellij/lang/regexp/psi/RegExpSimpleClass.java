// Stand-in for the platform's regular-expression PSI element RegExpSimpleClass (the RegExp language is the host's): a predefined class such as \\d or ..
package org.intellij.lang.regexp.psi;

public interface RegExpSimpleClass extends RegExpClassElement {
  enum Kind { ANY, DIGIT, NON_DIGIT, WORD, NON_WORD, SPACE, NON_SPACE, HORIZONTAL_SPACE, NON_HORIZONTAL_SPACE, VERTICAL_SPACE, NON_VERTICAL_SPACE, XML_NAME_START, NON_XML_NAME_START, XML_NAME_PART, NON_XML_NAME_PART, UNICODE_GRAPHEME, UNICODE_LINEBREAK }

  Kind getKind();
}
