/*
 * Reports instance methods of concrete, named classes that could be declared static, and offers a
 * quick fix that converts them. For each class the visitor first gathers the method names declared
 * in its subclasses and its non-trait supertypes, with case ignored. It skips own methods whose
 * name appears there and passes the rest to methodMayBeStatic. That check is cached per method and
 * rejects several kinds of method outright. For the others it walks the control flow, failing on
 * any use of $this other than a recursive call, and on any call that resolves to another
 * non-static method. The fix rewrites the callers first and then the method.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.google.common.base.Predicates;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandQuickFix;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpRecursiveCallLineMarkerProvider;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticProcessor;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpMethodMayBeStaticInspection extends PhpInspection {
  /**
   * A single shared instance; the private constructor means every reported problem carries this
   * same fix object.
   */
  public static final MakeMethodStaticQuickFix MAKE_METHOD_STATIC_FIX = new MakeMethodStaticQuickFix();

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpClass(final PhpClass clazz) {
        // Traits, interfaces and anonymous classes produce no reports at all.
        if (clazz.isTrait() || clazz.isInterface() || clazz.isAnonymous()) {
          return;
        }
        // Computed once per class and reused for all its methods; the set ignores case, so foo and
        // FOO in a subclass count as the same name.
        Set<String> subAndSuperClassesMethodNames = collectSubAndSuperClassesMethodNames(clazz);

        for (Method method : clazz.getOwnMethods()) {
          // skip methods that share a name with a method elsewhere in the class hierarchy
          if (subAndSuperClassesMethodNames.contains(method.getName())) {
            continue;
          }

          // Problems are anchored on the name identifier, so a method without one is never
          // reported even if it qualifies.
          PsiElement nameIdentifier = method.getNameIdentifier();
          if (nameIdentifier != null) {
            if (methodMayBeStatic(method)) {
              holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.method.may.be.static"), MAKE_METHOD_STATIC_FIX);
            }
          }
        }
      }
    };
  }

  private static Set<String> collectSubAndSuperClassesMethodNames(PhpClass clazz) {
    // Starts from every subclass the index finds by fully qualified name, then lets processSupers
    // add supertypes into the same set, where the HashSet drops duplicates.
    Set<PhpClass> subAndSuperClasses = new HashSet<>(PhpIndex.getInstance(clazz.getProject()).getAllSubclasses(clazz.getFQN()));
    PhpClassHierarchyUtils.processSupers(clazz, false, true, new CommonProcessors.CollectProcessor<>(subAndSuperClasses));

    // Traits are removed before their methods are read, so a name declared only in a used trait
    // does not block the report.
    return subAndSuperClasses.stream()
      .filter(Predicates.not(PhpClass::isTrait))
      .flatMap(cls -> Arrays.stream(cls.getOwnMethods()))
      .map(PhpNamedElement::getName)
      .collect(PhpStringUtil.toCaseInsensitiveSet());
  }

  /**
   * Caches the result on the method's PSI and drops it whenever the global PSI modification count
   * changes, so repeated inspection passes and other callers share one computation.
   */
  public static boolean methodMayBeStatic(final @NotNull Method method) {
    return CachedValuesManager.getCachedValue(
      method,
      () -> CachedValueProvider.Result.create(methodMayBeStaticInner(method), PsiModificationTracker.MODIFICATION_COUNT));
  }

  private static boolean methodMayBeStaticInner(final @NotNull Method method) {
    if (method instanceof PhpDocMethod) {
      return false;
    }
    if (PhpLangUtil.isMagicMethod(method.getNameCS())) {
      return false;
    }
    // Only protected access is excluded here; public and private instance methods go on to the
    // control-flow check.
    if (method.isStatic() || method.isAbstract() || method.getAccess() == PhpModifier.Access.PROTECTED) {
      return false;
    }
    if (method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
      return false;
    }
    // The processor returns false to stop, and the first false means the method needs an instance;
    // a method whose control flow has no instructions is reported as possibly static.
    final MyMethodMayBeStaticInstructionProcessor methodMayBeStaticInstructionProcessor = new MyMethodMayBeStaticInstructionProcessor(method);
    for (final PhpInstruction instruction : method.getControlFlow().getInstructions()) {
      if (!instruction.process(methodMayBeStaticInstructionProcessor)) {
        return false;
      }
    }
    return true;
  }

  private static final class MyMethodMayBeStaticInstructionProcessor extends PhpInstructionProcessor {
    private final Method myMethod;

    private MyMethodMayBeStaticInstructionProcessor(Method method) {
      myMethod = method;
    }

    @Override
    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
      // Any $this access disqualifies the method unless it is the receiver of a recursive call,
      // e.g. $this->foo() inside foo itself.
      if (PhpLangUtil.isThisReference(instruction.getVariableName())) {
        final PsiElement parent = instruction.getAnchor().getParent();
        if (parent instanceof MethodReference) {
          return PhpRecursiveCallLineMarkerProvider.isRecursiveMethodCall((MethodReference)parent);
        }
        return false;
      }
      // Other variables are left to the base processor's decision.
      return super.processAccessVariableInstruction(instruction);
    }

    @Override
    public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
      final FunctionReference functionReference = instruction.getFunctionReference();
      if (functionReference instanceof MethodReference) {
        // Calls that are not method references are decided by the base processor instead.
        return isReferenceToStaticMethod(((MethodReference)functionReference));
      }
      return super.processPhpCallInstruction(instruction);
    }

    private boolean isReferenceToStaticMethod(MethodReference functionReference) {
      final PsiElement resolvedRef = functionReference.resolve();
      // Rejects only a call resolved to a non-static method other than this one; unresolved calls
      // (null), static targets, self-recursion and non-method targets pass. For example,
      // self::helper() with a non-static helper returns false.
      return !(resolvedRef instanceof Method && !((Method)resolvedRef).isStatic() && resolvedRef != myMethod);
    }
  }

  public static class MakeMethodStaticQuickFix extends ModCommandQuickFix {
    private MakeMethodStaticQuickFix() {
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return getMakeMethodStaticFixName();
    }

    @Override
    public @NotNull ModCommand perform(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // Climbs from the highlighted name identifier to the enclosing method; if none is found the
      // fix does nothing.
      Method method = PhpPsiUtil.getParentOfClass(descriptor.getPsiElement(), false, Method.class);
      if (method == null) return ModCommand.nop();

      // References and their static replacements are built on the original PSI before the update.
      // Non-method references and those whose replacement is null are dropped and stay unchanged.
      Map<MethodReference, MethodReference> referenceMap = StreamEx.of(PhpMakeStaticProcessor.findReferences(method))
        .select(MethodReference.class)
        .mapToEntry(ref -> PhpMakeStaticProcessor.createStaticReplacement(project, ref))
        .nonNullValues()
        .toMap();
      return ModCommand.psiUpdate(method, (Method m, ModPsiUpdater updater) -> {
        // Keys are swapped for their writable copies inside the update; the values are the freshly
        // created replacements and are used as they are.
        Map<MethodReference, MethodReference> map = EntryStream.of(referenceMap)
          .mapKeys(updater::getWritable)
          .toMap();
        map.forEach(PsiElement::replace);
        // Callers are replaced before the method itself is swapped for its static version, which
        // is built from the writable copy m.
        m.replace(PhpMakeStaticProcessor.makeStaticMethod(project, m));
      });
    }
  }

  public static @IntentionFamilyName String getMakeMethodStaticFixName() {
    return PhpBundle.message("quickfix.make.method.static");
  }
}
