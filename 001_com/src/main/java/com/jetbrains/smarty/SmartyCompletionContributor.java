/*
 * Supplies code completion inside Smarty templates. A static initializer reads a bundled
 * functions.xml with a SAX handler that fills the shared predefinedFunctions and modifiers tables,
 * then adds a fixed list of smarty variable names. The static query methods and the completion
 * providers only read these tables afterwards. The constructor registers six providers, each
 * guarded by a pattern on a Smarty identifier: tag names, attribute names and flags, modifiers
 * after a pipe, smarty variables, PHP classes and functions, and static class members after a
 * double colon. Class and member lookups go through the PHP index.
 */
package com.jetbrains.smarty;

import com.intellij.codeInsight.TailType;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.TailTypeDecorator;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PatternCondition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.IconManager;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.completion.PhpFqnPrefixMatcher;
import com.jetbrains.php.completion.insert.PhpClassStaticInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.psi.SmartyAttribute;
import com.jetbrains.smarty.lang.psi.SmartyConfigReference;
import com.jetbrains.smarty.lang.psi.SmartyReference;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import static com.intellij.patterns.PlatformPatterns.psiElement;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;

public final class SmartyCompletionContributor extends CompletionContributor implements DumbAware {
  /**
   * Describes one named argument of a predefined tag function. The loader below always stores
   * ANY_TYPE and an empty description, so only the name and the required flag carry data from
   * functions.xml.
   */
  public static final class Attribute {
    /**
     * Type codes for an attribute value; the parser never assigns any code but this one.
     */
    public static final int ANY_TYPE = 0;
    public static final int STRING_TYPE = 1;
    public static final int BOOLEAN_TYPE = 2;
    public static final int ARRAY_TYPE = 3;
    public static final int NUMBER_TYPE = 4;

    private final String myName;
    private final int myType;
    private final boolean myIsRequired;
    private final String myDescription;

    private Attribute(String name, int type, boolean isRequired, String description) {
      myName = name;
      myType = type;
      myIsRequired = isRequired;
      myDescription = description;
    }

    public String getName() {
      return myName;
    }

    public int getType() {
      return myType;
    }

    /**
     * True only when functions.xml marked the argument with required="yes".
     */
    public boolean isIsRequired() {
      return myIsRequired;
    }

    public String getDescription() {
      return myDescription;
    }
  }

  /**
   * One tag function read from functions.xml. The attribute map and flag set are the same objects
   * the parser keeps filling while it reads the children of the function element, so they are
   * complete only once parsing ends.
   */
  private static final class Function {
    private final Map<String, Attribute> myAttributes;
    /**
     * Taken from the unique attribute with Boolean.parseBoolean, so anything other than "true"
     * (ignoring case), including a missing value, gives false.
     */
    private final boolean myIsUnique;
    private final String myName;
    /**
     * Bare words a tag accepts without a value; completion inserts them without an equals sign.
     */
    private final Set<String> myFlags;

    private Function(final String name, final boolean isUnique, final Map<String, Attribute> attributes, final Set<String> flags) {
      myIsUnique = isUnique;
      myAttributes = attributes;
      myName = name;
      myFlags = flags;
    }

    public Map<String, Attribute> getAttributes() {
      return myAttributes;
    }

    public String getName() {
      return myName;
    }

    public boolean isUnique() {
      return myIsUnique;
    }

    public Set<String> getFlags() {
      return myFlags;
    }
  }

  @NonNls
  public static final Map<String, Function> predefinedFunctions = new HashMap<String, Function>();
  /**
   * Modifier names offered after a pipe, gathered from modifier elements of functions.xml.
   */
  public static final Set<String> modifiers = new HashSet<String>();
  /**
   * Names offered after "smarty." in a reference, filled with a fixed list in the static
   * initializer.
   */
  public static final Set<String> smartyVariables = new HashSet<String>();

  /**
   * The function name must be a key of predefinedFunctions; only the attribute name is checked for
   * null. Flags are kept in a separate set, so a flag name returns false here.
   */
  public static boolean isFunctionAttribute(@NotNull String functionName, @Nullable String attributeName) {
    if (attributeName == null) {
      return false;
    }
    // Looks in the arguments map only.
    return predefinedFunctions.get(functionName).getAttributes().get(attributeName) != null;
  }

  public static Set<String> getPredefinedFunctions() {
    return predefinedFunctions.keySet();
  }

  /**
   * Same precondition as isFunctionAttribute: the name must already be predefined.
   */
  public static Set<String> getFunctionFlags(String functionName) {
    return predefinedFunctions.get(functionName).getFlags();
  }

  public static boolean isPredefinedFunction(String functionName) {
    return predefinedFunctions.get(functionName) != null;
  }

  /**
   * An unknown name yields an empty list rather than null, so callers can loop over it directly.
   */
  public static Collection<Attribute> getFunctionAttributes(String functionName) {
    final Function function = predefinedFunctions.get(functionName);
    if (function == null) {
      return Collections.emptyList();
    }
    return function.myAttributes.values();
  }

  public static boolean isUnique(String functionName) {
    final Function function = predefinedFunctions.get(functionName);
    if (function == null) {
      // An unknown function counts as unique.
      return true;
    }
    return function.isUnique();
  }

  static {
    // Parses functions.xml from the same package as this class; the parser writes straight into
    // predefinedFunctions and modifiers.
    try {
      XMLReader xr = XMLReaderFactory.createXMLReader();
      xr.setContentHandler(new FunctionsParser());
      final InputStream stream = SmartyCompletionContributor.class.getResourceAsStream("functions.xml");
      xr.parse(new InputSource(stream));
    }
    catch (Exception e) {
      // Any read or parse failure is printed and swallowed, so class loading still succeeds with
      // whatever entries were stored before the failure, and the variable list below is still
      // added.
      e.printStackTrace();
    }
    // Fixed list of names completed after "smarty.", such as smarty.now or smarty.block.parent.
    smartyVariables.add("now");
    smartyVariables.add("const");
    smartyVariables.add("capture");
    smartyVariables.add("config");
    smartyVariables.add("section");
    smartyVariables.add("template");
    smartyVariables.add("current_dir");
    smartyVariables.add("version");
    smartyVariables.add("block.child");
    smartyVariables.add("block.parent");
    smartyVariables.add("ldelim");
    smartyVariables.add("rdelim");

  }

  /**
   * SAX handler that turns functions.xml into the static tables. It keeps the maps of the most
   * recently opened function element, so argument and flag elements attach to the function that
   * precedes them in document order. End tags are ignored, and element names other than the four
   * cases fall through untouched.
   */
  private static class FunctionsParser extends DefaultHandler {
    private Map<String, Attribute> myCurrentAttributes;
    private Set<String> myCurrentFlags;

    @Override
    public void startElement(String namespaceURI, final String localName, String qName, Attributes attr) {
      switch (localName) {
        case "function":
          final String currentFunctionName = attr.getValue("name");
          final boolean isFunctionTagUnique = Boolean.parseBoolean(attr.getValue("unique"));
          // New maps are made for each function and passed into the Function before its children
          // are read, so later argument and flag elements fill the stored entry directly.
          myCurrentAttributes = new HashMap<String, Attribute>();
          myCurrentFlags = new HashSet<String>();
          predefinedFunctions.put(currentFunctionName, new Function(currentFunctionName, isFunctionTagUnique, myCurrentAttributes, myCurrentFlags));
          break;
        case "argument":
          String currentAttributeName = attr.getValue("name");
          String required = attr.getValue("required");
          // Only the exact value "yes" marks an argument required; "true", "Yes" or a missing
          // value give false.
          boolean isRequired = "yes".equals(required);
          // A repeated argument name within one function replaces the earlier one.
          myCurrentAttributes.put(currentAttributeName, new Attribute(currentAttributeName, Attribute.ANY_TYPE, isRequired, ""));
          break;
        case "flag":
          myCurrentFlags.add(attr.getValue("name"));
          break;
        case "modifier":
          // Modifiers are global, not tied to the current function, so they may appear anywhere in
          // the file.
          modifiers.add(attr.getValue("name"));
          break;
      }
    }
  }


  public SmartyCompletionContributor() {
    // Tag name completion: an identifier right after the tag opener gets every predefined function
    // name, matched without regard to case.
    extend(CompletionType.BASIC, psiElement()
                                              .withElementType(SmartyTokenTypes.IDENTIFIER)
                                              .afterLeaf(psiElement().withElementType(SmartyTokenTypes.START_TAG_START))
                                              .withLanguage(SmartyLanguage.INSTANCE),
           new CompletionProvider<CompletionParameters>() {
             protected void addCompletions(@NotNull CompletionParameters parameters,
                                           @NotNull ProcessingContext context,
                                           @NotNull CompletionResultSet result) {
               for (String function : predefinedFunctions.keySet()) {
                 result.addElement(LookupElementBuilder.create(function).withCaseSensitivity(false).withIcon(PlatformIcons.XML_TAG_ICON));
               }
             }
           });
    // Attribute completion: applies only when the identifier is the first child of an attribute,
    // that is, its name rather than its value.
    extend(CompletionType.BASIC, psiElement()
                                              .withLanguage(SmartyLanguage.INSTANCE)
                                              .withElementType(SmartyTokenTypes.IDENTIFIER)
                                              .with(new PatternCondition<PsiElement>("") {
                                                @Override
                                                public boolean accepts(@NotNull PsiElement psiElement, ProcessingContext context) {
                                                  PsiElement parent = psiElement.getParent();
                                                  // Checking the first child separates the attribute
                                                  // name from an identifier used in its value.
                                                  return parent instanceof SmartyAttribute && parent.getFirstChild() == psiElement;
                                                }
                                              }),
           new CompletionProvider<CompletionParameters>() {
             protected void addCompletions(@NotNull CompletionParameters parameters,
                                          @NotNull ProcessingContext context,
                                          @NotNull CompletionResultSet result) {
               PsiElement position = parameters.getPosition();
               PsiElement parent = position.getParent();
               SmartyTag tag;
               // Finds the enclosing tag so that names already written in it can be left out.
               if (parent instanceof SmartyTag) {
                 tag = (SmartyTag)parent;
               }
               else if (parent instanceof SmartyAttribute) {
                 tag = (SmartyTag)parent.getParent();
               }
               else return;

               // Collects the names of attributes already present in the tag; empty names are
               // skipped.
               PsiElement[] attributes = PsiTreeUtil.getChildrenOfType(tag, SmartyAttribute.class);
               final Set<String> attributeNames = new HashSet<String>();
               if (attributes != null) {
                 for (PsiElement attribute : attributes) {
                   String s = ((SmartyAttribute)attribute).getName();
                   if (!StringUtil.isEmpty(s)) attributeNames.add(s);
                 }
               }
               final Function function = predefinedFunctions.get(tag.getName());
               // Tags not listed in functions.xml get no attribute suggestions.
               if (function == null) return;
               final Set<String> attributesAndFlags = new HashSet<String>();
               attributesAndFlags.addAll(function.getAttributes().keySet());
               attributesAndFlags.addAll(function.getFlags());
               // Offers the function's arguments and flags together, skipping any already written.
               // A name that is both an argument and a flag appears once and is treated as a flag
               // by the tail below.
               for (final String s : attributesAndFlags) {
                 if (attributeNames.contains(s)) continue;
                 result.addElement(TailTypeDecorator.withTail(LookupElementBuilder.create(s), new TailType() {
                   @Override
                   public int processTail(Editor editor, int tailOffset) {

                     // flags take no value; attributes get ="" unless a string value already follows
                     if (!function.getFlags().contains(s)) {
                       // Reads highlighter tokens after the inserted name, allowing one whitespace
                       // token before the equals sign.
                       HighlighterIterator it = editor.getHighlighter().createIterator(tailOffset);
                       if (!it.atEnd() && it.getTokenType() == SmartyTokenTypes.WHITE_SPACE) it.advance();
                       if (!it.atEnd() && it.getTokenType() == SmartyTokenTypes.EQ) {
                         it.advance();
                         // offset is the start of the token after the equals sign, where empty
                         // quotes go if no string value follows.
                         int offset = it.getStart();
                         if (!it.atEnd() && it.getTokenType() == SmartyTokenTypes.WHITE_SPACE) it.advance();
                         if (!it.atEnd() && SmartyTokenTypes.STRING_LITERALS.contains(it.getTokenType())) {
                           // A string literal already follows the equals sign, so nothing is
                           // inserted and the caret stays at the end of the name.
                           return tailOffset;
                         }
                         editor.getDocument().insertString(offset, "\"\"");
                         // The caret lands between the new quotes. Example: name ends at 10, "="
                         // spans 10 to 11, offset is 11; quotes go in at 11 and the caret moves by
                         // 11 - 10 + 1 = 2 to 12, inside them.
                         return moveCaret(editor, tailOffset, offset - tailOffset + 1);
                       }
                       else {
                         // No equals sign follows. Example: name ending at 15 gets =\"\" at 15 to
                         // 18 and the caret moves to 17, between the quotes.
                         editor.getDocument().insertString(tailOffset, "=\"\"");
                         return moveCaret(editor, tailOffset, 2);
                       }
                     }
                     else {
                       // Flags take no value, so the caret simply stays at the end of the name.
                       return moveCaret(editor, tailOffset, 0);
                     }
                   }
                 }

                 ));
               }


             }
           });
    // Modifier completion: after a pipe the Smarty modifiers and the PHP predefined function names
    // are offered, with no parentheses added.
    extend(CompletionType.BASIC,
           psiElement()
                                              .withElementType(SmartyTokenTypes.IDENTIFIER)
                                              .afterLeaf("|")
                                              .withLanguage(SmartyLanguage.INSTANCE),
           new CompletionProvider<CompletionParameters>() {
             protected void addCompletions(@NotNull CompletionParameters parameters,
                                           @NotNull ProcessingContext context,
                                           @NotNull CompletionResultSet result) {
               for (String s : modifiers) {
                 result.addElement(LookupElementBuilder.create(s));
               }
               for (String s : PhpCompletionContributor.PHP_PREDEFINED_FUNCTIONS) {
                 result.addElement(LookupElementBuilder.create(s).withIcon(PhpIcons.FUNCTION));
               }
             }
           });
    // Variable completion: applies when the identifier sits in a reference whose first child is
    // itself a reference with the text "smarty".
    extend(CompletionType.BASIC, psiElement()
                                              .withElementType(SmartyTokenTypes.IDENTIFIER)
                                              .withLanguage(SmartyLanguage.INSTANCE)
                                              .with(new PatternCondition<PsiElement>("") {
                                                @Override
                                                public boolean accepts(@NotNull PsiElement psiElement, ProcessingContext context) {
                                                  PsiElement parent = psiElement.getParent();
                                                  if (parent instanceof SmartyReference && parent.getFirstChild() instanceof SmartyReference) {
                                                    PsiElement prevSibling = parent.getFirstChild();
                                                    return "smarty".equals(prevSibling.getText());
                                                  }
                                                  return false;
                                                }
                                              }),

           new CompletionProvider<CompletionParameters>() {
             protected void addCompletions(@NotNull CompletionParameters parameters,
                                           @NotNull ProcessingContext context,
                                           @NotNull CompletionResultSet result) {
               // Each entry carries the "smarty." prefix, for example "smarty.now".
               for (String s : smartyVariables) {
                 result.addElement(LookupElementBuilder.create("smarty." + s));
               }

             }
           });
    // General completion of PHP classes, interfaces and functions for an identifier that is not a
    // modifier, not in a config reference, not an attribute name and not inside a reference.
    extend(CompletionType.BASIC, psiElement()
                                              .withElementType(SmartyTokenTypes.IDENTIFIER)
                                              .withLanguage(SmartyLanguage.INSTANCE)
                                              .with(new PatternCondition<PsiElement>("") {
                                                @Override
                                                public boolean accepts(@NotNull PsiElement psiElement, ProcessingContext context) {
                                                  PsiElement previousElement = psiElement.getPrevSibling();
                                                  if (previousElement != null) {
                                                    // An identifier after a pipe is a modifier and is
                                                    // handled by the modifier provider.
                                                    if ("|".equals(previousElement.getText())) {
                                                      return false;
                                                    }
                                                  }
                                                  PsiElement parent = psiElement.getParent();

                                                  if (parent instanceof SmartyConfigReference) {
                                                    return false; //in config
                                                  }
                                                  else if (parent instanceof SmartyAttribute && parent.getFirstChild() == psiElement) {
                                                    return false; //in attr name
                                                  }
                                                  else if (parent instanceof SmartyReference) {
                                                    return false; // in reference
                                                  }
                                                  return true;
                                                }
                                              }),


           new CompletionProvider<CompletionParameters>() {
             protected void addCompletions(@NotNull CompletionParameters parameters,
                                           @NotNull ProcessingContext context,
                                           @NotNull CompletionResultSet result) {
               final PhpIndex index = PhpIndex.getInstance(parameters.getPosition().getProject());
               PsiElement position = parameters.getPosition();
               // Non-null when a backslash path precedes the caret, in which case results are
               // limited to that namespace and short class names are inserted.
               String namespaceText = getNamespaceString(position);
               // With a namespace such as Foo\Bar\ the check asks for classes in \Foo\Bar\; with
               // none every class passes.
               final Predicate<? super PhpClass> predicate = aClass -> namespaceText == null || PhpCompletionUtil
                 .hasNamespace("\\" + namespaceText, false, aClass);
               PrefixMatcher resultSetPrefixMatcher = result.getPrefixMatcher();
               // Without a namespace the prefix is matched against fully qualified names. If
               // either call returns false, overflow handling runs; when addClasses returns false,
               // addInterfaces is not called because of the short-circuit.
               if (!(PhpCompletionUtil.addClasses(index, namespaceText != null ? resultSetPrefixMatcher :
                                                                                 new PhpFqnPrefixMatcher(resultSetPrefixMatcher),
                                                  predicate,
                                                  c -> result.addElement(createLookupElement(c, namespaceText != null))) &&
                     PhpCompletionUtil.addInterfaces(index, predicate,
                                                     i -> result.addElement(createLookupElement(i, namespaceText != null)), namespaceText != null ? resultSetPrefixMatcher :
                                                     new PhpFqnPrefixMatcher(resultSetPrefixMatcher)))) {
                 PhpCompletionContributor.handleOverflow(result);
               }
               // Plain PHP functions are offered only when no namespace was typed, and completing
               // one adds parentheses with the caret placed for arguments.
               if (namespaceText == null) {
                 for (String s : PhpCompletionContributor.PHP_PREDEFINED_FUNCTIONS) {
                   result.addElement(LookupElementBuilder.create(s).withIcon(PhpIcons.FUNCTION).withInsertHandler(ParenthesesInsertHandler.WITH_PARAMETERS));
                 }
               }
             }
           });
    // Static member completion: applies to an identifier in a reference that directly follows
    // "::", or a "$" that follows "::", or that has no previous sibling. Config references and
    // attribute names are excluded.
    extend(CompletionType.BASIC,
           psiElement()
             .withElementType(SmartyTokenTypes.IDENTIFIER)
             .withLanguage(SmartyLanguage.INSTANCE)
             .with(new PatternCondition<PsiElement>("") {
               @Override
               public boolean accepts(@NotNull PsiElement psiElement, ProcessingContext context) {
                 PsiElement previousElement = psiElement.getPrevSibling();
                 if (previousElement != null) {
                   // Accepts Foo::bar (previous sibling "::") and Foo::$bar (previous sibling "$",
                   // before it "::").
                   if (!"::".equals(previousElement.getText()) && !(isOfType(previousElement, SmartyTokenTypes.DOLLAR) && isOfType(previousElement.getPrevSibling(), SmartyTokenTypes.COLON_COLON))) {
                     return false;
                   }
                 }
                 PsiElement parent = psiElement.getParent();

                 if (parent instanceof SmartyConfigReference) {
                   return false; //in config
                 }
                 else if (parent instanceof SmartyAttribute && parent.getFirstChild() == psiElement) {
                   return false; //in attr name
                 }
                 else if (parent instanceof SmartyReference) {
                   return true;
                 }
                 return false;
               }
             }),

           new CompletionProvider<CompletionParameters>() {
             protected void addCompletions(@NotNull CompletionParameters parameters,
                                           @NotNull ProcessingContext context,
                                           @NotNull CompletionResultSet result) {
               PsiElement previousElement = parameters.getPosition().getPrevSibling();
               if (previousElement == null) {
                 return;
               }
               // Steps back to the class name. For Foo::bar the sibling before "::" is Foo. For
               // Foo::$bar the sibling before "$" is "::", so one more step reaches Foo.
               previousElement = previousElement.getPrevSibling();
               if (isOfType(previousElement, SmartyTokenTypes.COLON_COLON)) {
                 previousElement = previousElement.getPrevSibling();
               }
               if (previousElement == null) {
                 return;
               }
               String name = previousElement.getText();
               final PhpIndex index = PhpIndex.getInstance(parameters.getPosition().getProject());
               // The class text is looked up as a fully qualified name from the root, so Foo
               // becomes \Foo; every class or interface with that name contributes members.
               Collection<PhpClass> classes = index.getAnyByFQN("\\" + name);
               String prefix = result.getPrefixMatcher().getPrefix();
               // Keeps only the text after "::" as the prefix, so "Foo::ba" is matched as "ba".
               CompletionResultSet result2 = result.withPrefixMatcher(prefix.substring(prefix.indexOf("::") + 2));
               // All methods of the matched classes, whatever their modifiers, are offered with
               // parentheses.
               classes.stream().map(c -> c.getMethods()).flatMap(c -> c.stream()).forEach(m -> {
                 if (result2.getPrefixMatcher().prefixMatches(m.getName())) {
                   result2.addElement(LookupElementBuilder.create(m.getName()).withIcon(PhpIcons.METHOD).withInsertHandler(
                     ParenthesesInsertHandler.WITH_PARAMETERS));
                 }
               });
               classes.stream().map(c -> c.getFields()).flatMap(c -> c.stream()).forEach(f -> {
                 boolean isConstant = f.isConstant();
                 // Only constants and static fields are offered. Static fields get a "$" before
                 // the name, so the prefix must include it when typed; constants are shown bare.
                 if (isConstant || f.getModifier().isStatic()) {
                   if (result2.getPrefixMatcher().prefixMatches((isConstant ? "" : "$") + f.getName())) {
                     result2.addElement(LookupElementBuilder.create((isConstant ? "" : "$") + f.getName()).withIcon(isConstant ? PhpIcons.CONSTANT : IconManager.getInstance().getPlatformIcon(
                       com.intellij.ui.PlatformIcons.Field)));
                   }
                 }
               });

             }
           });
  }

  @NotNull
  private static LookupElementBuilder createLookupElement(final PhpClass c, final boolean hasNamespaceReferenceBefore) {
    LookupElementBuilder builder = LookupElementBuilder.create(hasNamespaceReferenceBefore ? c.getName() : PhpLangUtil.toPresentableFQN(c.getFQN()))
      .withIcon(PhpIcons.CLASS)
      .withInsertHandler(PhpClassStaticInsertHandler.getInstance());
    return builder;
  }

  @Nullable
  private static String getNamespaceString(PsiElement position) {
    String namespaceText = null;
    if (position != null && isOfType(position.getPrevSibling(), SmartyTokenTypes.BACK_SLASH)) {
      StringBuilder namespaceTextSb = new StringBuilder();
      PsiElement element = position.getPrevSibling();
      // Walks left over identifiers and backslashes, prepending each one. Example: for Foo\Bar\
      // before the caret the text built is Foo\Bar\, with its trailing backslash kept.
      while (isOfType(element, SmartyTokenTypes.IDENTIFIER) || isOfType(element, SmartyTokenTypes.BACK_SLASH)) {
        namespaceTextSb.insert(0, element.getText());
        element = element.getPrevSibling();
      }
      namespaceText = namespaceTextSb.toString();
    }
    return namespaceText;
  }
}
