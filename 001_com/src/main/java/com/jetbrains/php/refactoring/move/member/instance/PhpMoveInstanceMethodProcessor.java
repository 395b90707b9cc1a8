/*
 * Moves an instance method from its class into a target class and rewrites the method body and its
 * callers to match. findUsages gathers references to the method, and preprocessUsages records the
 * files involved and reports conflicts. performMainRefactoring then rewrites `$this` and the
 * target variable inside the body and adjusts the parameter list. It rewrites each method-call
 * usage so its receiver and arguments fit the new owner, and points each PhpDoc reference at the
 * target class. Finally it moves the method, refreshes its doc comment and visibility, and
 * optimizes imports. myAffectedFiles is filled in preprocessUsages and read only at the end of
 * performMainRefactoring, so preprocessing must run first.
 */
package com.jetbrains.php.refactoring.move.member.instance;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.inspections.phpdoc.PhpFunctionDocCommentUpdater;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveInstanceMethodProcessor extends PhpBaseRefactoringProcessor {
  private final Method myMethod;
  private final PhpClass myFromClass;
  private final PhpClass myTargetClass;
  /**
   * Element whose value becomes the new receiver. If it is a parameter, it is removed from the
   * signature and its call argument becomes the receiver; otherwise each call's old receiver is
   * turned into an access of this name on that receiver.
   */
  private final @Nullable PhpNamedElement myTargetVariable;
  /**
   * Either "AS_IS", which keeps the method's current access, or a visibility word; getAccess maps
   * any unknown word to public.
   */
  private final @NotNull String myNewVisibility;
  /**
   * Includes the leading `$`, which is stripped when building the replacement variable. When null,
   * `$this` is left as is and calls do not pass the old receiver.
   */
  private final @Nullable String myParameterName;
  protected @NotNull Set<PsiFile> myAffectedFiles;

  public PhpMoveInstanceMethodProcessor(@NotNull Project project,
                                        Method method,
                                        @Nullable PhpNamedElement targetVariable,
                                        PhpClass targetClass,
                                        @NotNull String newVisibility,
                                        @Nullable String parameterName) {
    super(project);
    myMethod = method;
    myTargetVariable = targetVariable;
    myFromClass = myMethod.getContainingClass();
    myTargetClass = targetClass;
    myNewVisibility = newVisibility;
    myParameterName = parameterName;
    myAffectedFiles = new HashSet<>();
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return createMoveInstanceMethodUsageViewDescriptor(myMethod);
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    final List<UsageInfo> result = new ArrayList<>();
    // Each reference becomes one usage; performMainRefactoring later handles method references and
    // PhpDoc references and ignores other kinds.
    final Collection<PsiReference> references = PhpMoveMemberProcessor.findReferences(myMethod);
    for (PsiReference reference : references) {
      final PsiElement element = reference.getElement();
      result.add(new UsageInfo(element));
    }
    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @Override
  protected void performMainRefactoring(UsageInfo @NotNull [] usages) {
    final PhpClassReferenceResolver resolver = new PhpClassReferenceResolver();
    resolver.processElement(myMethod);

    // Order matters: the `$this` parameter is appended first, then the target parameter is
    // removed, and the appended parameter's index is read afterwards by name. For foo($a, $b) with
    // target $a, the list goes ($a,$b,$self) then ($b,$self), giving delete index 0 and inserted
    // index 1.
    final Parameter insertedParameter = refactorInternalReferences(myMethod);
    final int toDeleteParameterIndex = removeParameterFromDeclaration(myMethod, myTargetVariable);
    // With no inserted parameter, the old receiver is placed after all remaining declared
    // parameters.
    int insertedParameterIndex = myMethod.getParameters().length;
    if (insertedParameter != null) {
      insertedParameterIndex = getParameterIndex(insertedParameter);
    }
    for (UsageInfo usage : usages) {
      final PhpPsiElement usageElement = (PhpPsiElement)usage.getElement();
      if (usageElement == null) continue;
      if (usageElement instanceof MethodReference methodReference) {
        PsiElement parameterExpression = null;
        final PhpExpression classReference = methodReference.getClassReference();
        final PsiElement parameter = methodReference.getParameter(toDeleteParameterIndex);
        if (parameter != null) {
          parameterExpression = parameter;
        }
        // Call-site usages are expected to be calls made on an explicit receiver expression.
        assert classReference != null;
        // The argument is copied before fixArgumentList replaces the whole argument list, which
        // discards the original element.
        PsiElement parameterExpressionCopy = (parameterExpression != null) ? parameterExpression.copy() : null;
        fixArgumentList(methodReference, toDeleteParameterIndex, classReference, insertedParameterIndex);
        if (parameterExpressionCopy != null) {
          // A `new` expression is parenthesised so it can stand as a receiver, as in `(new
          // X())->foo()`.
          if (parameterExpressionCopy instanceof NewExpression) {
            parameterExpressionCopy = PhpPsiElementFactory.createFromText(myProject, ParenthesizedExpression.class,
                                                                          "(" + parameterExpressionCopy.getText() + ")");
          }
          if (parameterExpressionCopy != null) {
            classReference.replace(parameterExpressionCopy);
          }
        }
        // When the target is not a parameter, no argument was removed, so the receiver becomes a
        // field access on the old receiver instead.
        if (!(myTargetVariable instanceof Parameter)) {
          processMoveToField(classReference);
        }
      }
      else if (usageElement instanceof PhpDocRef) {
        PhpMoveMemberProcessor.replaceDocReference(((PhpDocRef)usageElement), myTargetClass.getName());
      }
    }

    PhpMoveClassMemberBase instance = PhpMoveClassMemberBase.getInstance(myTargetClass, false);
    // move returns the moved members; the single result is the method's copy inside the target
    // class.
    Method method = myNewVisibility.equals("AS_IS")
                    ? (Method)instance.move(Collections.singletonList(myMethod), true)
                      .iterator().next()
                    : (Method)instance.move(Collections.singletonList(myMethod), getAccess(myNewVisibility), true)
                      .iterator().next();

    final PhpDocComment newDocComment = method.getDocComment();
    if (newDocComment != null) {
      // The doc comment is rebuilt because parameters may have been added or removed.
      PhpDocComment updated = new PhpFunctionDocCommentUpdater(myProject, newDocComment, false).constructUpdatedComment();
      if (updated != null) {
        newDocComment.replace(updated);
      }
    }

    // Visibility is applied after the move, to the copy in the target class.
    method = replaceModifiers(method);
    PhpCodeUtil.openRelatedFile(myProject, method);
    // Imports are optimized in the source, target and usage files recorded by preprocessUsages.
    optimizeImports(myAffectedFiles);
  }

  /**
   * Matches by name because the inserted parameter was built from text and is not the same element
   * as the declared one; returns -1 if no name matches.
   */
  private int getParameterIndex(@NotNull Parameter insertedParameter) {
    final Parameter[] parameters = myMethod.getParameters();
    for (int i = 0; i < parameters.length; i++) {
      if (parameters[i].getName().equals(insertedParameter.getName())) {
        return i;
      }
    }
    return -1;
  }

  private static PhpModifier.Access getAccess(String s) {
    return switch (s) {
      case "private" -> PhpModifier.Access.PRIVATE;
      case "protected" -> PhpModifier.Access.PROTECTED;
      case "public" -> PhpModifier.Access.PUBLIC;
      default -> PhpModifier.Access.PUBLIC;
    };
  }

  /**
   * Builds the text `receiver->name;` and parses it as a field reference, so `$obj` becomes
   * `$obj->target`. Nothing is done when there is no target variable or the text fails to parse.
   */
  private void processMoveToField(@NotNull PhpExpression classReference) {
    if (myTargetVariable == null) {
      return;
    }
    final FieldReference fieldReference =
      PhpPsiElementFactory.createFromText(myProject, FieldReference.class,
                                                 classReference.getText() + "->" + myTargetVariable.getName() + ";");
    if (fieldReference != null) {
      classReference.replace(fieldReference);
    }
  }

  /**
   * Rebuilds the method with new modifiers by replacing the access word in the original modifier
   * text, for example "public static" with "private" gives "private static". It then appends the
   * copy's text after its first child and parses the result inside a dummy class.
   */
  private Method replaceModifiers(@NotNull Method copy) {
    if (!myNewVisibility.equals("AS_IS")) {
      final PsiElement firstChild = PhpPsiUtil.getChildByCondition(copy, PhpModifierList.class::isInstance);
      if (firstChild instanceof PhpModifierList) {
        final PhpModifier modifier = myMethod.getModifier();
        final String newModifiers = modifier.toString().replace(myMethod.getAccess().toString(), myNewVisibility);
        final Method fixedMethod = PhpPsiElementFactory
          .createMethod(myProject, "class A {\n" + newModifiers + " "
                                      + copy.getText().substring(copy.getFirstPsiChild().getTextLength())
                                      + "}");
        return (Method)copy.replace(fixedMethod);
      }
    }
    return copy;
  }

  /**
   * Replacements are collected during the visit and applied afterwards, so the tree is not changed
   * while it is being traversed. Returns the added parameter, or null when no `$this` needed
   * rewriting.
   */
  private @Nullable Parameter refactorInternalReferences(Method method) {
    final Map<Variable, Variable> variableReplacementMap = new HashMap<>();
    final Ref<Boolean> hasThisUsage = new Ref<>(Boolean.FALSE);
    Parameter addedParameter = null;
    method.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        MemberReference memberReference = PhpPsiUtil.getParentOfClass(variable, MemberReference.class);
        if (myTargetVariable != null && variable.getName().equalsIgnoreCase(myTargetVariable.getName())
            && variable.resolve() == myTargetVariable) {
          // After the move the method runs on the target object, so uses that resolve to the
          // target variable become `$this`.
          variableReplacementMap.put(variable, PhpPsiElementFactory.createVariable(myProject, "this", true));
        }
        if (variable.getName().equalsIgnoreCase("this")) {
          // `$this` in a member reference that resolves to this method, such as a recursive call,
          // is left unchanged. This rewrite also happens only when a parameter name was given.
          if ((memberReference == null || memberReference.resolve() != myMethod) && myParameterName != null) {
            hasThisUsage.set(Boolean.TRUE);
            variableReplacementMap.put(variable, PhpPsiElementFactory.createVariable(myProject, myParameterName.substring(1), true));
          }
        }
        super.visitPhpVariable(variable);
      }
    });
    if (hasThisUsage.get()) {
      // The new parameter is typed with the source class name so the old receiver keeps its type.
      addedParameter = PhpPsiElementFactory.createComplexParameter(myProject, myFromClass.getName() + " " + myParameterName);
      // Index -1 marks the parameter as newly added rather than an existing one.
      final PhpParameterInfo newParameterInfo = new PhpParameterInfo(-1, addedParameter);
      PhpChangeSignatureProcessor.addParameterToFunctionSignature(myProject, myMethod, Collections.singletonList(newParameterInfo));
    }
    for (Map.Entry<Variable, Variable> entry : variableReplacementMap.entrySet()) {
      entry.getKey().replace(entry.getValue());
    }
    return addedParameter;
  }

  /**
   * Rebuilds the call's arguments without the removed argument, placing the old receiver at the
   * inserted parameter's position. With call $obj->foo($x,$y), delete index 0 and inserted index
   * 1, the split is min(2, 2) = 2 and the result is ($y,$obj).
   */
  private void fixArgumentList(MethodReference reference,
                               int toDeleteParamIndex,
                               PhpExpression classReference,
                               int insertedIndex) {
    final PsiElement[] parameters = reference.getParameters();
    final List<PsiElement> newArguments = new ArrayList<>();
    // insertedIndex counts positions after the removal, so when the removed argument lies before
    // it, the split in the original argument list is one further along. The split is capped at the
    // argument count, so the receiver is appended when the call has fewer arguments.
    final int splitIndex = Math.min(parameters.length,
                                    toDeleteParamIndex >= 0 && toDeleteParamIndex < insertedIndex ? insertedIndex + 1 : insertedIndex);

    for (int i = 0; i < splitIndex; i++) {
      if (i != toDeleteParamIndex) {
        newArguments.add(parameters[i]);
      }
    }
    // Without a parameter name, the old receiver is not passed on.
    if (myParameterName != null) {
      newArguments.add(classReference);
    }
    IntStream.range(splitIndex, parameters.length)
             .filter(i -> i != toDeleteParamIndex)
             .mapToObj(i -> parameters[i])
             .forEach(newArguments::add);

    // The arguments are joined as text with commas and parsed into a fresh argument list that
    // replaces the old one.
    final String newParameterListText = newArguments.stream()
                                                    .map(e -> e.getText())
                                                    .collect(Collectors.joining(","));

    final ParameterList newArgumentList = PhpPsiElementFactory.createArgumentList(myProject, newParameterListText);
    assert reference.getParameterList() != null;
    reference.getParameterList().replace(newArgumentList);
  }

  /**
   * Returns the index the removed parameter had, or -1 when there is nothing to remove or the
   * element is not among the parameters, for example a field. In that case the declaration is left
   * unchanged.
   */
  private int removeParameterFromDeclaration(@NotNull Method method, @Nullable PhpNamedElement parameterToRemove) {
    if (parameterToRemove == null) {
      return -1;
    }
    final Parameter[] parameters = method.getParameters();
    final StringJoiner newParameterListText = new StringJoiner(",");
    int removedParameterIndex = -1;
    for (int i = 0; i < parameters.length; i++) {
      if (parameters[i].equals(parameterToRemove)) {
        removedParameterIndex = i;
      }
      else {
        newParameterListText.add(parameters[i].getText());
      }
    }
    if (removedParameterIndex == -1) {
      return removedParameterIndex;
    }

    final ParameterList newParameterList =
      PhpPsiElementFactory.createParameterList(myProject, newParameterListText.toString());
    final PsiElement oldParameterList = PhpPsiUtil.getChildByCondition(method, ParameterList.INSTANCEOF);
    assert oldParameterList != null;
    oldParameterList.replace(newParameterList);
    return removedParameterIndex;
  }

  @Override
  protected boolean preprocessUsages(final @NotNull Ref<UsageInfo[]> refUsages) {
    // Source and target files are recorded as well as every usage file, because all of them may
    // need imports optimized after the move.
    myAffectedFiles.add(myFromClass.getContainingFile());
    myAffectedFiles.add(myTargetClass.getContainingFile());
    final UsageInfo[] usages = refUsages.get();
    for (UsageInfo usageInfo : usages) {
      myAffectedFiles.add(usageInfo.getFile());
    }
    // Conflicts are checked against the effective visibility, which is the method's current access
    // when the setting is "AS_IS".
    PhpMoveInstanceConflicts conflicts = new PhpMoveInstanceConflicts(myMethod,
                                                                      myFromClass,
                                                                      myTargetClass,
                                                                      myNewVisibility.equals("AS_IS")
                                                                      ? myMethod.getAccess().toString()
                                                                      : myNewVisibility);
    conflicts.checkAlreadyDefinedMembers(myTargetClass);
    conflicts.checkFinalMethods(myTargetClass);
    conflicts.checkUsagesForConflicts(usages);
    conflicts.checkInternalReferences(myMethod);
    // The result of showConflicts decides whether the refactoring continues.
    return showConflicts(conflicts.getConflicts(), usages);
  }

  @Override
  protected @NotNull String getCommandName() {
    return RefactoringBundle.message("move.instance.method.command");
  }

  /**
   * The usage view lists only the method itself as the processed element.
   */
  public static @NotNull UsageViewDescriptor createMoveInstanceMethodUsageViewDescriptor(@NotNull final Method method) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        PsiElement[] result = {method};
        return result;
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.move.instance.method.preview.header");
      }
    };
  }
}
