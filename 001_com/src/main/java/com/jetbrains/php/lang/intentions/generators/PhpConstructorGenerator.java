/*
 * Builds a PHP constructor from the user-editable "PHP Constructor" code template. Fields and
 * parameters added through withFields and withParameters fill the template attributes for the
 * parameter list, the @param doc lines and the body. The rendered text is then parsed into a
 * Method together with the doc comment before it. Fields become arguments assigned to same-named
 * properties. Parameters are forwarded to parent::__construct when myClass.getConstructor() is
 * non-null. The element list is the only shared state: its order fixes the order of arguments, doc
 * lines and assignments, so all elements must be added before createConstructor is called.
 */
package com.jetbrains.php.lang.intentions.generators;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConstructorGenerator {
  public static final String PHP_CONSTRUCTOR_TEMPLATE = "PHP Constructor";
  public static final String CLASS_NAME_ATTR = "CLASS_NAME";
  public static final String PARAM_LIST_ATTR = "PARAM_LIST";
  public static final String PARAM_DOC_ATTR = "PARAM_DOC";
  public static final String THROWS_DOC_ATTR = "THROWS_DOC";
  public static final String BODY_ATTR = "BODY";

  /**
   * Fields and parameters in insertion order; both builder methods only append, so duplicates are
   * kept and every generated string is built from this one list.
   */
  @NotNull
  private final Collection<PhpNamedElement> myElements;
  @NotNull
  private final PhpClass myClass;

  public PhpConstructorGenerator(@NotNull PhpClass phpClass) {
    myElements = new ArrayList<>();
    myClass = phpClass;
  }

  /**
   * Appends after any elements already present and returns this so calls can be chained with
   * withParameters.
   */
  public PhpConstructorGenerator withFields(@NotNull Collection<Field> fields) {
    myElements.addAll(fields);
    return this;
  }

  public PhpConstructorGenerator withParameters(@NotNull Collection<Parameter> parameters) {
    myElements.addAll(parameters);
    return this;
  }

  public @Nullable Pair<PhpDocComment, Method> createConstructor() throws PhpInvalidTemplateException {
    String constructorTemplate = PhpCodeUtil.getCodeTemplate(PHP_CONSTRUCTOR_TEMPLATE, getConstructorAttributes(),
                                                             myClass.getProject());
    // Any run of whitespace ending in a newline becomes a single newline, so attributes that
    // render empty (THROWS_DOC always does) leave no blank lines; for example "a  \n\n  b" becomes
    // "a\n  b", dropping trailing spaces but keeping the next line's indentation.
    constructorTemplate = constructorTemplate.replaceAll("(\\s*\\n)+", "\n");
    return createConstructorFromTemplate(myClass.getProject(), myClass.isInterface(), constructorTemplate);
  }

  public static @NotNull Pair<PhpDocComment, Method> createConstructorFromTemplate(Project project,
                                                                                   boolean isInterface,
                                                                                   String constructorTemplate)
    throws PhpInvalidTemplateException {

    // A template that does not parse as a method yields null, which is reported with the full
    // rendered text so the broken template can be found.
    Method constructor = PhpCodeUtil.createMethodFromTemplate(project, isInterface, constructorTemplate);
    if (constructor == null) {
      throw new PhpInvalidTemplateException("Invalid template:\n" + constructorTemplate);
    }
    return Pair.create(getPhpDoc(constructor), constructor);
  }

  /**
   * Checks the node just before the method, skipping at most one whitespace node; anything other
   * than a doc comment there, such as a template without a doc block, gives null.
   */
  private static @Nullable PhpDocComment getPhpDoc(@NotNull Method constructor) {
    PsiElement prev = constructor.getPrevPsiSibling();
    if (prev instanceof PsiWhiteSpace) {
      prev = prev.getPrevSibling();
    }
    if (prev instanceof PhpDocComment) {
      return (PhpDocComment)prev;
    }
    return null;
  }

  private Properties getConstructorAttributes() {
    Properties attributes = new Properties();
    attributes.setProperty(CLASS_NAME_ATTR, myClass.getName());
    attributes.setProperty(PARAM_LIST_ATTR, getParameterList());
    attributes.setProperty(PARAM_DOC_ATTR, getParameterDoc());
    attributes.setProperty(THROWS_DOC_ATTR, "");
    attributes.setProperty(BODY_ATTR, getBody());
    return attributes;
  }

  private String getParameterDoc() {
    StringBuilder sb = new StringBuilder();
    for (PhpNamedElement element : myElements) {
      if (!sb.isEmpty()) {
        sb.append("\n");
      }
      sb.append("* ").append("@param ");
      String typeStr = PhpDocUtil.getTypePresentation(myClass.getProject(), element.getType(),
                                                      PhpCodeInsightUtil.findScopeForUseOperator(element));
      if (!typeStr.isEmpty()) {
        sb.append(typeStr).append(' ');
      }
      sb.append('$').append(element.getName());
    }
    return sb.toString();
  }

  /**
   * Comma-separated with no spaces; a Parameter keeps its own declaration text via paramToString,
   * while any other element becomes an optional type hint plus $name, so a field count hinted int
   * followed by parameter $x gives "int $count,$x".
   */
  protected String getParameterList() {
    StringBuilder buf = new StringBuilder();
    boolean isFirst = true;
    for (PhpNamedElement element : myElements) {
      if (isFirst) {
        isFirst = false;
      }
      else {
        buf.append(',');
      }
      if (element instanceof Parameter) {
        buf.append(PhpCodeUtil.paramToString((Parameter)element, false));
      }
      else {
        String typeHint = getTypeHint(element);
        if (!typeHint.isEmpty()) {
          buf.append(typeHint).append(' ');
        }
        buf.append("$").append(element.getName());
      }
    }
    return buf.toString();
  }

  private String getBody() {
    StringBuilder fieldAssignments = new StringBuilder();
    StringBuilder parentCallList = new StringBuilder();
    for (PhpNamedElement element : myElements) {
      // Elements of PhpPromotedFieldParameterImpl are excluded from assignments even though they
      // pass the Field check; they reach the else branch and join the parent call only if they are
      // also a Parameter.
      if (element instanceof Field && !(element instanceof PhpPromotedFieldParameterImpl)) {
        String fieldName = element.getName();
        fieldAssignments.append("$this->").append(fieldName);
        fieldAssignments.append("=").append('$').append(fieldName);
        fieldAssignments.append(";\n");
      }
      else {
        if (element instanceof Parameter) {
          if (!parentCallList.isEmpty()) parentCallList.append(',');
          parentCallList.append('$').append(element.getName());
        }
      }
    }
    StringBuilder result = new StringBuilder();
    // The parent call is emitted only when there are forwarded parameters and the class has a
    // constructor; with parameters $a, $b and field $c the body is
    // "parent::__construct($a,$b);\n$this->c=$c;".
    if (!parentCallList.isEmpty() && myClass.getConstructor() != null) {
      result.append("parent::__construct(").append(parentCallList).append(");");
      if (!fieldAssignments.isEmpty()) {
        result.append('\n');
      }
    }
    if (!fieldAssignments.isEmpty()) {
      result.append(fieldAssignments);
    }
    // trim drops the newline left after the last assignment, and gives an empty body when there is
    // nothing to emit.
    return result.toString().trim();
  }

  /**
   * Uses the declared type and falls back to the inferred type only when the declared one is
   * empty; union hints are allowed only if the project's language level supports them, and the
   * result may be an empty string.
   */
  static @NotNull String getTypeHint(@NotNull PhpNamedElement element) {
    Project project = element.getProject();
    PhpType declaredType = element.getDeclaredType();
    PhpType type = getTypeWithPreservedSelf(project, declaredType.isEmpty() ? element.getType() : declaredType);
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
    return PhpAddMethodDeclarationQuickFix.createTypeHint(PhpLanguageLevel.current(project), type, scope, false,
                                                          PhpLanguageFeature.UNION_TYPES.isSupported(project));
  }

  /**
   * Drops polymorphic-class signatures, resolves the rest with global, and adds \self back if any
   * were dropped; a type holding one polymorphic entry and \Foo shrinks from size 2 to 1, so the
   * result is the global form of \Foo plus \self.
   */
  private static @NotNull PhpType getTypeWithPreservedSelf(@NotNull Project project, @NotNull PhpType type) {
    final PhpType typeWithoutPolymorphic = type.filterOut(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned);
    final boolean withSelfOrStaticType = type.size() != typeWithoutPolymorphic.size();
    final PhpType globalType = typeWithoutPolymorphic.global(project);

    return withSelfOrStaticType ? globalType.add("\\self") : globalType;
  }
}
