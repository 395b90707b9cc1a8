/*
 * Shared base for inspections that validate PHPUnit data provider declarations and leave the
 * judgement to a subclass's doCheck. For each method the visitor gathers @dataProvider doc tags
 * and DataProvider or DataProviderExternal attributes. It turns each one into a class FQN and
 * method name plus the resolved class and method, then hands them to doCheck with the element to
 * highlight. Doc tag targets go through resolveClassAndMethod, while attribute targets come from
 * callback references in the attribute's last string argument.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpUnitDataProviderInspectionBase extends PhpInspection {

  public static final String DATA_PROVIDER_TAG = "@dataProvider";
  public static final String DATA_PROVIDER_ATTRIBUTE_FQN = "\\PHPUnit\\Framework\\Attributes\\DataProvider";
  public static final String DATA_PROVIDER_EXTERNAL_ATTRIBUTE_FQN = "\\PHPUnit\\Framework\\Attributes\\DataProviderExternal";

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // When tags exist but the method is not a test method of a class, the early return also
        // skips the attribute checks below.
        PhpDocTag @NotNull [] dataProvidersTags = getDataProvidersTags(method);
        if (!ArrayUtil.isEmpty(dataProvidersTags)) {
          PhpClass containingClass = method.getContainingClass();
          if (containingClass == null || !PhpUnitUtil.isTestMethod(containingClass, method)) {
            return;
          }

          for (PhpDocTag dataProviderTag : dataProvidersTags) {
            // A tag with no PhpDocRef child passes null, which check ignores.
            check(PsiTreeUtil.<PhpDocRef>getChildOfType(dataProviderTag, PhpDocRef.class), containingClass);
          }
        }

        for (PhpAttribute attribute : method.getAttributes(DATA_PROVIDER_ATTRIBUTE_FQN)) {
          doCheckDataProviderAttribute(attribute);
        }

        for (PhpAttribute attribute : method.getAttributes("\\PHPUnit\\Framework\\Attributes\\DataProviderExternal")) {
          doCheckDataProviderAttribute(attribute);
        }
      }

      private void doCheckDataProviderAttribute(PhpAttribute attribute) {
        // Only the last argument is read, and only when it is a string literal; any other form
        // produces no check.
        PsiElement lastElement = ArrayUtil.getLastElement(attribute.getParameters());
        if (lastElement instanceof StringLiteralExpression) {
          for (PsiReference reference : lastElement.getReferences()) {
            if (reference instanceof PhpCallbackReferenceBase.PhpClassMemberCallbackReferenceBase) {
              // getOnlyItem yields null unless the class reference resolves to exactly one class,
              // and such a reference is then skipped. The method may still be null and is passed
              // on unresolved.
              PhpClass phpClass = ContainerUtil.getOnlyItem(((PhpCallbackReferenceBase.PhpClassMemberCallbackReferenceBase)reference).resolveClassReference());
              Method resolvedMethod = ObjectUtils.tryCast(reference.resolve(), Method.class);
              String name = ((PhpCallbackReferenceBase.PhpClassMemberCallbackReferenceBase)reference).getClassMemberName();
              if (name != null && phpClass != null) {
                doCheck(lastElement, Pair.create(phpClass.getFQN(), name), Pair.create(phpClass, resolvedMethod), holder);
              }
            }
          }
        }
      }

      private void check(@Nullable PhpDocRef dataProvider, @NotNull PhpClass testClass) {
        if (dataProvider == null) {
          return;
        }
        // The test class's namespace is given as context for splitting the reference; a result
        // without a method name ends the check.
        Pair<String, String> classFqnAndMethodName = PhpUnitUtil.getClassFqnAndMethodName(dataProvider, testClass.getNamespaceName());
        if (classFqnAndMethodName.second == null) {
          return;
        }

        Pair<PhpClass, Method> classAndMethod =
          resolveClassAndMethod(classFqnAndMethodName.first, classFqnAndMethodName.second, dataProvider, testClass);

        PhpUnitDataProviderInspectionBase.this.doCheck(dataProvider, classFqnAndMethodName, classAndMethod, holder);
      }
    };
  }

  /**
   * Receives the element to highlight (the doc reference or the attribute's string literal), the
   * class FQN and method name as text, and the resolved class and method. The class FQN, the class
   * and the method may each be null, so implementations must handle unresolved targets.
   */
  protected abstract void doCheck(@NotNull PsiElement element,
                                  Pair<String, String> classNameAndMethodName,
                                  Pair<PhpClass, Method> classAndMethod,
                                  @NotNull ProblemsHolder holder);

  protected static @NotNull Pair<PhpClass, Method> resolveClassAndMethod(@Nullable String classFqn, @NotNull String methodName,
                                                                         @NotNull PhpDocRef docRef, @NotNull PhpClass containingClass) {
    if (classFqn != null) {
      // With an explicit class part, the reference must resolve to exactly one PhpClass; zero or
      // several candidates lead to an empty pair.
      List<PhpClass> classes = StreamEx.of(docRef.getReferences()).map(PsiReference::resolve).select(PhpClass.class).toList();
      PhpClass clazz = classes.size() == 1 ? classes.get(0) : null;
      // The class is accepted only if the reference text is fully qualified or the class shares
      // the test class's namespace. Otherwise Pair.empty() gives null for both, and even on
      // success the method is null when the class lacks it.
      return clazz != null && (PhpLangUtil.isFqn(docRef.getText()) ||
                               // example: @dataProvider TestCase::dataMethod
                               PhpLangUtil.equalsNamespaceNames(containingClass.getNamespaceName(), clazz.getNamespaceName()))
             ? Pair.create(clazz, clazz.findMethodByName(methodName))
             : Pair.empty();
    }
    else {
      // Without a class part the method is looked up in the test class itself, so @dataProvider
      // provideCases gives null paired with that class's provideCases, or with null.
      return Pair.create(null, containingClass.findMethodByName(methodName));
    }
  }

  public static PhpDocTag @NotNull [] getDataProvidersTags(@NotNull Method method) {
    // PhpDocMethod instances and methods without a doc comment both yield an empty array, so
    // callers never receive null.
    if (method instanceof PhpDocMethod) {
      return PhpDocTag.EMPTY_ARRAY;
    }
    PhpDocComment docComment = method.getDocComment();
    PhpDocTag @NotNull [] tags = docComment != null ? docComment.getTagElementsByName(DATA_PROVIDER_TAG) : PhpDocTag.EMPTY_ARRAY;
    return tags;
  }
}
