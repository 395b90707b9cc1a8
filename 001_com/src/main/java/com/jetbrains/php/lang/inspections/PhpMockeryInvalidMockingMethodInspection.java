/*
 * Decides which methods a Mockery expectation may not name, and offers to add the protected-method
 * allowance. Private methods are always flagged. Protected ones are flagged only when the mocked
 * value provably comes from a Mockery creation call with no shouldAllowMockingProtectedMethods
 * call on the way. The check first looks at the expression chain the expectation is called on. It
 * then walks the enclosing control flow backwards from the chain's root variable, looking for the
 * allow call, an assignment from a creation call, or anything that makes the origin unclear. The
 * quick fix adds the allow call either into the creation chain or as a statement before the
 * expectation.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.mockery.PhpMockeryExpectedMethodReferenceContributor;
import com.jetbrains.php.mockery.PhpMockeryTypeInferenceUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMockeryInvalidMockingMethodInspection extends PhpInvalidMockingEntityInspectionBase<PhpMockeryExpectedMethodReferenceContributor.PhpMockeryExpectedMethodReference> {
  /**
   * Name of the Mockery call that permits protected methods to be mocked; used both to recognise
   * that call and to build it in the quick fix.
   */
  private static final String SHOULD_ALLOW_MOCKING_PROTECTED_METHODS_METHOD_NAME = "shouldAllowMockingProtectedMethods";

  public static final PhpMockeryExpectedMethodReferenceContributor.PhpMockeryExpectedMethodReferenceProvider PROVIDER =
    new PhpMockeryExpectedMethodReferenceContributor.PhpMockeryExpectedMethodReferenceProvider();

  @Override
  protected PhpMockeryExpectedMethodReferenceContributor.PhpMockeryExpectedMethodReferenceProvider getReferenceProvider() {
    return PROVIDER;
  }

  @Override
  protected Collection<PhpMockProblemDescriptor> getInvalidForMockingMethodsDescriptors(
    PhpMockeryExpectedMethodReferenceContributor.PhpMockeryExpectedMethodReference reference) {
    return getMockeryInvalidForMockingMethodsDescriptors(reference);
  }

  /**
   * The private descriptor is always returned. The protected one, which carries the quick fix, is
   * added only when the local-origin check succeeds, so any ambiguity leaves protected methods
   * unflagged.
   */
  public static @NotNull
  Collection<PhpMockProblemDescriptor> getMockeryInvalidForMockingMethodsDescriptors(
    PhpMockeryExpectedMethodReferenceContributor.PhpMockeryExpectedMethodReference reference) {
    PhpMockProblemDescriptor private_ = new PhpMethodVisibilityMockProblemDescriptor(PhpBundle.message("fields.default.visibility.private"),
                                                                                     m -> m.getAccess().isPrivate());
    if (isInitialisedLocallyWithoutAllowingProtectedCalls(reference.getClassReference())) {
      return List.of(private_, new PhpMockeryProtectedMethodDescriptor());
    }
    return List.of(private_);
  }

  /**
   * True only when no allow call was found and nothing was ambiguous; the flag starts false and is
   * set by the traversal. With haltAtAmbiguous true, the first unclear point stops the whole walk,
   * since the answer is already false.
   */
  private static boolean isInitialisedLocallyWithoutAllowingProtectedCalls(PhpExpression classReference) {
    Ref<Boolean> ambiguous = new Ref<>(false);
    return !isInitialisedLocallyWithAllowingProtectedCall(classReference, ambiguous, true) && !ambiguous.get();
  }

  /**
   * Returns true when the allow call is found, either directly in the expectation's chain or, for
   * a chain rooted in a variable, on some control-flow path backwards from that use. It sets
   * ambiguous for a read that may be by reference, a non-creation assignment, an unnamed call or
   * reaching the entry point; the return value alone does not report that.
   */
  public static boolean isInitialisedLocallyWithAllowingProtectedCall(PhpExpression classReference,
                                                                      Ref<Boolean> ambiguous, boolean haltAtAmbiguous) {
    // Example: for \Mockery::mock(Foo::class)->shouldAllowMockingProtectedMethods() the outermost
    // link is the allow call, so the chain check yields FALSE and the answer is immediate; TRUE
    // and null both fall through to the variable search.
    if (isMockCreationWithoutAllowProtectedAccess(classReference) == Boolean.FALSE) {
      return true;
    } else {
      PhpAccessVariableInstruction variableInstruction = getBaseVariableInstruction(classReference);
      // A chain whose root is not a variable, such as a direct creation call, leaves nothing to
      // trace, so the allow call counts as absent.
      if (variableInstruction == null) {
        return false;
      }
      // Set by any single path that meets the allow call; one such path is enough for a true
      // result.
      Ref<Boolean> allowProtectedWasCalled = new Ref<>(false);
      PhpControlFlowUtil.processPredecessors(
        variableInstruction,
        false,
        new PhpInstructionProcessor() {
          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
            if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variableInstruction.getVariableName())) {
              PhpAccessInstruction.Access access = instruction.getAccess();
              // A read that may also be by reference is treated as ambiguous.
              if (access instanceof PhpAccessInstruction.ReadOrReadRefAccess) {
                ambiguous.set(true);
                if (haltAtAmbiguous) {
                  haltTraversal();
                }
              } else if (access.isRead() || access.isLightRead()) {
                // Plain reads leave the value unchanged, so the walk continues past them.
                return super.processAccessVariableInstruction(instruction);
              } else {
                // A write ends this path. An assigned creation chain that already holds the allow
                // call counts as the allow call. An assignment from a Mockery creation function is
                // the expected origin; any other value makes it ambiguous.
                PsiElement value = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
                if (isMockCreationWithoutAllowProtectedAccess(value) == Boolean.FALSE) {
                  allowProtectedWasCalled.set(true);
                } else if (!isMockCreationCall(value)) {
                  ambiguous.set(true);
                  if (haltAtAmbiguous) {
                    haltTraversal();
                  }
                }
              }
              // Returning false ends this path only; other predecessors are still visited unless
              // haltTraversal was called.
              return false;
            }

            // Accesses to other variables do not matter and get the default handling.
            return super.processAccessVariableInstruction(instruction);
          }

          @Override
          public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
            PsiElement element = instruction.getFunctionReference();
            // A call with an empty name cannot be checked for the allow call, so it is treated as
            // ambiguous and the path stops.
            if (StringUtil.isEmpty(instruction.getFunctionReference().getName())) {
              ambiguous.set(true);
              if (haltAtAmbiguous) {
                haltTraversal();
              }
              return false;
            }
            boolean allowProtectedCall = false;
            // Walks the call chain inward, noting any allow link, and ends on the chain's root;
            // e.g. $m->shouldAllowMockingProtectedMethods()->shouldReceive('x') sets the flag and
            // leaves element on $m.
            while (element instanceof MethodReference) {

              if (isAllowProtectedCall(((MethodReference)element))) {
                allowProtectedCall = true;
              }
              element = ((MethodReference)element).getClassReference();
            }
            // Counts only when the chain is rooted in the same variable by name; earlier
            // instructions on this path then need not be examined.
            if (allowProtectedCall &&
                element instanceof Variable &&
                PhpLangUtil.equalsVariableNames(((Variable)element).getName(), variableInstruction.getVariableName())) {
              allowProtectedWasCalled.set(true);
              return false;
            }

            return super.processPhpCallInstruction(instruction);
          }

          @Override
          public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
            // Reaching the entry point means this path met no assignment of the variable, so its
            // value came from outside the flow, for example a parameter, and its origin is
            // unknown.
            ambiguous.set(true);
            if (haltAtAmbiguous) {
              haltTraversal();
            }
            return super.processEntryPointInstruction(instruction);
          }
        }
      );
      // With haltAtAmbiguous false this can be true while ambiguous is also set.
      return allowProtectedWasCalled.get();
    }
  }

  /**
   * Three-way answer, checked from the outermost link inward: false as soon as any link is the
   * allow call, true when the innermost method link resolves to a Mockery creation function, null
   * when the expression is not a method chain or its innermost link is not such a call. Callers
   * compare with Boolean.FALSE or Boolean.TRUE so null stays distinct.
   */
  private static @Nullable Boolean isMockCreationWithoutAllowProtectedAccess(PsiElement element) {
    while (element instanceof MethodReference) {
      if (isAllowProtectedCall(((MethodReference)element))) {
        return false;
      }
      if (!(((MethodReference)element).getClassReference() instanceof MethodReference) && isMockCreationCall(element)) {
        return true;
      }
      element = ((MethodReference)element).getClassReference();
    }
    return null;
  }

  /**
   * Strips every method link and returns the control-flow access of the root variable, or null
   * when the root is not a variable.
   */
  private static @Nullable PhpAccessVariableInstruction getBaseVariableInstruction(PhpExpression classReference) {
    while (classReference instanceof MethodReference) {
      classReference = ((MethodReference)classReference).getClassReference();
    }
    return classReference instanceof Variable ?
           PhpControlFlowUtil.getAccessInstruction(classReference, PhpAccessVariableInstruction.class) :
           null;
  }

  /**
   * The name alone is not enough: every resolved target must be declared in one of the three
   * Mockery mock types, and a call that resolves to nothing does not count.
   */
  private static boolean isAllowProtectedCall(MethodReference element) {
    if (PhpLangUtil.equalsMethodNames(SHOULD_ALLOW_MOCKING_PROTECTED_METHODS_METHOD_NAME, element.getName())) {
      Collection<Method> methods = element.multiResolveStrict(Method.class);
      return !methods.isEmpty() &&
             ContainerUtil.all(methods, PhpMockeryInvalidMockingMethodInspection::isBelongToMockClass);
    }
    return false;
  }

  private static boolean isBelongToMockClass(Method m) {
    PhpClass containingClass = m.getContainingClass();
    return containingClass != null && (PhpLangUtil.equalsClassNames(containingClass.getFQN(), "\\Mockery\\LegacyMockInterface") ||
                                       PhpLangUtil.equalsClassNames(containingClass.getFQN(), "\\Mockery\\MockInterface") ||
                                       PhpLangUtil.equalsClassNames(containingClass.getFQN(), "\\Mockery\\Mock"));
  }

  /**
   * Anything that is not a function reference, or whose resolved targets are empty or not all
   * Mockery creation functions, gives false.
   */
  private static boolean isMockCreationCall(PsiElement value) {
    if (value instanceof FunctionReference) {
      Collection<Function> functions = ((FunctionReference)value).multiResolveStrict(Function.class);
      return !functions.isEmpty() &&
             ContainerUtil.all(functions, PhpMockeryInvalidMockingMethodInspection::isMockCreationFunction);
    }
    return false;
  }

  /**
   * A creation function lives in the Mockery namespace and its global type converts to the Mockery
   * mock type, checked through the project index.
   */
  private static boolean isMockCreationFunction(Function f) {
    return PhpMockeryTypeInferenceUtil.isMockeryNamespace(f.getFQN()) &&
           PhpMockeryTypeInferenceUtil.MOCKERY_MOCK.isConvertibleFrom(f.getGlobalType(), PhpIndex.getInstance(f.getProject()));
  }

  /**
   * Flags protected methods and attaches the fix that adds the allow call; only created when the
   * local-origin check succeeded.
   */
  private static class PhpMockeryProtectedMethodDescriptor extends PhpMockProblemDescriptor {
    public static final LocalQuickFix[] FIXES = new LocalQuickFix[]{PhpAddAllowMockingProtectedMethodsQuickFix.INSTANCE };

    private PhpMockeryProtectedMethodDescriptor() {
      super(PhpBundle.message("inspection.mockery.protected.method.cannot.be.mocked"), m -> m.getAccess().isProtected());
    }

    @Override
    public LocalQuickFix[] getFixes() {
      return FIXES;
    }
  }

  private static class PhpAddAllowMockingProtectedMethodsQuickFix extends PsiUpdateModCommandQuickFix {

    static final LocalQuickFix INSTANCE = new PhpAddAllowMockingProtectedMethodsQuickFix();

    @Override
    public @NotNull
    String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.should.allow.mocking.protected.methods.call");
    }

    /**
     * Two strategies: when the expectation is called directly on a creation chain without the
     * allow call, the call is appended to that chain in place; otherwise an allow statement on the
     * chain's root is inserted before the enclosing statement.
     */
    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      MethodReference methodCall = PhpPsiUtil.getParentOfClass(element, MethodReference.class);
      if (methodCall != null && isMockCreationWithoutAllowProtectedAccess(methodCall.getClassReference()) == Boolean.TRUE) {
        PhpExpression directClassReference = methodCall.getClassReference();
        if (directClassReference != null) {
          // Example: \Mockery::mock(Foo::class)->shouldReceive('bar') becomes
          // \Mockery::mock(Foo::class)->shouldAllowMockingProtectedMethods()->shouldReceive('bar').
          directClassReference.replace(createAllowProtectedMethodCall(project, directClassReference));
        }
        return;
      }
      PsiElement classReference = findBaseClassReference(methodCall);
      if (classReference == null) {
        return;
      }

      PsiElement statement = PhpPsiUtil.getParentOfClass(methodCall, Statement.class);

      if (statement == null) {
        return;
      }
      MethodReference allowProtectedMethodCall = createAllowProtectedMethodCall(project, classReference);
      // An unbraced if or else body holds one statement, so an added statement would land outside
      // the branch; both are wrapped in one braced block instead, e.g. if ($c)
      // $m->shouldReceive('x'); gets the allow call inside new braces before the expectation.
      if (statement.getParent() instanceof ControlStatement || statement.getParent() instanceof Else) {
        statement.replace(PhpPsiElementFactory.createStatement(
          project,
          String.format(
            "{%s\n%s}",
            allowProtectedMethodCall.getParent().getText(),
            statement.getText()
          )
        ));
      } else {
        // The created reference's parent is the whole parsed statement with its semicolon, so a
        // complete statement is inserted.
        statement.getParent().addBefore(allowProtectedMethodCall.getParent(), statement);
      }
    }

    /**
     * Builds a new reference by parsing the receiver's text followed by the allow call and a
     * semicolon; only the text of the receiver is used.
     */
    private static @NotNull MethodReference createAllowProtectedMethodCall(@NotNull Project project,
                                                                           PsiElement classReference) {
      return PhpPsiElementFactory.createMethodReference(
        project,
        String.format("%s->%s();", classReference.getText(), SHOULD_ALLOW_MOCKING_PROTECTED_METHODS_METHOD_NAME)
      );
    }

    /**
     * Follows class references down to the chain's root; null input, or a link without a class
     * reference, gives null.
     */
    private static @Nullable PsiElement findBaseClassReference(PsiElement element) {
      // find base class reference
      PsiElement classReference = element;
      while (classReference instanceof MethodReference) {
        classReference = ((MethodReference)classReference).getClassReference();
      }
      return classReference;
    }
  }
}
