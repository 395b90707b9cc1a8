package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLanguage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The highlighter of the PHP colour settings page. The page's demo text marks the names coloured by code analysis
 * (classes, calls, fields …) with tags; each tag stands for a token type of its own, which {@link #ATTRIBUTE_MAP}
 * paints with the tag's colour key.
 */
public interface BasicPhpColorPageHighlighter {
  /** The token type of each demo tag, by tag name. */
  Map<String, IElementType> TAG_TO_TYPE = Tags.TYPES;

  /** The colour keys of the tags' token types. */
  Map<IElementType, TextAttributesKey[]> ATTRIBUTE_MAP = Tags.ATTRIBUTES;

  /**
   * The maps live in a nested class because an interface can have no static initializer block, and
   * tag() has to fill them in one.
   */
  final class Tags {
    /**
     * Linked maps keep the order of the tag calls below.
     */
    private static final Map<String, IElementType> TYPES = new LinkedHashMap<>();
    private static final Map<IElementType, TextAttributesKey[]> ATTRIBUTES = new LinkedHashMap<>();

    static {
      // Each name must match a tag in the demo text of BasicPhpColorsAndFontsPage. A demo tag that
      // is missing here stays in the shown text as written.
      tag("class", PhpHighlightingData.CLASS);
      tag("interface", PhpHighlightingData.INTERFACE);
      tag("alias", PhpHighlightingData.ALIAS_REFERENCE);
      tag("attribute", PhpHighlightingData.ATTRIBUTE);
      tag("function", PhpHighlightingData.FUNCTION);
      tag("function_call", PhpHighlightingData.FUNCTION_CALL);
      tag("method_call", PhpHighlightingData.INSTANCE_METHOD_CALL);
      tag("static_method_call", PhpHighlightingData.STATIC_METHOD_CALL);
      tag("field", PhpHighlightingData.INSTANCE_FIELD);
      tag("static_field", PhpHighlightingData.STATIC_FIELD);
      tag("magic_member", PhpHighlightingData.MAGIC_MEMBER_ACCESS);
      tag("constant", PhpHighlightingData.CONSTANT);
      tag("predefined", PhpHighlightingData.PREDEFINED_SYMBOL);
      tag("parameter", PhpHighlightingData.PARAMETER);
      tag("named_argument", PhpHighlightingData.NAMED_ARGUMENT);
      tag("this", PhpHighlightingData.THIS_VAR);
      tag("var_var", PhpHighlightingData.VAR_VAR);
      tag("label", PhpHighlightingData.GOTO_LABEL);
      tag("type_hint", PhpHighlightingData.PRIMITIVE_TYPE_HINT);
    }

    private Tags() {
    }

    /**
     * Makes a new token type on every call, so each name is tagged only once. Locale.ROOT keeps
     * upper-casing independent of the default locale: "method_call" always gives
     * PHP_COLOR_PAGE_METHOD_CALL.
     */
    private static void tag(String name, TextAttributesKey key) {
      IElementType type = new IElementType("PHP_COLOR_PAGE_" + name.toUpperCase(java.util.Locale.ROOT), PhpLanguage.INSTANCE);
      TYPES.put(name, type);
      ATTRIBUTES.put(type, new TextAttributesKey[]{key});
    }
  }
}
