/*
 * Links string literals that name methods in PHPUnit mock calls to the methods of the mocked
 * class. A single provider is registered for strings that are direct arguments of a method call,
 * or array values inside one. For each such string it finds the enclosing call and passes it to
 * getTargetMockType. That method accepts `method` on a mock or stub receiver, and `setMethods`,
 * `onlyMethods` or `addMethods` on a mock builder. On resolve, the reference strips the framework
 * mock types from the receiver type and looks up the remaining class names in the PHP index.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpUnitMockBuilderTP;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.patterns.PlatformPatterns.psiElement;

public final class PhpUnitMockMethodReferenceContributor extends PsiReferenceContributor {
  public static final String MOCK_OBJECT = "\\PHPUnit\\Framework\\MockObject\\MockObject";
  /**
   * Holds both Stub and MockObject; isConvertibleToMockObject tests types against this combined
   * type, so either interface counts as a mock.
   */
  private static final PhpType STUB_OBJECT = PhpType.from("\\PHPUnit\\Framework\\MockObject\\Stub",
                                                              MOCK_OBJECT);
  public static final PhpType MOCK_OBJECT_BUILDER =
    PhpType.from("\\PHPUnit\\Framework\\MockObject\\MockBuilder");

  /**
   * Subclasses decide, for a given call and string argument, whether a mocked-method reference
   * exists and build it.
   */
  public abstract static class PhpMockMethodReferenceProvider<T extends PhpMockedMethodReference> extends PsiReferenceProvider {
    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      if (element instanceof StringLiteralExpression) {
        T ref = getMockReference((StringLiteralExpression)element);
        if (ref != null) {
          return new PsiReference[]{ref};
        }
      }

      // Non-string elements, and strings whose call is not a mock call, get no references.
      return PsiReference.EMPTY_ARRAY;
    }

    @Nullable
    public T getMockReference(StringLiteralExpression string) {
      // The string may be nested inside an array argument, so the enclosing call is looked up
      // rather than taken as the direct parent.
      MethodReference methodReference = PhpPsiUtil.getParentOfClass(string, MethodReference.class);
      return methodReference != null ? getTargetMockReference(methodReference, string) : null;
    }

    @Nullable
    protected abstract T getTargetMockReference(final @NotNull MethodReference reference, final @NotNull StringLiteralExpression methodName);
  }


  public static class PhpUnitMockMethodReferenceProvider extends PhpMockMethodReferenceProvider<PhpUnitMockedMethodReference> {

    @Nullable
    @Override
    protected PhpUnitMockedMethodReference getTargetMockReference(final @NotNull MethodReference reference,
                                                                  final @NotNull StringLiteralExpression methodName) {
      return PhpUnitMockMethodReferenceContributor.getTargetMockType(reference, methodName);
    }
  }

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    final PsiReferenceProvider provider = new PhpUnitMockMethodReferenceProvider();
    // The grandparent being the call covers a plain argument such as `method('foo')`; the second
    // pattern covers an array value three levels below the call, such as `onlyMethods(['foo'])`.
    registrar.registerReferenceProvider(psiElement(StringLiteralExpression.class).withSuperParent(2,
                                                                                                  psiElement(MethodReference.class)),
                                        provider);
    registrar.registerReferenceProvider(
      psiElement(StringLiteralExpression.class).withParent(psiElement(PhpElementTypes.ARRAY_VALUE)
                                                            .withSuperParent(3, psiElement(MethodReference.class))),
      provider);
  }

  @Nullable
  public static PhpUnitMockedMethodReference getTargetMockType(@NotNull MethodReference methodReference, final @Nullable PsiElement element) {
    final Project project = methodReference.getProject();

    // For `method`, the receiver type is checked directly, after unwrapping a chained
    // `expects(...)`.
    if (PhpLangUtil.equalsMethodNames(methodReference.getName(), "method")) {
      PhpExpression classReference = methodReference.getClassReference();
      if (classReference != null) {
        PhpType type = getClassReferenceMockType(classReference);
        if (isConvertibleToMockObject(type, PhpIndex.getInstance(project))) {
          // When no element is given, the call itself becomes the reference's element.
          return new PhpUnitMockedMethodReference(type, classReference, ObjectUtils.notNull(element, methodReference));
        }
      }
    }
    else if (PhpLangUtil.equalsMethodNames(methodReference.getName(), "setMethods") ||
             PhpLangUtil.equalsMethodNames(methodReference.getName(), "onlyMethods") ||
             PhpLangUtil.equalsMethodNames(methodReference.getName(), "addMethods")) {
      PhpExpression classReference = methodReference.getClassReference();
      if (classReference != null) {
        PhpType localClassReferenceType = PhpType.from(classReference);
        if (isMockBuilder(project, localClassReferenceType)) {
          // Builder types from PhpUnitMockBuilderTP carry the mocked class after the last '.', so
          // that suffix is kept; other types map to null.
          PhpType type = localClassReferenceType.map(fqn -> PhpUnitMockBuilderTP.isBuilderType(fqn) ? fqn.substring(fqn.lastIndexOf('.') + 1) : null);
          return new PhpUnitMockedMethodInBuilderReference(type, classReference, ObjectUtils.notNull(element, methodReference));
        }
      }
    }
    return null;
  }

  public static boolean isMockBuilder(Project project, PhpType localClassReferenceType) {
    // Unknown and mixed parts are removed first, so a receiver whose type is only mixed or
    // unresolved is not treated as a builder.
    PhpType global = localClassReferenceType.global(project).filterUnknown().filter(PhpType.MIXED);
    return !global.isEmpty() && MOCK_OBJECT_BUILDER.isConvertibleFrom(project, global);
  }

  private static PhpType getClassReferenceMockType(@NotNull PhpExpression classReference) {
    // Unwrapping runs before global resolution, so `$m->expects($x)->method('foo')` gets the type
    // of `$m` rather than that of the expects call.
    return PhpType.from(classReference)
      .map(PhpUnitMockMethodReferenceContributor::unwrapExpectsCall)
      .global(classReference.getProject())
      .filterUnknown()
      .filter(PhpType.MIXED);
  }

  // For a signed "->expects(...)" call, drops the signature key prefix and the ".expects" part to get the mock's signature.
  private static @NotNull
  String unwrapExpectsCall(String signature) {
    // With the two-character key prefix, substring(2, lastIndexOf('.')) keeps everything between
    // the prefix and the final '.expects'; any other signature is returned unchanged.
    return PhpTypeSignatureKey.METHOD.isSigned(signature) && signature.endsWith(".expects")
           ? signature.substring(2, signature.lastIndexOf('.'))
           : signature;
  }

  public static abstract class PhpMockedMethodReference extends PhpCallbackReferenceBase.PhpClassMemberCallbackReferenceBase {
    /**
     * The type of the receiver (mock or builder), not of the mocked class; getMockedType converts
     * it on each resolve.
     */
    protected final PhpType myClassReferenceType;
    private final PhpExpression myClassReference;

    public PhpMockedMethodReference(@NotNull PsiElement memberRef, PhpType classReferenceType, PhpExpression classReference) {
      super(memberRef, true);
      myClassReferenceType = classReferenceType;
      myClassReference = classReference;
    }


    @NotNull
    @Override
    public Collection<PhpClass> resolveClassReference() {
      PhpIndex index = PhpIndex.getInstance(myElement.getProject());
      // Each class name in the mocked type may match several classes in the index; collecting into
      // a set removes duplicates.
      return getMockedType(myClassReferenceType).types().flatMap(fqn -> index.getAnyByFQN(fqn).stream()).collect(Collectors.toSet());
    }

    /**
     * Derives the class whose methods the string should resolve to, from the stored receiver type.
     */
    protected abstract PhpType getMockedType(PhpType classReferenceType);

    public PhpExpression getClassReference() {
      return myClassReference;
    }
  }

  public static class PhpUnitMockedMethodReference extends PhpMockedMethodReference {
    private PhpUnitMockedMethodReference(PhpType classReferenceType, PhpExpression classReference, final @NotNull PsiElement methodNameRef) {
      super(methodNameRef, classReferenceType, classReference);
    }

    @Override
    @NotNull
    protected PhpType getMockedType(PhpType classReferenceType) {
      PhpIndex index = PhpIndex.getInstance(myElement.getProject());
      // Intersection groups are flattened into single names and deduplicated, and the mock types
      // are dropped. For example, `MockObject&\Foo` leaves `\Foo`. If nothing remains, the
      // reduction starts from an empty PhpType, so resolveClassReference returns an empty set.
      return classReferenceType.getTypesIntersections()
        .stream()
        .flatMap(Collection::stream).distinct()
        .filter(fqn -> !isConvertibleToMockObject(
          PhpType.from(fqn),
          index))
        .map(PhpType::from)
        .reduce(new PhpType(), PhpType::add);
    }
  }

  /**
   * Resolves exactly like its parent; the separate type only lets callers tell builder-method
   * strings apart from `method` calls.
   */
  public static class PhpUnitMockedMethodInBuilderReference extends PhpUnitMockedMethodReference {
    private PhpUnitMockedMethodInBuilderReference(PhpType classReferenceType, PhpExpression classReference, final @NotNull PsiElement methodNameRef) {
      super(classReferenceType, classReference, methodNameRef);
    }
  }


  private static boolean isConvertibleToMockObject(PhpType type, PhpIndex index) {
    // An empty type is rejected outright rather than passed to the convertibility check.
    return !type.isEmpty() && STUB_OBJECT.isConvertibleFrom(type, index);
  }
}
