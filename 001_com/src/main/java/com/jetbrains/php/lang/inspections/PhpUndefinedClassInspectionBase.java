/*
 * Filters class names found in PHPDoc types and class references, then passes each remaining name
 * and its multi-resolve results to checkClassResolveResult, where the subclass decides what to
 * report. Variables, primitive or ambiguous types and keywords legal at their position are dropped
 * first, and so are namespace names in use statements. The static helpers decide, from the
 * project's language level and features, which keyword-like names a type declaration may hold.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public abstract class PhpUndefinedClassInspectionBase extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpDocType(PhpDocType type) {
        // isInspectDocs returns the DONT_INSPECT_DOCS flag, so when the checkbox is ticked every
        // PHPDoc type is skipped here.
        if (isInspectDocs()) return;
        ASTNode nameNode = type.getNameNode();
        if (nameNode == null) return;

        String name = type.getName();
        assert name != null;
        PhpType phpType = type.getGlobalType();
        // An array type that has a nested PhpDocType child is not checked at this level.
        if (PhpType.isArray(phpType) && PsiTreeUtil.findChildOfType(type, PhpDocType.class) != null) {
          return;
        }
        // Strips one trailing "[]", so "Foo[]" is resolved as "Foo".
        name = StringUtil.trimEnd(name, "[]");
        // Variables, types made only of primitives, ambiguous types and the class-string pseudo
        // type are never reported.
        if (StringUtil.startsWithChar(name, '$') || isPrimitiveType(phpType) || phpType.isAmbiguous() ||
            name.equals("class-string")) return;

        PsiElement anchor = nameNode.getPsi();
        // The poly-variant cast passes every candidate declaration on; an empty array means
        // nothing resolved.
        ResolveResult[] results = ((PsiPolyVariantReference)type.getReference()).multiResolve(false);

        checkClassResolveResult(type, name, anchor, results, holder, isOnTheFly);
      }

      @Override
      public void visitPhpClassReference(ClassReference reference) {
        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) return;

        String name = reference.getName();
        assert name != null;

        if (StringUtil.startsWithChar(name, '$')) return;

        PsiElement parent = reference.getParent();

        Project project = reference.getProject();
        // && binds tighter than ||, so there are three early exits: a valid hint for its
        // type-declaration position, "readonly" inside a new expression, and a primitive, resource
        // or number name that is either allowed in its type declaration or inside a PHPDoc
        // comment.
        if (parent instanceof PhpTypeDeclaration &&
            PhpUndefinedClassInspectionBase.isSuitableTypeDeclarationForPosition(project, (PhpTypeDeclaration)parent, name) ||
            parent instanceof NewExpression && "readonly".equalsIgnoreCase(name) ||
            (PhpType.isPrimitiveType(name) || PhpType.isResourceOrNumberType(name)) &&
            (parent instanceof PhpTypeDeclaration && primitiveTypesMightBeInTypeDeclaration((PhpTypeDeclaration)parent, name) ||
             PhpPsiUtil.getParentOfClass(reference, true, PhpDocComment.class) != null)) {
          return;
        }

        PsiElement anchor = nameNode.getPsi();

        // In a use statement the name may denote a namespace; if any namespace lies under fqn plus
        // a backslash, or fqn itself is a namespace, nothing is reported.
        if (parent instanceof PhpUse) {
          String fqn = reference.getFQN();

          if (!PhpIndex.getInstance(project).getChildNamespacesByParentName(fqn + "\\").isEmpty()) {
            return;
          }

          if (!PhpIndex.getInstance(project).getNamespacesByName(fqn).isEmpty()) {
            return;
          }
        }

        ResolveResult[] results = ((PsiPolyVariantReference)reference.getReference()).multiResolve(false);

        checkClassResolveResult(reference, name, anchor, results, holder, isOnTheFly);
      }
    };
  }

  /**
   * Gets the reference, its plain name, the name node's PSI to highlight and every resolve result,
   * and decides whether to register a problem.
   */
  protected abstract void checkClassResolveResult(PhpReference reference,
                                                  String name,
                                                  PsiElement anchor,
                                                  ResolveResult[] results, @NotNull final ProblemsHolder holder, final boolean isOnTheFly);

  /**
   * False for an empty type; otherwise true only when each member, after unpluralize, is a
   * primitive, resource or number type.
   */
  private static boolean isPrimitiveType(final PhpType type) {
    return !type.isEmpty() && type
      .getTypes()
      .stream()
      .map(PhpType::unpluralize)
      .allMatch(ts -> PhpType.isPrimitiveType(ts) || PhpType.isResourceOrNumberType(ts));
  }

  private static boolean primitiveTypesMightBeInTypeDeclaration(final PhpTypeDeclaration typeDeclaration, final String name) {
    PhpType type = new PhpType().add(name);
    if (PhpType.VOID.equals(type) && PhpLanguageFeature.RETURN_VOID.isSupported(typeDeclaration.getProject())) {
      return true;
    }

    return canBeUsedInTypeDeclaration(typeDeclaration, name);
  }

  /**
   * true needs PHP 8.2 or later; false and null pass when the declaration has more than one class
   * reference or union types are supported; any other name gives false.
   */
  public static boolean canBeUsedInTypeDeclaration(@NotNull final PhpTypeDeclaration typeDeclaration, @NotNull final String name) {
    final PhpType type = new PhpType().add(name);
    if (PhpType.TRUE.equals(type)) {
      return PhpLanguageLevel.current(typeDeclaration.getProject()).isAtLeast(PhpLanguageLevel.PHP820);
    }
    else if (PhpType.FALSE.equals(type) || PhpType.NULL.equals(type)) {
      return typeDeclaration.getClassReferences().size() > 1 ||
             PhpLanguageFeature.UNION_TYPES.isSupported(typeDeclaration.getProject());
    }
    return false;
  }

  /**
   * Field types use the parameter rules minus callable, return types use the return rules and
   * accept static only inside a class, and every other declaration uses the parameter rules.
   */
  public static boolean isSuitableTypeDeclarationForPosition(final Project project,
                                                             final @NotNull PhpTypeDeclaration position,
                                                             final String typeDecl) {
    if (position instanceof PhpFieldType) {
      return isFieldTypeHint(project, typeDecl);
    }
    else if (position instanceof PhpReturnType) {
      return PhpLangUtil.isReturnTypeHint(typeDecl, project) &&
             (!"static".equalsIgnoreCase(typeDecl) || PhpPsiUtil.getParentOfClass(position, PhpClass.class) != null);
    }
    else {
      return PhpLangUtil.isParameterTypeHint(typeDecl, project);
    }
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    return OptPane.pane(
      OptPane.checkbox("DONT_INSPECT_DOCS", PhpBundle.message("inspection.undefined.class.ignore.phpdoc")));
  }

  /**
   * The options checkbox refers to this public field by the string "DONT_INSPECT_DOCS", so the two
   * names must stay in step.
   */
  public boolean DONT_INSPECT_DOCS = false;

  public boolean isInspectDocs() {
    return DONT_INSPECT_DOCS;
  }

  /**
   * The name is converted to an FQN before the callable test, and callable is refused because PHP
   * does not accept it as a property type.
   */
  private static boolean isFieldTypeHint(@NotNull Project project, final @NotNull String name) {
    return !PhpType.isCallableType(PhpLangUtil.toFQN(name)) && PhpLangUtil.isParameterTypeHint(name, project);
  }
}
