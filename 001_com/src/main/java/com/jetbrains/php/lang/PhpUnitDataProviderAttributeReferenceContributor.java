/*
 * Adds references to string literals passed as arguments to PHPUnit attributes, so that they
 * resolve to functions, classes, class members or global variables. The contributor registers one
 * provider for string literals that sit directly in an attribute's argument list, where the
 * attribute's FQN lies in the PHPUnit attributes namespace. The provider chooses the reference
 * kind from the attribute's FQN and from the parameter name that the argument maps to.
 */
package com.jetbrains.php.lang;

import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpGlobalVariableTP;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Provides references for string arguments of PHPUnit attributes.
 */
public final class PhpUnitDataProviderAttributeReferenceContributor extends PsiReferenceContributor {
  public static final String PHPUNIT_ATTRIBUTES = "\\PHPUnit\\Framework\\Attributes\\";
  /**
   * Accepts any attribute whose FQN starts with the PHPUnit attributes prefix. An attribute with a
   * null FQN is rejected.
   */
  private static final @NotNull PatternCondition<PhpAttribute> DATA_PROVIDER_EXTERNAL_ATTRIBUTE =
    new PatternCondition<>("phpUnitDataProviderExternal") {
      @Override
      public boolean accepts(@NotNull PhpAttribute attribute, ProcessingContext context) {
        String fqn = attribute.getFQN();
        return fqn != null && fqn.startsWith(PHPUNIT_ATTRIBUTES);
      }
    };
  private static final String EXCLUDE_GLOBAL_VARIABLE_FROM_BACKUP_FQN =
    PHPUNIT_ATTRIBUTES + "ExcludeGlobalVariableFromBackup";

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // The second super-parent places the literal inside a ParameterList, whose parent is the
    // attribute itself.
    registrar.registerReferenceProvider(
      PlatformPatterns.psiElement(StringLiteralExpression.class)
        .withSuperParent(2, PlatformPatterns.psiElement(PhpAttribute.class).with(DATA_PROVIDER_EXTERNAL_ATTRIBUTE)),
      new PhpDataProviderReferenceProvider());
  }

  public static class PhpDataProviderReferenceProvider extends PsiReferenceProvider {
    @Override
    public @NotNull PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      if (element.getParent() instanceof ParameterList parameterList) {
        // ExcludeGlobalVariableFromBackup is checked before any parameter mapping, so its string
        // argument always becomes a global-variable reference.
        if (parameterList.getParent() instanceof PhpAttribute attribute
            && PhpLangUtil.equalsClassNames(attribute.getFQN(), EXCLUDE_GLOBAL_VARIABLE_FROM_BACKUP_FQN)) {
          return new PsiReference[]{
            new PhpGlobalVariableCallbackReference(element)
          };
        }
        Collection<Parameter> parameters = PhpWorkaroundUtil.multiResolveMappedParameters(element);
        // The checks run in a fixed order: functionName, then className, then methodName or
        // propertyName. An argument mapped to className gets a class reference even if the
        // attribute also has a method parameter.
        if (isParameterWithNameExists(parameters, "functionName")) {
          return new PsiReference[]{PhpCallbackReferenceBase.createFunctionReference(element)};
        }
        else if (isParameterWithNameExists(parameters, "className")) {
          return new PsiReference[]{PhpCallbackReferenceBase.createClassReference(element, false)};
        }
        else {
          boolean isMethod = isParameterWithNameExists(parameters, "methodName");
          if (isMethod || isParameterWithNameExists(parameters, "propertyName")) {
            // For a member name, the class comes from a sibling argument that maps to className.
            // For example, ('Foo', 'bar') gives a member reference to 'bar' in Foo.
            PsiElement classRefArgument = ContainerUtil.find(
              parameterList.getParameters(),
              item -> isParameterWithNameExists(PhpWorkaroundUtil.multiResolveMappedParameters(item), "className"));
            if (classRefArgument != null) {
              return new PsiReference[]{PhpCallbackReferenceBase.createMemberReference(classRefArgument, element, isMethod)};
            }
            // With no className argument, the class that contains the attribute is used. If there
            // is no containing class, the code falls through to the empty result.
            PhpClass aClass = PhpClassImpl.getContainingClass(element);
            if (aClass != null) {
              return new PsiReference[]{new PhpUnitAttributeClassReference(element, aClass)};
            }
          }
        }
      }
      // Reached when the literal's parent is not a ParameterList or when no parameter name
      // matches.
      return PsiReference.EMPTY_ARRAY;
    }

    /**
     * True if any of the mapped parameters has the given name, compared with PHP parameter-name
     * rules.
     */
    private static boolean isParameterWithNameExists(Collection<Parameter> parameters, String name) {
      return ContainerUtil.exists(parameters, item -> PhpLangUtil.equalsParameterNames(item.getName(), name));
    }

    /**
     * A member callback reference whose class is fixed when it is constructed instead of being
     * resolved from a string argument.
     */
    public static class PhpUnitAttributeClassReference extends PhpCallbackReferenceBase.PhpClassMemberCallbackReferenceBase {
      private final PhpClass myClass;

      public PhpUnitAttributeClassReference(@NotNull PsiElement element, PhpClass aClass) {
        super(element, true);
        myClass = aClass;
      }

      @Override
      public @NotNull Collection<PhpClass> resolveClassReference() {
        return Collections.singleton(myClass);
      }
    }

    public static class PhpGlobalVariableCallbackReference extends PhpCallbackReferenceBase.PhpVariableCallbackReference {

      private PhpGlobalVariableCallbackReference(@NotNull PsiElement element) {
        super(element);
      }

      @Override
      protected Collection<? extends PhpNamedElement> collectVariables(String name) {
        return PhpGlobalVariableTP.resolveGlobalVariables(myElement.getProject(), name);
      }
    }
  }
}
