/*
 * Collects static helpers over PHP names and PSI. Comparisons follow PHP's case rules, and
 * conversions run between plain, fully qualified, short and alias names. Tests cover identifiers,
 * reserved words, special class names, predefined variables, references and operators, and type
 * hints are checked against a language level or the project index. Two helpers edit PSI: one
 * copies comments and one rewrites an extends clause. The keyword, reserved-name, magic-method and
 * scalar lookups lowercase with Locale.ROOT before testing their lowercase sets, so case never
 * matters for them.
 */
package com.jetbrains.php.lang;

import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The rules of PHP names: which names compare ignoring case (classes, functions, methods,
 * namespaces) and which not (variables, fields, constants), fully qualified names ("\A\B"),
 * the special class names and the predefined variables.
 */
public final class PhpLangUtil {
  /**
   * The global namespace's FQN is a single backslash; getParentNamespaceFQN returns it for
   * top-level names, and isGlobalNamespaceFQN compares against it.
   */
  public static final String GLOBAL_NAMESPACE_NAME = "\\";
  /**
   * isMagicPredefinedVariable tests this set by exact, case-sensitive text without a dollar sign,
   * so "$_GET" and "_get" do not match.
   */
  public static final Set<CharSequence> FILE_PREDEFINED_VARIABLES_SET =
    Set.of("GLOBALS", "_SERVER", "_GET", "_POST", "_FILES", "_COOKIE", "_SESSION", "_REQUEST", "_ENV", "argc", "argv",
           "http_response_header", "php_errormsg");
  /** Raw: it is read both as names (Collection<String>) and as predefined variables (Set<CharSequence>). */
  @SuppressWarnings("rawtypes")
  public static final Set PREDEFINED_DYNAMIC_FIELDS_SET = Set.of("__PHP_Incomplete_Class_Name");
  /**
   * Kept in their canonical uppercase spelling; a plain contains on this set is case-sensitive.
   */
  public static final Set<String> MAGIC_CONSTANT_NAMES =
    Set.of("__LINE__", "__FILE__", "__DIR__", "__FUNCTION__", "__CLASS__", "__TRAIT__", "__METHOD__", "__NAMESPACE__",
           "__PROPERTY__");
  public static final String[] METHOD_PREFIXES = {"get", "set", "is", "has"};
  public static final String[] FIELD_PREFIXES = {"_", "m_", "my"};
  /**
   * Exposes isPhpIdentifier as a platform Condition<String>.
   */
  public static final Condition<String> PHP_IDENTIFIER_CONDITION = PhpLangUtil::isPhpIdentifier;

  /**
   * Stored in lowercase because isMagicMethod lowercases the name first, so "__toString" and
   * "__TOSTRING" both match.
   */
  private static final Set<String> MAGIC_METHODS =
    Set.of("__construct", "__destruct", "__call", "__callstatic", "__get", "__set", "__isset", "__unset", "__sleep",
           "__wakeup", "__serialize", "__unserialize", "__tostring", "__invoke", "__set_state", "__clone", "__debuginfo");
  /**
   * isPhpReservedKeyword lowercases its input before looking in this set, so "Class" counts as
   * reserved.
   */
  private static final Set<String> RESERVED_KEYWORDS = Set.of(
    "abstract", "and", "array", "as", "break", "callable", "case", "catch", "class", "clone", "const", "continue", "declare",
    "default", "do", "echo", "else", "elseif", "empty", "enddeclare", "endfor", "endforeach", "endif", "endswitch",
    "endwhile", "enum", "eval", "exit", "die", "extends", "final", "finally", "fn", "for", "foreach", "function", "global",
    "goto", "if", "implements", "include", "include_once", "instanceof", "insteadof", "interface", "isset", "list",
    "match", "namespace", "new", "or", "print", "private", "protected", "public", "readonly", "require", "require_once",
    "return", "static", "switch", "throw", "trait", "try", "unset", "use", "var", "while", "xor", "yield");
  /**
   * Used by isPhpReservedClassName, isSpecialPrimitiveType, isReturnTypeHint and the
   * project-taking isParameterTypeHint. The first strips only a leading backslash, while the
   * others take the short name, so "\A\int" is reserved only for the short-name checks.
   */
  private static final Set<String> RESERVED_CLASS_NAMES = Set.of(
    "bool", "false", "float", "int", "null", "parent", "self", "static", "string", "true", "void", "iterable", "object",
    "mixed", "never", "array", "callable");
  /**
   * isBuiltInConstant matches these three by short name, ignoring case, so "\TRUE" matches.
   */
  private static final Set<String> BUILT_IN_CONSTANTS = Set.of("true", "false", "null");
  /**
   * Holds the long spellings boolean, integer and double besides the four hint names, so
   * isScalar(String) accepts either form.
   */
  private static final Set<String> SCALAR_TYPE_NAMES = Set.of("bool", "int", "float", "string", "boolean", "integer", "double");

  private PhpLangUtil() {
  }

  // ---- comparing names

  public static boolean equals(@Nullable CharSequence a, @Nullable CharSequence b) {
    // Null equals only null; otherwise the texts must match exactly, including case, whatever
    // CharSequence types are passed.
    return a == null ? b == null : b != null && a.toString().contentEquals(b);
  }

  public static boolean equalsIgnoreCase(@Nullable CharSequence a, @Nullable CharSequence b) {
    // Follows the same null rule as equals, but case is ignored after both sides are turned into
    // Strings.
    return a == null ? b == null : b != null && a.toString().equalsIgnoreCase(b.toString());
  }

  /**
   * Variables, parameters, fields, constants and class constants compare case-sensitively, so $a
   * and $A are different names.
   */
  public static boolean equalsVariableNames(@Nullable CharSequence a, @Nullable CharSequence b) {
    return equals(a, b);
  }

  public static boolean equalsParameterNames(@Nullable CharSequence a, @Nullable CharSequence b) {
    return equals(a, b);
  }

  public static boolean equalsFieldNames(@Nullable CharSequence a, @Nullable CharSequence b) {
    return equals(a, b);
  }

  public static boolean equalsConstantNames(@Nullable CharSequence a, @Nullable CharSequence b) {
    return equals(a, b);
  }

  public static boolean equalsClassConstantNames(@Nullable CharSequence a, @Nullable CharSequence b) {
    return equals(a, b);
  }

  /**
   * Classes, functions, methods and namespaces compare ignoring case, so \Foo and \FOO name the
   * same class.
   */
  public static boolean equalsClassNames(@Nullable CharSequence a, @Nullable CharSequence b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean equalsFunctionNames(@Nullable CharSequence a, @Nullable CharSequence b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean equalsMethodNames(@Nullable CharSequence a, @Nullable CharSequence b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean equalsNamespaceNames(@Nullable CharSequence a, @Nullable CharSequence b) {
    return equalsIgnoreCase(a, b);
  }

  /** Orders FQNs ignoring case, as PHP resolves them. */
  public static int compareFQN(@NotNull String a, @NotNull String b) {
    // "\A\b" and "\a\B" give 0; otherwise the sign follows String.compareToIgnoreCase.
    return a.compareToIgnoreCase(b);
  }

  // ---- qualified names

  /** The echo statement of a short echo tag (<?= … ?>): it stands right after the tag. */
  public static boolean isShortEchoTagStatement(@Nullable PsiElement statement) {
    if (statement == null) return false;
    // Whitespace before the statement is skipped, so a space after "<?=" still matches; a
    // statement with no previous sibling gives false.
    PsiElement prev = PsiTreeUtil.skipWhitespacesBackward(statement);
    return prev != null && prev.getNode().getElementType() == PhpTokenTypes.PHP_ECHO_OPENING_TAG;
  }

  public static boolean isFqn(@Nullable String name) {
    // A name is fully qualified only when it starts with a backslash; null gives false.
    return name != null && name.startsWith("\\");
  }

  public static @NotNull String toFQN(@NotNull String name) {
    // Applying it twice changes nothing: "A\B" becomes "\A\B", and "\A\B" comes back unchanged.
    return name.startsWith("\\") ? name : "\\" + name;
  }

  /** The name without the leading backslash (and without the trailing one of a namespace's FQN). */
  public static @NotNull String toName(@NotNull String fqn) {
    // At most one leading and one trailing backslash are removed, so the global "\" becomes "".
    String name = fqn.startsWith("\\") ? fqn.substring(1) : fqn;
    // a namespace's FQN ends with its separator ("\A\B\"): its name does not ("A\B")
    return name.endsWith("\\") ? name.substring(0, name.length() - 1) : name;
  }

  public static @NotNull String toPresentableFQN(@NotNull String fqn) {
    return toName(fqn);
  }

  /** The last part of a qualified name. */
  public static @NotNull String toShortName(@NotNull String fqn) {
    // Text without a backslash is its own short name, and a trailing backslash gives "": "\A\"
    // yields "".
    int i = fqn.lastIndexOf('\\');
    return i < 0 ? fqn : fqn.substring(i + 1);
  }

  /** The alias part of "Name as Alias", or the short name. */
  public static @NotNull String toAliasName(@NotNull String text) {
    // Splits on "as" with whitespace on both sides, in any case: "\A\B AS C" gives "C", and "\A\B"
    // gives "B".
    String[] parts = text.trim().split("\\s+(?i:as)\\s+");
    return parts.length > 1 ? parts[1].trim() : toShortName(parts[0].trim());
  }

  /** "\A\B\C" gives "\A\B", "\A" gives "\". */
  public static @NotNull String getParentNamespaceFQN(@NotNull String fqn) {
    String full = toFQN(fqn);
    // The name is normalised first, so "A\B" and "\A\B" both give "\A". For "\A" the last
    // backslash is at index 0, which falls to the global namespace.
    int i = full.lastIndexOf('\\');
    return i <= 0 ? GLOBAL_NAMESPACE_NAME : full.substring(0, i);
  }

  /** "A\B\C" gives "A\B", "C" gives "". */
  public static @NotNull String getParentQualifiedName(@NotNull String name) {
    int i = name.lastIndexOf('\\');
    return i < 0 ? "" : name.substring(0, i);
  }

  /** Joins a namespace and a name with one backslash between them. */
  public static @NotNull String concat(@NotNull String namespace, @NotNull String name) {
    // Empty sides add no separator, a doubled separator is collapsed and a missing one is added:
    // ("A\", "\B") and ("A", "B") both give "A\B".
    if (namespace.isEmpty()) return name;
    if (name.isEmpty()) return namespace;
    boolean a = namespace.endsWith("\\"), b = name.startsWith("\\");
    if (a && b) return namespace + name.substring(1);
    return a || b ? namespace + name : namespace + "\\" + name;
  }

  public static boolean isGlobalNamespaceFQN(@Nullable String fqn) {
    // Only the exact single backslash counts here; unlike isGlobalNamespaceName, "" and null give
    // false.
    return GLOBAL_NAMESPACE_NAME.equals(fqn);
  }

  public static boolean isGlobalNamespaceName(@Nullable String name) {
    // Null, empty and "\" all denote the global namespace.
    return name == null || name.isEmpty() || GLOBAL_NAMESPACE_NAME.equals(name);
  }

  // ---- identifiers and keywords

  public static boolean isPhpIdentifier(@Nullable String s) {
    if (s == null || s.isEmpty()) return false;
    char first = s.charAt(0);
    // The first character must be a letter, an underscore or any non-ASCII character; later ones
    // may also be digits. "_a1" passes, while "1a" and "a-b" fail.
    if (!(Character.isLetter(first) || first == '_' || first >= 0x80)) return false;
    for (int i = 1; i < s.length(); i++) {
      char c = s.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '_' || c >= 0x80)) return false;
    }
    return true;
  }

  public static boolean isPhpReservedKeyword(@Nullable String s) {
    // Null is never reserved, and case is ignored.
    return s != null && RESERVED_KEYWORDS.contains(s.toLowerCase(Locale.ROOT));
  }

  public static boolean isPhpReservedClassName(@Nullable String s) {
    // Only a leading backslash is stripped, not a namespace: "\Int" is reserved, but "A\int" is
    // not.
    return s != null && RESERVED_CLASS_NAMES.contains(toName(s).toLowerCase(Locale.ROOT));
  }

  public static boolean isPhpReservedFieldName(@Nullable String s) {
    // Only "class" qualifies, in any case; null gives false.
    return "class".equalsIgnoreCase(s);
  }

  public static boolean isClassNameSpecial(@Nullable String name) {
    return "self".equalsIgnoreCase(name) || "static".equalsIgnoreCase(name) || "parent".equalsIgnoreCase(name);
  }

  public static boolean isBuiltInConstant(@Nullable CharSequence name) {
    // Only true, false and null count, after dropping any namespace part, so "\NULL" and "A\true"
    // both qualify.
    return name != null && BUILT_IN_CONSTANTS.contains(toShortName(name.toString()).toLowerCase(Locale.ROOT));
  }

  /** Whether the reference names a built-in constant (true, false, null, PHP_EOL …). */
  public static boolean isBuiltInConstant(@NotNull ConstantReference reference) {
    return isBuiltInConstant(reference.getName());
  }

  public static boolean isMagicMethod(@Nullable CharSequence name) {
    return name != null && MAGIC_METHODS.contains(name.toString().toLowerCase(Locale.ROOT));
  }

  public static boolean isNewStyleConstructor(@Nullable CharSequence name) {
    // Only "__construct" in any case; a method named after its class is not recognised.
    return name != null && "__construct".equalsIgnoreCase(name.toString());
  }

  public static boolean isSuperGlobal(@Nullable CharSequence name) {
    if (name == null) return false;
    String text = name.toString();
    // A leading $ is removed before the lookup, so "$_GET" and "_GET" get the same answer.
    return Variable.SUPERGLOBALS.contains(text.startsWith("$") ? text.substring(1) : text);
  }

  public static boolean isSuperGlobalAlias(@Nullable String name) {
    return isSuperGlobal(name);
  }

  public static boolean isMagicPredefinedVariable(@Nullable CharSequence name) {
    // $this is accepted with or without the dollar sign, but the file-predefined names only
    // without it.
    return name != null && (isThisReference(name) || FILE_PREDEFINED_VARIABLES_SET.contains(name.toString()));
  }

  // ---- references

  public static boolean isThisReference(@Nullable CharSequence name) {
    return name != null && ("this".contentEquals(name) || "$this".contentEquals(name));
  }

  public static boolean isThisReference(@Nullable PsiElement element) {
    // Any element that is not a Variable, null included, gives false.
    return element instanceof Variable && isThisReference(((Variable)element).getName());
  }

  private static boolean isClassReferenceNamed(@Nullable PsiElement element, String name) {
    // The reference's name is compared ignoring case, so "Parent::foo()" counts as a parent
    // reference.
    return element instanceof ClassReference && name.equalsIgnoreCase(((ClassReference)element).getName());
  }

  public static boolean isParentReference(@Nullable PsiElement element) {
    return isClassReferenceNamed(element, "parent");
  }

  public static boolean isSelfReference(@Nullable PsiElement element) {
    return isClassReferenceNamed(element, "self");
  }

  public static boolean isStaticReference(@Nullable PsiElement element) {
    return isClassReferenceNamed(element, "static");
  }

  public static boolean isParentReference(@Nullable String name) {
    return "parent".equalsIgnoreCase(name);
  }

  public static boolean isSelfReference(@Nullable String name) {
    return "self".equalsIgnoreCase(name);
  }

  public static boolean isStaticReference(@Nullable String name) {
    return "static".equalsIgnoreCase(name);
  }

  /** A reference whose target depends on the class the code runs in ($this, static). */
  public static boolean canBeResolvedInSubclasses(@Nullable PsiElement classReference) {
    // Either a Variable ($this) or a ClassReference (static) may be passed; self and parent give
    // false.
    return isThisReference(classReference) || isStaticReference(classReference);
  }

  private static boolean isConstantNamed(@Nullable PsiElement element, String name) {
    // The names match in any case, so "TRUE" and "Null" count.
    return element instanceof ConstantReference && name.equalsIgnoreCase(((ConstantReference)element).getName());
  }

  public static boolean isTrue(@Nullable PsiElement element) {
    return isConstantNamed(element, "true");
  }

  public static boolean isFalse(@Nullable PsiElement element) {
    return isConstantNamed(element, "false");
  }

  public static boolean isNull(@Nullable PsiElement element) {
    return isConstantNamed(element, "null");
  }

  /** The class stdClass, which takes any field. */
  public static boolean isObject(@Nullable PhpClass phpClass) {
    // The class's FQN, with its leading backslash, is compared ignoring case.
    return phpClass != null && "\\stdClass".equalsIgnoreCase(phpClass.getFQN());
  }

  /** Whether the element is a literal scalar: a string literal or a number. */
  public static boolean isScalar(@Nullable PsiElement element) {
    // An element with no AST node is never treated as a number.
    return element instanceof StringLiteralExpression ||
           element != null && element.getNode() != null && element.getNode().getElementType() == PhpElementTypes.NUMBER;
  }

  public static boolean isScalar(@Nullable String typeName) {
    // A leading backslash is stripped and case is ignored: "\Integer" counts, "A\int" does not.
    return typeName != null && SCALAR_TYPE_NAMES.contains(toName(typeName).toLowerCase(Locale.ROOT));
  }

  /** The classes of the given FQN declared in the reference's own file. */
  public static @NotNull Collection<PhpClass> getLocalClasses(@NotNull PsiElement reference, @NotNull String fqn) {
    List<PhpClass> result = new ArrayList<>();
    PsiFile file = reference.getContainingFile();
    if (file instanceof PhpFile) {
      // Looks first among the file's top-level definitions stored under the short name. Comparing
      // with toFQN and ignoring case lets "a\b" find \A\B. A file that is not a PhpFile gives an
      // empty list.
      for (PhpNamedElement element : ((PhpFile)file).getTopLevelDefs().get(toShortName(fqn))) {
        if (element instanceof PhpClass && equalsClassNames(element.getFQN(), toFQN(fqn))) result.add((PhpClass)element);
      }
      // Only when no top-level definition matched does it walk every PhpClass anywhere in the
      // file.
      if (result.isEmpty()) {
        for (PhpClass phpClass : PsiTreeUtil.findChildrenOfType(file, PhpClass.class)) {
          if (equalsClassNames(phpClass.getFQN(), toFQN(fqn))) result.add(phpClass);
        }
      }
    }
    return result;
  }

  /** Copies the comments right before the element's statement in front of it again (used when a statement is replaced). */
  public static void addCopiedCommentsBeforeElement(@NotNull PsiElement element) {
    List<PsiElement> comments = new ArrayList<>();
    // Walks back over comments and whitespace only, and the first other sibling stops it.
    // Inserting at index 0 keeps the copies in source order.
    for (PsiElement e = element.getPrevSibling(); e instanceof PsiComment || e instanceof PsiWhiteSpace; e = e.getPrevSibling()) {
      if (e instanceof PsiComment) comments.add(0, e.copy());
    }
    PsiElement parent = element.getParent();
    // Without a parent there is nowhere to insert, so nothing is added.
    if (parent == null) return;
    for (PsiElement comment : comments) parent.addBefore(comment, element);
  }

  // ---- operators

  public static boolean isShortCircuitAndOperator(@Nullable IElementType operator) {
    // Both && and the word operator "and" count.
    return operator == PhpTokenTypes.opAND || operator == PhpTokenTypes.opLIT_AND;
  }

  public static boolean isShortCircuitOrOperator(@Nullable IElementType operator) {
    // ?? counts as a short-circuit OR, alongside || and "or".
    return operator == PhpTokenTypes.opOR || operator == PhpTokenTypes.opLIT_OR || operator == PhpTokenTypes.opCOALESCE;
  }

  public static boolean isShortCircuitOperator(@Nullable IElementType operator) {
    return isShortCircuitAndOperator(operator) || isShortCircuitOrOperator(operator);
  }

  /** Operators whose operands may be swapped without changing the result. */
  public static boolean isCommutativeOperator(@Nullable IElementType operator) {
    // Besides + * & | ^ and xor, the equality and identity comparisons are included; minus,
    // division, concatenation and ordering comparisons are not.
    return operator == PhpTokenTypes.opPLUS || operator == PhpTokenTypes.opMUL || operator == PhpTokenTypes.opBIT_AND ||
           operator == PhpTokenTypes.opBIT_OR || operator == PhpTokenTypes.opBIT_XOR || operator == PhpTokenTypes.opEQUAL ||
           operator == PhpTokenTypes.opNOT_EQUAL || operator == PhpTokenTypes.opIDENTICAL || operator == PhpTokenTypes.opNOT_IDENTICAL ||
           operator == PhpTokenTypes.opLIT_XOR;
  }

  // ---- type hints

  /** A name that stands for a built-in type in a type hint, unless the project declares a class of that name. */
  public static boolean isSpecialPrimitiveType(@NotNull String name, @NotNull Project project) {
    String shortName = toShortName(name).toLowerCase(Locale.ROOT);
    // The short name is lowercased, so "\A\Int" is tested as "int". The index lookup uses the full
    // name, so a declared class \A\int makes the result false.
    return RESERVED_CLASS_NAMES.contains(shortName) && !mayBeReferenceToUserDefinedClass(name, project);
  }

  public static boolean isParameterTypeHint(@NotNull String name, @NotNull Project project) {
    String shortName = toShortName(name).toLowerCase(Locale.ROOT);
    // void and never are excluded from parameter types, though isReturnTypeHint accepts them.
    return RESERVED_CLASS_NAMES.contains(shortName) && !shortName.equals("void") && !shortName.equals("never");
  }

  /** A built-in type that may be written as a function's return type: every reserved type name, void and never too. */
  public static boolean isReturnTypeHint(@NotNull String name, @NotNull Project project) {
    return RESERVED_CLASS_NAMES.contains(toShortName(name).toLowerCase(Locale.ROOT));
  }

  /**
   * Whether the built-in type may be written as a parameter's type at the language level: array, callable and self
   * always; scalars from 7.0, iterable from 7.1, object from 7.2, mixed from 8.0, null, false and true standalone
   * from 8.2 (true from 8.2 at all); never void, never or static.
   */
  public static boolean isParameterTypeHint(@NotNull PhpLanguageLevel languageLevel, @NotNull String name) {
    String shortName = toShortName(name).toLowerCase(Locale.ROOT);
    // The lowercased short name selects the case, so "\Foo\INT" follows the scalar rule; any name
    // not listed falls to default and gives false.
    return switch (shortName) {
      case "array", "callable", "self", "parent" -> true;
      case "bool", "int", "float", "string" -> languageLevel.hasFeature(PhpLanguageFeature.SCALAR_TYPE_HINTS);
      case "iterable" -> languageLevel.hasFeature(PhpLanguageFeature.ITERABLE_TYPE_HINT);
      case "object" -> languageLevel.hasFeature(PhpLanguageFeature.OBJECT_TYPE_HINT);
      case "mixed" -> languageLevel.hasFeature(PhpLanguageFeature.MIXED_TYPE_HINT);
      case "null", "false" -> languageLevel.hasFeature(PhpLanguageFeature.STANDALONE_NULL_FALSE);
      case "true" -> languageLevel.hasFeature(PhpLanguageFeature.TRUE_TYPE);
      default -> false;
    };
  }

  /** Whether a class or interface of the name is declared in the project. */
  public static boolean mayBeReferenceToUserDefinedClass(@NotNull String name, @NotNull Project project) {
    // The name is made fully qualified before the index lookup, and any result for that FQN gives
    // true.
    return !PhpIndex.getInstance(project).getAnyByFQN(toFQN(name)).isEmpty();
  }

  /** Makes the class extend the class of the FQN: a class's extends clause then names only it, an interface's gets it added. */
  public static void addExtendsClause(@NotNull com.jetbrains.php.lang.psi.elements.PhpClass phpClass, @NotNull String fqn) {
    com.jetbrains.php.lang.psi.elements.ExtendsList list = phpClass.getExtendsList();
    java.util.List<String> names = new java.util.ArrayList<>();
    // For an interface, each existing reference keeps its text as written, so "\A, B" plus \X
    // becomes "\A,B,\X".
    if (phpClass.isInterface()) {
      for (com.intellij.psi.PsiElement reference : list.getReferenceElements()) names.add(reference.getText());
    }
    names.add(fqn.startsWith("\\") ? fqn : "\\" + fqn);
    // A fresh list is built from the comma-joined names and replaces the old node, so spacing
    // inside the old clause is not kept.
    list.replace(com.jetbrains.php.lang.psi.PhpPsiElementFactory.createExtendsList(phpClass.getProject(), String.join(",", names)));
  }
}
