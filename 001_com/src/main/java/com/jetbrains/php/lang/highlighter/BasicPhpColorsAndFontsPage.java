/*
 * Supplies a colour settings page for PHP from a tagged demo. When the class loads, the static
 * block strips each tag whose name BasicPhpColorPageHighlighter knows. It records in TYPE_MAP the
 * token type each tag stands for, keyed by the start offset of the tagged name in the stripped
 * text. DEMO is the text the page shows, and the descriptors list every key the user can colour.
 * The ColorSettingsPage methods not defined here are left to subclasses.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import com.intellij.psi.tree.IElementType;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * The PHP page of colour settings: every PHP colour key, and a demo text. The names in the demo that code analysis
 * colours are tagged; the tags are taken out of the text shown, and {@link #TYPE_MAP} keeps, by start offset, the
 * token type each tag stands for, which the page's highlighter ({@link BasicPhpColorPageHighlighter}) paints.
 */
public abstract class BasicPhpColorsAndFontsPage implements ColorSettingsPage {
  /**
   * Only the characters between a tag pair are painted, so in $<static_field>count</static_field>
   * the $ is not.
   */
  private static final String TAGGED_DEMO = """
    <?php
    namespace Demo;

    use Some\\Greeting as <alias>Salute</alias>;

    /**
     * A class that greets.
     * @param string $name the name
     */
    #[<attribute>Attr</attribute>]
    class <class>Greeter</class> implements <interface>Greets</interface>
    {
        const <constant>PREFIX</constant> = "Hello, ";
        public static $<static_field>count</static_field> = 0;
        private $name;

        public function <function>__construct</function>(<type_hint>string</type_hint> <parameter>$name</parameter>)
        {
            <this>$this</this>-><field>name</field> = <parameter>$name</parameter>;
            self::$<static_field>count</static_field>++;
        }

        public function <function>greet</function>(): <type_hint>string</type_hint>
        {
            $var = 'name';
            $text = self::<constant>PREFIX</constant> . <var_var>$$var</var_var> . <predefined>PHP_EOL</predefined>;
            <this>$this</this>-><method_call>log</method_call>(<named_argument>message</named_argument>: $text);
            <label>done</label>:
            return <function_call>trim</function_call>($text) . <this>$this</this>-><magic_member>magic</magic_member>;
        }
    }

    $greeter = new <class>Greeter</class>('World');
    echo $greeter-><method_call>greet</method_call>(), <class>Greeter</class>::<static_method_call>count</static_method_call>();
    ?>
    <p>HTML around PHP</p>
    """;

  /**
   * Group 1 is the tag name, and \1 makes the closing tag match it. The reluctant .*? stops at the
   * first such closing tag, and . does not cross a line break, so a pair must sit on one line.
   * <?php does not match, since a letter must follow the <.
   */
  private static final Pattern TAG = Pattern.compile("<([a-z_]+)>(.*?)</\\1>");

  /** The demo text without its tags. */
  protected static final String DEMO;

  /** The token type of each tagged name of {@link #DEMO}, by its start offset. */
  protected static final Map<Integer, IElementType> TYPE_MAP = new HashMap<>();

  static {
    // Static initialisers run in textual order; this block needs TAG and TYPE_MAP, which are set
    // up above it, and moving it above them would find them still null.
    StringBuilder text = new StringBuilder();
    Matcher matcher = TAG.matcher(TAGGED_DEMO);
    // last is the offset in TAGGED_DEMO just after the previous stripped pair; the text from there
    // to the next pair is copied unchanged.
    int last = 0;
    while (matcher.find()) {
      IElementType type = BasicPhpColorPageHighlighter.TAG_TO_TYPE.get(matcher.group(1));
      // A tag with no token type, such as <p> in the trailing HTML, is not stripped: last stays
      // put, so the next copy or the final append carries the tag over as written.
      if (type == null) continue;
      text.append(TAGGED_DEMO, last, matcher.start());
      // The key is the offset in the stripped text, taken before the name is appended. For
      // example, with "x <class>A</class>" the builder holds "x " (length 2), so 2 maps to the
      // class tag's type and the text becomes "x A".
      TYPE_MAP.put(text.length(), type);
      text.append(matcher.group(2));
      last = matcher.end();
    }
    // Copies everything after the last stripped pair, including any unknown tags that follow it.
    text.append(TAGGED_DEMO.substring(last));
    DEMO = text.toString();
  }

  /**
   * A name containing // files the entry under the group named before it, here PHPDoc, in the
   * settings page's tree.
   */
  private static final AttributesDescriptor[] DESCRIPTORS = {
    new AttributesDescriptor("Keyword", PhpHighlightingData.KEYWORD),
    new AttributesDescriptor("Type hint", PhpHighlightingData.PRIMITIVE_TYPE_HINT),
    new AttributesDescriptor("Identifier", PhpHighlightingData.IDENTIFIER),
    new AttributesDescriptor("Number", PhpHighlightingData.NUMBER),
    new AttributesDescriptor("String", PhpHighlightingData.STRING),
    new AttributesDescriptor("Comment", PhpHighlightingData.COMMENT),
    new AttributesDescriptor("Parentheses", PhpHighlightingData.PARENTHESES),
    new AttributesDescriptor("Comma", PhpHighlightingData.COMMA),
    new AttributesDescriptor("Concatenation", PhpHighlightingData.PHP_CONCATENATION),
    new AttributesDescriptor("PHP tags", PhpHighlightingData.PHP_SCRIPTING),
    new AttributesDescriptor("Variable", PhpHighlightingData.VAR),
    new AttributesDescriptor("Variable variable", PhpHighlightingData.VAR_VAR),
    new AttributesDescriptor("$this", PhpHighlightingData.THIS_VAR),
    new AttributesDescriptor("Parameter", PhpHighlightingData.PARAMETER),
    new AttributesDescriptor("Named argument", PhpHighlightingData.NAMED_ARGUMENT),
    new AttributesDescriptor("Constant", PhpHighlightingData.CONSTANT),
    new AttributesDescriptor("Predefined symbol", PhpHighlightingData.PREDEFINED_SYMBOL),
    new AttributesDescriptor("Goto label", PhpHighlightingData.GOTO_LABEL),
    new AttributesDescriptor("Class", PhpHighlightingData.CLASS),
    new AttributesDescriptor("Interface", PhpHighlightingData.INTERFACE),
    new AttributesDescriptor("Alias", PhpHighlightingData.ALIAS_REFERENCE),
    new AttributesDescriptor("Attribute", PhpHighlightingData.ATTRIBUTE),
    new AttributesDescriptor("Function", PhpHighlightingData.FUNCTION),
    new AttributesDescriptor("Function call", PhpHighlightingData.FUNCTION_CALL),
    new AttributesDescriptor("Method call", PhpHighlightingData.INSTANCE_METHOD_CALL),
    new AttributesDescriptor("Protected method call", PhpHighlightingData.PROTECTED_INSTANCE_METHOD_CALL),
    new AttributesDescriptor("Private method call", PhpHighlightingData.PRIVATE_INSTANCE_METHOD_CALL),
    new AttributesDescriptor("Static method call", PhpHighlightingData.STATIC_METHOD_CALL),
    new AttributesDescriptor("Field", PhpHighlightingData.INSTANCE_FIELD),
    new AttributesDescriptor("Protected field", PhpHighlightingData.PROTECTED_INSTANCE_FIELD),
    new AttributesDescriptor("Private field", PhpHighlightingData.PRIVATE_INSTANCE_FIELD),
    new AttributesDescriptor("Static field", PhpHighlightingData.STATIC_FIELD),
    new AttributesDescriptor("Magic member", PhpHighlightingData.MAGIC_MEMBER_ACCESS),
    new AttributesDescriptor("PHPDoc//Comment", PhpHighlightingData.DOC_COMMENT),
    new AttributesDescriptor("PHPDoc//Tag", PhpHighlightingData.DOC_TAG),
    new AttributesDescriptor("PHPDoc//Markup", PhpHighlightingData.DOC_MARKUP),
    new AttributesDescriptor("PHPDoc//Identifier", PhpHighlightingData.DOC_IDENTIFIER),
    new AttributesDescriptor("PHPDoc//Variable", PhpHighlightingData.DOC_VAR),
    new AttributesDescriptor("PHPDoc//Parameter", PhpHighlightingData.DOC_PARAMETER),
    new AttributesDescriptor("PHPDoc//Template parameter", PhpHighlightingData.DOC_TEMPLATE_PARAMETER),
    new AttributesDescriptor("PHPDoc//Property", PhpHighlightingData.DOC_PROPERTY_IDENTIFIER),
    new AttributesDescriptor("PHPDoc//Method", PhpHighlightingData.DOC_METHOD_IDENTIFIER),
  };

  @Override
  public @NotNull String getDemoText() {
    return DEMO;
  }

  @Override
  public Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap() {
    // the tags are already taken out of the demo text; TYPE_MAP paints their names
    return Map.of();
  }

  @Override
  public AttributesDescriptor @NotNull [] getAttributeDescriptors() {
    // Returns a copy, so a caller that changes the array leaves the shared static one intact.
    return DESCRIPTORS.clone();
  }

  @Override
  public @NotNull String getDisplayName() {
    return "PHP";
  }
}
