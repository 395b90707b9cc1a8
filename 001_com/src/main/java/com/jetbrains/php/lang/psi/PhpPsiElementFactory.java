/*
 * Builds PHP PSI elements from source text: each public creator wraps its arguments in a small PHP
 * snippet, and createDummyFile prepends an opening tag and parses the snippet into a throwaway PHP
 * file. A lookup then pulls the wanted node out of that file, matching it by class, by element
 * type, by token set, or by a fixed path of child and sibling steps. The lookups differ in two
 * ways: which match they keep when several exist, and whether a miss raises an assertion or
 * returns null. No state is shared between calls apart from the logger, and every call parses a
 * fresh file.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocParamTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClassConstantType;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpContractUtil;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPsiElementFactory {

  /**
   * Used for argument checks through assertTrue, such as the dollar-sign rule in createVariable
   * and the keyword rule in createGroupUseStatement.
   */
  private static final Logger LOG = Logger.getInstance(PhpPsiElementFactory.class);

  /**
   * Prefix of the assertion messages; the full text of the parsed dummy file follows it, so a
   * failure shows the exact snippet, opening tag included.
   */
  private static final String CANNOT_CREATE_ELEMENT_FROM_TEXT = "cannot create element from text:\n";

  /**
   * All members are static, and the private constructor keeps the class from being instantiated.
   */
  private PhpPsiElementFactory() {
  }

  /**
   * The list is parsed as the extends clause of an interface named A, because a PHP interface may
   * extend several names; for "\B, \C" the snippet reads interface A extends \B, \C {}.
   */
  public static PsiElement createExtendsList(Project project, String fqnList) {
    return createPhpPsiFromText(project, ExtendsList.class, "interface A extends " + fqnList + " {}");
  }

  /**
   * The names land in the implements clause of a placeholder class A; the caller supplies the
   * separators.
   */
  public static PsiElement createImplementsList(Project project, String fqnList) {
    return createPhpPsiFromText(project, ImplementsList.class, "class A implements " + fqnList + " {}");
  }

  @NotNull
  public static Method createClassEmptyConstructor(@NotNull Project project) {
    // The method text is wrapped in a placeholder class by createMethod, so the result is a Method
    // with a public modifier and an empty body.
    @NonNls String text = "public function __construct(){ }";
    return createMethod(project, text);
  }

  @NotNull
  public static ConstantReference createConstantReference(Project p, @NotNull String constantName) {
    // The name is echoed as a bare statement, so it parses as a constant use. createFromText may
    // return null; when assertions are enabled, the assert turns that null into an error that
    // names the constant.
    ConstantReference element = createFromText(p, ConstantReference.class, "echo " + constantName + ";");
    assert element != null : "createConstantReference failed for '" + constantName + "'";
    return element;
  }

  @NotNull
  public static ClassConstantReference createClassConstantReferenceUsingSelf(Project p, @NotNull String constantName) {
    // The constant is read inside a method of a placeholder class, because self:: needs a class
    // context; for "MAX" the body line is self::MAX;.
    String exprBuilder = "class A{\n" +
                         "public function f(){\n" +
                         "self::" + constantName + ";\n" +
                         "}\n" + "}";
    ClassConstantReference element = createFromText(p, ClassConstantReference.class, exprBuilder);
    assert element != null : "createClassConstantReferenceUsingSelf failed for '" + constantName + "'";
    return element;
  }

  @NotNull
  public static FieldReference createFieldReferenceUsingSelf(Project p, @NotNull String fieldName) {
    // The field name is written right after self::$, so it must come without its dollar sign; for
    // "count" the line reads self::$count.
    String exprBuilder = "class A{\n" +
                         "public function f(){\n" +
                         "self::$" + fieldName + "\n" +
                         "}}";
    FieldReference element = createFromText(p, FieldReference.class, exprBuilder);
    assert element != null : "createFieldReferenceUsingSelf failed for '" + fieldName + "'";
    return element;
  }

  @NotNull
  public static FieldReference createFieldReferenceUsingThis(Project p, @NotNull String fieldName) {
    // The name follows $this-> as is; for "count" the line reads $this->count.
    String exprBuilder = "class A{\n" + "public function f(){\n" + "$this->" + fieldName + "\n" +
                         "}}";
    FieldReference element = createFromText(p, FieldReference.class, exprBuilder);
    assert element != null : "createFieldReferenceUsingThis failed for '" + fieldName + "'";
    return element;
  }

  @NotNull
  public static FieldReference createFieldReference(Project p,
                                                    @NotNull String objectParam,
                                                    @NotNull String fieldName,
                                                    boolean isDynamic) {

    // Any object text containing "new " is used verbatim instead of being treated as a variable
    // name.
    boolean isNew = objectParam.contains("new ");
    // Traced: dynamic with "obj" and "x" gives $obj->x; dynamic with "(new A)" gives (new A)->x;
    // non-dynamic with "A" gives A::x, with fieldName written as given.
    String exprBuilder = "class A{\n" + "public function f(){\n" + (isDynamic ? (isNew ? objectParam + "->" : "$" + objectParam + "->"): objectParam + "::") + fieldName + "\n" +
                         "}}";
    FieldReference element = createFromText(p, FieldReference.class, exprBuilder);
    assert element != null : "createFieldReference failed for '" + fieldName + "'";
    return element;
  }

  @NotNull
  public static Parameter createParameter(Project p, @NotNull String parameterName) {
    // The name gets a leading dollar sign and is parsed as the only parameter of a placeholder
    // function.
    @NonNls String builder = "$" + parameterName;
    return createComplexParameter(p, builder);
  }

  @NotNull
  public static Parameter createComplexParameter(Project p, @NotNull String parameterText) {
    // The text may carry a type, a default or attributes; for "int $a = 1" the snippet is function
    // foo(int $a = 1){}, and the first Parameter found is returned.
    @NonNls String builder = "function foo(" + parameterText + "){}";
    return createPhpPsiFromText(p, Parameter.class, builder);
  }

  @NotNull
  public static Variable createVariable(@NotNull Project project, @NotNull String variableName, boolean dollarPrefix) {
    // The name must come without its dollar sign, because this method adds it; a leading one is
    // reported through the logger.
    LOG.assertTrue(!variableName.startsWith("$"));
    final String text;
    if (dollarPrefix) {
      // With dollarPrefix the text is a plain statement such as $foo;, and without it the name is
      // placed in the "${foo}" interpolation inside a double-quoted string.
      text = '$' + variableName + ";";
    } else {
      text = "\"${"+variableName+"}\";";
    }
    return createPhpPsiFromText(project, Variable.class, text);
  }

  @NotNull
  private static PsiFile createDummyFile(Project p, String fileText) {
    // Every snippet is prefixed with the PHP opening tag and a newline, so callers pass bare PHP
    // code. The file is given the PHP file type and the current time as its modification stamp,
    // and its event system is disabled by the last argument.
    return PsiFileFactory.getInstance(p)
      .createFileFromText("DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(),
                          PhpFileType.INSTANCE,
                          "<?php\n" + fileText,
                          System.currentTimeMillis(),
                          false);
  }

  @NotNull
  public static Statement createStatement(@NotNull Project project, @NotNull String statementText) {
    // With path {0, 2} the walk takes the file's first child, then that element's first child,
    // then moves two siblings to the right. The statement text must therefore produce its
    // statement at exactly that spot, or the class check fails.
    return createFromText(project, Statement.class, statementText, new int[]{0, 2});
  }

  @NotNull
  public static ClassReference createClassReference(@NotNull Project project, @NotNull String qualifiedName) {
    // The name is parsed as a return type, which yields a ClassReference node for the qualified
    // name.
    return createPhpPsiFromText(project, ClassReference.class, "function f() : " + qualifiedName);
  }

  @NotNull
  public static PhpPsiElement createClassReferenceGroup(String type, Project project) {
    // The given type is placed in parentheses inside a union return type, so the parser builds a
    // CLASS_REFERENCES_GROUP node; for "A&B" the snippet ends with int|(A&B).
    return createPhpPsiFromText(project, PhpElementTypes.CLASS_REFERENCES_GROUP, "function f(): int|(" + type + ")");
  }

  @NotNull
  public static PhpReturnType createReturnType(@NotNull Project project, @NotNull String returnType) {
    // For "?int" the snippet is function f() : ?int, and the PhpReturnType node around it is
    // returned.
    return createPhpPsiFromText(project, PhpReturnType.class, "function f() : " + returnType);
  }

  @NotNull
  public static PhpParameterType createParameterType(@NotNull Project project, @NotNull String type) {
    // The type is placed before a placeholder parameter $a, and only the type node is returned.
    return createPhpPsiFromText(project, PhpParameterType.class, "function f(" + type + " $a) {}");
  }

  public static PhpFieldType createFieldType(@NotNull Project project, @NotNull String fieldType) {
    // The type is placed in a private property declaration through String.format; for "int" the
    // snippet is class A { private int $a; }.
    return createPhpPsiFromText(project, PhpFieldType.class, String.format("class A { private %s $a; }", fieldType));
  }

  @NotNull
  public static PhpReturn createReturnStatement(@NotNull Project project, @Nullable String argument) {
    StringBuilder statementTextBuilder = new StringBuilder();
    statementTextBuilder.append("return");
    // With a null argument the text is return; and with "1" it becomes return 1;.
    if (argument != null) {
      statementTextBuilder.append(" ").append(argument);
    }
    statementTextBuilder.append(";");

    return createPhpPsiFromText(project, PhpReturn.class, statementTextBuilder.toString());
  }

  @NotNull
  public static Function createFunction(@NotNull Project project, @NotNull String text) {
    return createPhpPsiFromText(project, Function.class, text);
  }

  @NotNull
  public static FunctionReference createFunctionReference(@NotNull Project project, @NotNull String text) {
    // A semicolon is added, so the text must be a call expression without one, for example foo(1).
    return createPhpPsiFromText(project, FunctionReference.class, text + ";");
  }

  @NotNull
  public static Method createMethod(@NotNull Project project, @NotNull String text) {
    // The method text is wrapped in a placeholder class A, because a Method only exists inside a
    // class body.
    return createPhpPsiFromText(project, Method.class, "class A{" + text + "}");
  }

  @NotNull
  public static PhpPsiElement createClassField(@NotNull Project project,
                                               @NotNull PhpModifier modifier,
                                               @NotNull String name,
                                               @Nullable String defaultValue,
                                               @Nullable String declaredType) {
    // Delegates with isReadonly false; the chain below adds null hooks, then isFinal false, before
    // building the text.
    return createClassField(project, modifier, false, name, defaultValue, declaredType);
  }

  @NotNull
  public static PhpPsiElement createClassField(@NotNull Project project,
                                               @NotNull PhpModifier modifier,
                                               boolean isReadonly,
                                               @NotNull String name,
                                               @Nullable String defaultValue,
                                               @Nullable String declaredType) {
    return createClassField(project, modifier, isReadonly, name, defaultValue, declaredType, null);
  }

  @NotNull
  public static PhpPsiElement createClassField(@NotNull Project project,
                                               @NotNull PhpModifier modifier,
                                               boolean isReadonly,
                                               @NotNull String name,
                                               @Nullable String defaultValue,
                                               @Nullable String declaredType,
                                               @Nullable String propertyHooks) {
    return createClassField(project, modifier, isReadonly, name, defaultValue, declaredType, propertyHooks, false);
  }

  @NotNull
  public static PhpPsiElement createClassField(@NotNull Project project,
                                               @NotNull PhpModifier modifier,
                                               boolean isReadonly,
                                               @NotNull String name,
                                               @Nullable String defaultValue,
                                               @Nullable String declaredType,
                                               @Nullable String propertyHooks,
                                               boolean isFinal) {
    // The default value gets " = " only when present, and the name gets a dollar sign only when it
    // lacks one.
    String initializer = defaultValue != null ? " = " + defaultValue : "";
    String formattedTypeString = declaredType != null ? declaredType : "";
    String fieldName = name.startsWith("$") ? name : "$" + name;
    String readonly = isReadonly ? "readonly" : "";
    String finalKw = isFinal ? "final" : "";

    // Empty parts are dropped before joining, so no double spaces appear. For final, modifier text
    // M, readonly, type int and name count, the result is final M readonly int $count.
    String modifiers = Stream.of(finalKw, modifier.toString(), readonly, formattedTypeString, fieldName)
                             .filter(StringUtil::isNotEmpty)
                             .collect(Collectors.joining(" "));

    String dummyFileTextBuilder = "class A{ " + modifiers + initializer;
    // Without hooks the declaration ends with a semicolon. Otherwise the hook text is appended
    // directly after the name or initializer, so it must carry its own braces.
    if (propertyHooks == null || propertyHooks.isEmpty()) {
      dummyFileTextBuilder += ";}";
    }
    else {
      dummyFileTextBuilder += propertyHooks + "}";
    }
    // The CLASS_FIELDS node is looked up by element type, and the lookup asserts that it was
    // found.
    return createPhpPsiFromText(project, PhpElementTypes.CLASS_FIELDS, dummyFileTextBuilder);
  }



  @NotNull
  public static PhpPsiElement createClassConstant(@NotNull Project project, @Nullable PhpModifier modifier, @NotNull String name, @NotNull String defaultValue) {
    // Delegates with no declared type.
    return createClassConstant(project, modifier, name, null, defaultValue);
  }

  public static PhpPsiElement createClassConstant(@NotNull Project project, @Nullable PhpModifier modifier, @NotNull String name, @Nullable String type,
                                                  @NotNull String defaultValue) {
    // A null modifier leaves an empty prefix, and a type is followed by a space; for name X, type
    // int and value 1 the snippet is class A{ (modifier) const int X = 1;}.
    String dummyFileTextBuilder = "class A{ " +
                                  (modifier != null ? modifier.toString() : "") +
                                  " const " + (type != null ? type + " " : "") +
                                  name +
                                  " = " + defaultValue + ";}";
    return createPhpPsiFromText(project, PhpElementTypes.CLASS_CONSTANTS, dummyFileTextBuilder);
  }

  @NotNull
  public static PhpModifierList createModifierList(Project project, PhpModifier modifier) {
    // The modifier's string form is placed before a placeholder property $a, and the first
    // modifier list found is returned.
    return createPhpPsiFromText(project, PhpModifierList.class, "class A {\n" + modifier + " $a; }");
  }

  @NotNull
  public static PhpModifierList createModifierList(Project project, PhpModifier.Access setAccess) {
    // Only PUBLIC, PROTECTED and PRIVATE map to an asymmetric set-visibility keyword such as
    // private(set); any other value leaves the property with no modifier text.
    String setAccessString = setAccess == PhpModifier.Access.PUBLIC ? "public(set)" :
                       setAccess == PhpModifier.Access.PROTECTED ? "protected(set)" :
                       setAccess == PhpModifier.Access.PRIVATE ? "private(set)" : "";
    return createPhpPsiFromText(project, PhpModifierList.class, "class A {\n" + setAccessString + " $a; }");
  }

  @NotNull
  public static ParameterList createParameterList(@NotNull Project project, @NotNull String text) {
    // The text becomes the parameter list of a function declaration with no body, for example
    // function f($a, $b).
    return createPhpPsiFromText(project, ParameterList.class, "function f(" + text + ")");
  }

  @NotNull
  public static ParameterList createArgumentList(@NotNull Project project, @NotNull String text) {
    // The same ParameterList class is taken from a call instead, so for "1, $x" the snippet is
    // f(1, $x), and its children are arguments.
    return createPhpPsiFromText(project, ParameterList.class, "f(" + text + ")");
  }

  @NotNull
  public static MethodReference createMethodReference(@NotNull Project project, @NotNull String text) {
    return createPhpPsiFromText(project, MethodReference.class, text + ";");
  }

  @Nullable
  public static PhpPsiElement createPhpPsiFromText(Project p, TokenSet set, @NotNull String text) {
    // An array holds the result so the anonymous visitor can write to it.
    final PhpPsiElement[] ret = {null};

    final PsiFile dummyFile = createDummyFile(p, text);

    dummyFile.accept(new PhpElementVisitor() {
      public void visitPhpElement(PhpPsiElement element) {
        ASTNode node = element.getNode();
        // A PHP element whose node type is in the set is recorded and not descended into. Its
        // siblings are still visited, so when several outer matches exist, the last one in
        // document order wins.
        if (node != null && set.contains(node.getElementType())) {
          ret[0] = element;
        }
        else {
          element.acceptChildren(this);
        }
      }

      public void visitElement(@NotNull PsiElement element) {
        element.acceptChildren(this);
      }
    });
    // Null when no element matched; unlike the overloads below, nothing is asserted here.
    return ret[0];
  }

  @NotNull
  public static PhpPsiElement createPhpPsiFromText(Project p, final IElementType type, @NotNull String text) {
    // Same walk as the TokenSet overload, but it compares against one element type and asserts
    // that something matched.
    final Ref<PhpPsiElement> ret = new Ref<>();
    final PsiFile dummyFile = createDummyFile(p, text);

    dummyFile.accept(new PhpElementVisitor() {
      public void visitElement(@NotNull PsiElement element) {
        element.acceptChildren(this);
      }

      public void visitPhpElement(PhpPsiElement element) {

        ASTNode node = element.getNode();
        // Matching stops the descent into that element only. A later sibling match at the same or
        // a higher level replaces this one.
        if (node != null && node.getElementType() == type) {
          ret.set(element);
        }
        else {
          element.acceptChildren(this);
        }
      }
    });
    // When assertions are enabled, a miss fails with the dummy file text attached.
    assert !ret.isNull() : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
    return ret.get();
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public static <T extends PhpPsiElement> T createPhpPsiFromText(@NotNull Project p, final Class<T> aClass, @NotNull String text) {
    final Ref<PhpPsiElement> ret = new Ref<>();

    final PsiFile dummyFile = createDummyFile(p, text);
    // A PHP element that is an instance of the class is recorded without descending into it, so
    // nested matches are skipped and a later outer match overwrites an earlier one.
    dummyFile.accept(new PhpRecursiveElementVisitor() {
      public void visitPhpElement(PhpPsiElement element) {
        if (aClass.isInstance(element)) {
          ret.set(element);
        }
        else {
          element.acceptChildren(this);
        }
      }
    });
    PhpPsiElement element = ret.get();
    // The instance check covers a null result as well, since isInstance is false for null.
    assert aClass.isInstance(element) : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
    return (T)element;
  }

  @NotNull
  public static <T extends PsiElement> T createFromText(@NotNull Project p, Class<T> aClass, String text, int[] path) {
    final PsiFile dummyFile = createDummyFile(p, text);

    // The walk starts at the file itself. Each path entry first steps to the first child and then
    // makes the given number of sibling moves; for example, {0} yields the file's first child.
    PsiElement ret = dummyFile;

    // each path entry descends to the first child, then moves right by the given number of siblings
    for (int skip : path) {
      // Each step asserts that the current node exists before stepping further, so a path that
      // runs off the tree reports the snippet.
      assert ret != null : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
      ret = ret.getFirstChild();

      for (int i = 0; i < skip; i++) {
        assert ret != null : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
        ret = ret.getNextSibling();
      }
    }

    // The node the path reaches must already be of the requested class; no search happens here.
    assert aClass.isInstance(ret) : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();

    return (T) ret;
  }

  public static <T extends PsiElement> @Nullable T createFromText(@NotNull Project p, final Class<T> aClass, String text) {
    // Unlike the Class-based lookup above, this visitor keeps descending after a match, so the
    // last matching element in pre-order wins, which can be one nested inside an earlier match.
    final PsiElement[] ret = {null};

    PsiFile dummyFile = createDummyFile(p, text);
    dummyFile.accept(new PhpElementVisitor() {
      public void visitElement(@NotNull PsiElement element) {
        if (aClass.isInstance(element)) {
          ret[0] = element;
        }
        element.acceptChildren(this);
      }
    });
    // Null when nothing matched; callers that declare a non-null result rely on the snippet
    // producing the class.
    return (T) ret[0];
  }

  public static PsiWhiteSpace createWhiteSpace(Project p) {
    PsiFile psiFile = PsiFileFactory.getInstance(p)
      .createFileFromText("DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(),
                          PhpFileType.INSTANCE,
                          "<?php ",
                          System.currentTimeMillis(),
                          false);

    // The text holds only the opening tag and one space, and the second top-level child is taken
    // and cast as that space.
    return ((PsiWhiteSpace) psiFile.getChildren()[1]);
  }

  public static PsiWhiteSpace createNewLine(Project p) {
    PsiFile psiFile = PsiFileFactory.getInstance(p).
      createFileFromText("DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(),
                         PhpFileType.INSTANCE,
                         "<?php\n",
                         System.currentTimeMillis(),
                         false);

    // The same as createWhiteSpace with a newline after the tag, so the second child is expected
    // to be the newline whitespace.
    return ((PsiWhiteSpace) psiFile.getChildren()[1]);
  }

  public static <T extends PsiElement> @Nullable T createFirstFromText(@NotNull Project p, final Class<T> aClass, String text) {
    // Each visited element that is an instance of the class is recorded and not descended into.
    // Matches in later siblings still overwrite it, so the result is the last outer match.
    final PsiElement[] ret = {null};

    PsiFile dummyFile = createDummyFile(p, text);
    dummyFile.accept(new PhpElementVisitor() {
      public void visitElement(@NotNull PsiElement element) {
        if (aClass.isInstance(element)) {
          ret[0] = element;
        }
        else {
          element.acceptChildren(this);
        }
      }
    });
    return (T) ret[0];
  }

  /**
   * Compares each node's element type and keeps walking after a match, so the last matching node
   * in pre-order is returned, or null if none matched; token leaves can match as well.
   */
  public static PsiElement createFromText(Project p, final IElementType elementType, String text) {
    final PsiElement[] ret = {null};

    PsiFile dummyFile = createDummyFile(p, text);
    dummyFile.accept(new PhpElementVisitor() {
      public void visitElement(@NotNull PsiElement element) {
        ASTNode node = element.getNode();

        if (node != null && node.getElementType() == elementType) {
          ret[0] = element;
        }
        element.acceptChildren(this);
      }
    });
    return ret[0];
  }

  /**
   * The TokenSet variant of the previous lookup, with the same last-match-wins order and a null
   * result on a miss.
   */
  public static PsiElement createFromText(Project p, final TokenSet elementType, String text) {
    final PsiElement[] ret = {null};

    PsiFile dummyFile = createDummyFile(p, text);
    dummyFile.accept(new PhpElementVisitor() {
      public void visitElement(@NotNull PsiElement element) {
        ASTNode node = element.getNode();

        if (node != null && elementType.contains(node.getElementType())) {
          ret[0] = element;
        }
        element.acceptChildren(this);
      }
    });
    return ret[0];
  }

  public static PsiFile createPsiFileFromText(Project p, String text) {
    // Exposes the dummy file itself; the text still gets the opening tag prepended.
    return createDummyFile(p, text);
  }

  @NotNull
  public static PhpExpressionCodeFragment createExpressionCodeFragment(@NotNull Project project, @NotNull CharSequence text, @Nullable PsiElement context,
                                                                       boolean isPhysical) {
    // The fragment is named with the PHP default extension, and the context and physical flag are
    // passed on unchanged.
    @NonNls String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
    return new PhpExpressionCodeFragmentImpl(project, name, text, context, isPhysical);
  }

  @NotNull
  public static PhpTypeCodeFragment createTypeCodeFragment(@NotNull Project project, @NotNull CharSequence text, @Nullable PsiElement context,
                                                           boolean isPhysical) {
    @NonNls String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
    return new PhpTypeCodeFragment(project, name, text, context, isPhysical);
  }

  @NotNull
  public static PsiElement createOpConcat(@NotNull Project project) {
    // The snippet contains a single concatenation operator, which the element-type lookup returns
    // as a bare token.
    return createFromText(project, PhpTokenTypes.opCONCAT, "'1'.'1';");
  }

  @NotNull
  public static PsiElement createOpConcatAsgn(@NotNull Project project) {
    // The only .= token in $a.='1'; is returned.
    return createFromText(project, PhpTokenTypes.opCONCAT_ASGN, "$a.='1';");
  }

  @NotNull
  public static PsiElement createArrow(@NotNull Project project) {
    // The only -> token in $a->b; is returned.
    return createFromText(project, PhpTokenTypes.ARROW, "$a->b;");
  }

  @NotNull
  public static PsiElement createScopeResolution(@NotNull Project project) {
    // The only :: token in $a::b; is returned.
    return createFromText(project, PhpTokenTypes.SCOPE_RESOLUTION, "$a::b;");
  }

  public static PsiElement createQuest(@NotNull Project project) {
    // The nullable marker is taken from the return type ?string.
    return createFromText(project, PhpTokenTypes.opQUEST, "function f():?string");
  }

  public static PsiElement createColon(@NotNull Project project) {
    // The colon that introduces the return type is the token returned.
    return createFromText(project, PhpTokenTypes.opCOLON, "function f():string");
  }
  public static PsiElement createPipe(@NotNull Project project) {
    // The single | token between the two operands is returned.
    return createFromText(project, PhpTokenTypes.opBIT_OR, "true|false");
  }
  public static PsiElement createBitAnd(@NotNull Project project) {
    // The single & token between the two operands is returned.
    return createFromText(project, PhpTokenTypes.opBIT_AND, "true&false");
  }

  @NotNull
  public static PsiElement createComma(@NotNull Project project) {
    // The only comma in the placeholder parameter list is returned.
    return createFromText(project, PhpTokenTypes.opCOMMA, "function foo($a,$b){}");
  }

  @NotNull
  public static PhpUseList createUseStatement(@NotNull Project project, @NotNull String fqn, @Nullable String alias) {
    // A plain use statement is a keyworded one without a keyword.
    return createUseStatementWithKeyword(project, null, fqn, alias);
  }

  @NotNull
  public static PhpUseList createUseStatementWithKeyword(@NotNull Project project, @Nullable String keyword, @NotNull String fqn,
                                                         @Nullable String alias) {

    // The qualified name and the alias are checked by PhpContractUtil before any text is built.
    PhpContractUtil.assertFqn(fqn);
    PhpContractUtil.assertNoQualifier(alias);

    StringBuilder builder = new StringBuilder("<?php\nuse ");
    if (StringUtil.isNotEmpty(keyword)) {
      builder.append(keyword).append(" ");
    }
    // A leading backslash is stripped; for "\A\B" with alias C the line reads use A\B as C;.
    builder.append(StringUtil.trimStart(fqn, "\\"));
    if (StringUtil.isNotEmpty(alias)) {
      builder.append(" as ").append(alias);
    }
    builder.append(";\n");
    // The PhpUseList is taken by the class lookup, which keeps the last match in tree order.
    return createFromText(project, PhpUseList.class, builder.toString());
  }

  @NotNull
  public static PsiElement createPhpFragmentInTemplateLanguage(@NotNull Project project, @NotNull Language templateLanguage,
                                                               @NotNull String text) {
    // The text is parsed in the given template language rather than PHP, with no opening tag
    // added, and the file's first child is returned.
    PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("DUMMY__", templateLanguage, text);
    return file.getFirstChild();
  }

  @NotNull
  public static PhpUseList createTraitClassImport(@NotNull Project project, @NotNull String fqn) {
    // use inside a class body is a trait import, so the fqn is placed inside a placeholder class.
    String text = "<?php\n " +
                  "class ClassA {\n" +
                  "use " + fqn + ";\n" +
                  "}\n";
    return createFromText(project, PhpUseList.class, text);
  }

  @NotNull
  public static PhpUseList createGroupUseStatementWithKeyword(@NotNull Project project, @Nullable String keyword, @NotNull String fqn,
                                                              @NotNull Collection<? extends PhpGroupUseElement> uses) {
    // A keyword given at list level must not be repeated on the elements, and no trailing comma is
    // added.
    return createGroupUseStatement(project, keyword, fqn, uses, false);
  }

  @NotNull
  public static PhpUseList createGroupUseStatement(@NotNull Project project, @Nullable String keyword, @NotNull String fqn,
                                                   @NotNull Collection<? extends PhpGroupUseElement> uses, boolean trailingComma) {
    PhpContractUtil.assertFqn(fqn);
    StringBuilder builder = new StringBuilder("<?php\nuse ");
    if (StringUtil.isNotEmpty(keyword)) {
      builder.append(keyword).append(" ");
    }
    builder.append(StringUtil.trimStart(fqn, "\\"));
    builder.append('{');

    // The first element gets no leading comma; each later one is preceded by a comma.
    boolean first = true;
    for (PhpGroupUseElement use : uses) {
      if (!first) {
        builder.append(',');
      }
      else {
        first = false;
      }
      if (StringUtil.isNotEmpty(use.keyword)) {
        // A keyword may be given for the whole list or per element, but not both; mixing them is
        // reported through the logger.
        LOG.assertTrue(StringUtil.isEmpty(keyword), "Either a PhpUseList or PhpUse level keyword must be provided, not both");
        builder.append(use.keyword).append(" ");
      }
      builder.append(use.name);
      if (StringUtil.isNotEmpty(use.alias)) {
        PhpContractUtil.assertNoQualifier(use.alias);
        builder.append(" as ").append(use.alias);
      }
    }
    // A trailing comma is added only when requested and at least one element exists. For fqn A\B
    // with C as D and E it gives use A\B{C as D,E,};.
    if (trailingComma && !uses.isEmpty()) {
      builder.append(',');
    }
    builder.append("};\n");
    return createFromText(project, PhpUseList.class, builder.toString());
  }

  @NotNull
  public static PhpNamespaceReference createNamespaceReference(@NotNull Project project, @NotNull String namespaceReference, boolean phpDoc) {
    // The name must be non-empty and must not end with a backslash, because a class segment is
    // appended after one to make it a qualifier.
    LOG.assertTrue(!StringUtil.endsWith(namespaceReference, "\\"));
    LOG.assertTrue(!StringUtil.isEmpty(namespaceReference));

    if (phpDoc) {
      // In doc mode the namespace is a qualifier of the type Bar in a @var tag, so the returned
      // node lives in a doc comment.
      PhpNamespaceReference reference = createFromText(project, PhpNamespaceReference.class, "<?php\n/*** @var " + namespaceReference + "\\Bar */\n");
      return reference;
    }

    // Otherwise it qualifies the class A in a new expression, for "Foo" giving new Foo\A();.
    return createFromText(project, PhpNamespaceReference.class, "<?php\nnew " + namespaceReference + "\\A();\n");

  }

  @NotNull
  public static PhpDocType createPhpDocType(@NotNull Project project, @NotNull String qualifiedName) {
    // The qualified name becomes the type of a @var tag in a doc comment, and the PhpDocType node
    // is returned.
    return createPhpPsiFromText(project, PhpDocType.class, "/** @var " + qualifiedName + "  */\n");
  }

  @NotNull
  public static Collection<PhpDocType> createPhpDocTypes(@NotNull Project project, @NotNull String typePresentation) {
    // The @var tag is matched through the param-tag class, and its direct PhpDocType children are
    // returned, one for each type the doc parser produces from the presentation.
    return
      PsiTreeUtil
        .getChildrenOfTypeAsList(createPhpPsiFromText(project, PhpDocParamTagImpl.class, "/** @var " + typePresentation + "  */\n"),
                                 PhpDocType.class);
  }

  @NotNull
  public static PhpDocRef createPhpDocRef(@NotNull Project project, @NotNull String name) {
    // The name is placed after @see, so it is parsed as a doc reference.
    return createPhpPsiFromText(project, PhpDocRef.class, "/** @see " + name + "  */\n");
  }

  @NotNull
  public static StringLiteralExpression createStringLiteralExpression(@NotNull Project project,
                                                                      @NotNull String content,
                                                                      boolean singleQuote) {
    // The content is inserted between the quotes as is, so any escaping must already be in it.
    String quote = singleQuote ? "'" : "\"";
    return createPhpPsiFromText(project, StringLiteralExpression.class, quote + content + quote);
  }

  @NotNull
  public static PhpDocTag createPhpDocTag(Project project, String docTagContent) {
    // A placeholder function follows the doc comment, and the first doc tag found is returned; for
    // "@return int" the tag is a return tag.
    return createPhpPsiFromText(project, PhpDocTag.class, "/** " + docTagContent + "  */\nfunction a() {}");
  }

  public static PsiElement createNamedArgumentNameIdentifier(Project project, String name) {
    // The name is parsed as a named argument. If the called name f is also an identifier token,
    // the later token, which is the argument name, wins, because this lookup keeps the last match.
    return createFromText(project, PhpTokenTypes.IDENTIFIER, "f(" + name + ": $a);");
  }

  @NotNull
  public static PhpAttributesList createAttributesList(Project project, String attributeText) {
    // The attribute text goes between #[ and ], attached to a placeholder class.
    return createPhpPsiFromText(project, PhpAttributesList.class, "#[" + attributeText + "] class a{}");
  }

  @NotNull
  public static PhpMatchArm createMatchArm(Project project, String conditionText, String bodyText) {
    // The arm is parsed inside a match expression on a placeholder subject; for "1" and "'one'"
    // the arm is 1 => 'one'.
    return createPhpPsiFromText(project, PhpMatchArm.class, "match (a) { " + conditionText + " => " + bodyText + "};");
  }

  @NotNull
  public static PhpEnumCase createEnumCase(Project project, @NotNull String enumCaseName, @Nullable String enumCaseValue) {
    String enumCase = "case " + enumCaseName;
    if (enumCaseValue != null) {
      // A backed case gets its value after "= "; for name A and value 1 the body is case A= 1;.
      enumCase += "= " + enumCaseValue;
    }
    enumCase += ";";

    return createPhpPsiFromText(project, PhpEnumCase.class, "enum f{" + enumCase + "}");
  }

  @NotNull
  public static PhpTypeDeclaration createClassConstantType(Project project, String text) {
    // The text is placed where a typed constant's type goes, and the PhpClassConstantType node is
    // returned.
    return createPhpPsiFromText(project, PhpClassConstantType.class, String.format("class A { const %s $a; }", text));
  }

  public static PhpPropertyHook createPropertyHook(Project project, PhpPropertyHook.PhpPropertyHookType type, String fieldName, String attributes) {
    // The hook body comes from PhpCodeUtil for the field and hook type, prefixed with the
    // attributes and a space.
    return createPropertyHook(project, fieldName, attributes + " " + PhpCodeUtil.getPropertyHookText(fieldName, type));
  }

  public static PhpPropertyHook createPropertyHook(Project project, PhpPropertyHook.PhpPropertyHookType type, String fieldName) {
    // With no attributes, the body begins with a single space.
    return createPropertyHook(project, type, fieldName, "");
  }

  public static PhpPropertyHook createPropertyHook(Project project, String fieldName, String body) {
    // The body is placed inside the hook braces of a public property named after the field, and
    // the first PhpPropertyHook found is returned.
    return createPhpPsiFromText(project, PhpPropertyHook.class, "class A { public $" + fieldName + "{" + body + "}}");
  }

  public static PsiElement createPropertyHooks(Project project, String text) {
    // The hook text goes inside the braces of a placeholder property $a.
    PhpClassFieldsList classField = createPhpPsiFromText(project, PhpClassFieldsList.class, "class A { public $a {" + text + "}}");

    // getOnlyItem yields null unless the list holds exactly one field, so a text that produces a
    // different number of fields makes this method return null.
    Field singleField = ContainerUtil.getOnlyItem(classField.getFields());
    if (singleField == null) {
      return null;
    }
    return FieldImpl.getPropertyHooksContainer(singleField);
  }
}
