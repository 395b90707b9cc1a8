/*
 * Reports a PHPUnit data provider reference whose method cannot be resolved, and offers a quick
 * fix that creates the provider. The base class calls doCheck with four things: the element to
 * highlight, the referenced class FQN and method name, and the class and method they resolved to.
 * The fix targets either the class that encloses the reference or the resolved class when that is
 * not an interface. It reuses an existing method of that name or inserts one built from a template
 * chosen by PHPUnit version. In both cases it then puts the caret on the semicolon of the method's
 * return.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.phpunit.PhpUnitDataProviderInspectionBase;
import com.jetbrains.php.lang.inspections.phpunit.PhpUnitDeprecatedDataProviderSignatureInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReturn;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitUndefinedDataProviderInspection extends PhpUnitDataProviderInspectionBase {
  @Override
  protected void doCheck(@NotNull PsiElement elementToHighlight,
                         Pair<String, String> classFqnAndMethodName,
                         Pair<PhpClass, Method> classAndMethod,
                         @NotNull ProblemsHolder holder) {
    // A resolved method means the provider exists, so only an unresolved method is reported.
    if (classAndMethod.getSecond() == null) {
      String classFqn = classFqnAndMethodName.getFirst();
      PhpClass targetClass = getProviderTargetClass(elementToHighlight, classAndMethod.getFirst(), classFqn);
      // When no target class can be found, the fix stays null and the problem is registered
      // without a fix.
      ModCommandAction fix = targetClass != null ? new PhpCreateDataProviderQuickFix(targetClass, classFqnAndMethodName.getSecond()) : null;
      String message = PhpBundle.message("inspection.undefined.phpunit.provider", getPresentableName(classFqn, classFqnAndMethodName.getSecond()));
      holder.problem(elementToHighlight, message).maybeFix(fix).register();
    }
  }

  @NotNull
  private static String getPresentableName(@Nullable String classFqn, @NotNull String methodName) {
    // With no class the name is shown alone, for example "provideCases". With a class it becomes
    // the presentable class name followed by "::provideCases".
    return classFqn != null ? PhpLangUtil.toPresentableFQN(classFqn) + "::" + methodName : methodName;
  }

  @Nullable
  private static PhpClass getProviderTargetClass(@NotNull PsiElement contextElement,
                                                 @Nullable PhpClass resolvedClass,
                                                 @Nullable String classFqn) {
    // A null FQN means the provider was named without a class, so it is created in the class
    // enclosing the highlighted element. This is null if there is no such class.
    if (classFqn == null) {
      return PhpPsiUtil.getParentOfClass(contextElement, PhpClass.class);
    }
    // An unresolved class or an interface yields no target, because a PHP interface cannot hold a
    // method body.
    return resolvedClass != null && !resolvedClass.isInterface() ? resolvedClass : null;
  }

  private static class PhpCreateDataProviderQuickFix extends PsiUpdateModCommandAction<PhpClass> {
    /**
     * The empty "return ;" gives the caret a semicolon to land on, so the user can type the data
     * there. The PHPUnit 10 variant differs only in being static.
     */
    private static final String PHPUNIT_DATA_PROVIDER_QUICK_TEMPLATE = "public function %NAME%() { return ; }";
    private static final String PHPUNIT10_DATA_PROVIDER_QUICK_TEMPLATE = "public static function %NAME%() { return ; }";

    private final String myMethodName;

    protected PhpCreateDataProviderQuickFix(@NotNull PhpClass phpClass, String methodName) {
      super(phpClass);
      myMethodName = methodName;
    }

    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("php.create.data.provider.quick.fix.family.name");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpClass phpClass, @NotNull ModPsiUpdater updater) {
      // If the class already declares a method of this name, nothing is inserted and the caret
      // just moves into it, so applying the fix again never duplicates the method.
      Method alreadyExistingMethod = phpClass.findOwnMethodByName(myMethodName);
      if (alreadyExistingMethod != null) {
        focusOnMethod(alreadyExistingMethod, updater);
      }
      else {
        Method newMethod = createProviderMethod(Pair.create(phpClass.getFQN(), myMethodName), phpClass);
        // A null from template parsing or from insertion leaves the class unchanged and the caret
        // where it was.
        PsiElement createdMethod = newMethod != null ? PhpCodeEditUtil.insertClassMember(phpClass, newMethod) : null;
        if (createdMethod != null) {
          focusOnMethod(createdMethod, updater);
        }
      }
    }

    private static void focusOnMethod(@NotNull PsiElement method, @NotNull ModPsiUpdater updater) {
      // Only the first return found inside the method is used. A new method has exactly one, from
      // the template.
      PhpReturn phpReturn = PsiTreeUtil.findChildOfType(method, PhpReturn.class);
      PsiElement returnSemicolon = phpReturn != null ? PhpPsiUtil.getChildOfType(phpReturn, PhpTokenTypes.opSEMICOLON) : null;
      // Without a return or its semicolon, the caret falls back to the start of the method
      // element.
      updater.moveCaretTo(returnSemicolon != null ? returnSemicolon : method);
    }

    private static @Nullable Method createProviderMethod(Pair<String, String> classFqnAndMethodName, PhpClass providerTargetClass) {
      // Only the method name from the pair is used; the class FQN has no effect on the generated
      // code.
      String template = PhpUnitDeprecatedDataProviderSignatureInspection.atLeastPhpUnit10(providerTargetClass.getProject())
                        ? PHPUNIT10_DATA_PROVIDER_QUICK_TEMPLATE
                        : PHPUNIT_DATA_PROVIDER_QUICK_TEMPLATE;
      // For the name "additionProvider" under PHPUnit 10 this yields "public static function
      // additionProvider() { return ; }".
      return PhpCodeUtil.createMethodFromTemplate(providerTargetClass, providerTargetClass.getProject(),
                                                  template.replace("%NAME%", classFqnAndMethodName.getSecond()));
    }
  }
}
