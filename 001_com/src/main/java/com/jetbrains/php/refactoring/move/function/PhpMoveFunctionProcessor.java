/*
 * Moves a set of PHP functions into a target class as public static methods and rewrites the code
 * that used them. findUsages collects references to every function across the project.
 * performMainRefactoring then rewrites each plain reference to a moved function into its fully
 * qualified form and copies each function into the class. It next searches the target class's file
 * for references brought in by the copied bodies, and rewrites every usage as a class-qualified
 * call, doc reference or callback array before deleting the original functions. Use statements
 * importing a moved function are deleted only after all other usages are rewritten, and the files
 * that held usages are passed to optimizeImports.
 */
package com.jetbrains.php.refactoring.move.function;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;
import com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticProcessor;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveFunctionProcessor extends PhpBaseRefactoringProcessor {

  /**
   * Callback template filled with the target class FQN and the function name, e.g. "\A\B" and
   * "foo" give array('\A\B', 'foo').
   */
  private static final String ARRAY = "array('%s', '%s')";

  @NotNull private final Collection<Function> myFunctions;
  private final PhpClass myTargetClass;

  public PhpMoveFunctionProcessor(@NotNull Collection<Function> functions,
                                  PhpClass targetClass) {
    // The project comes from the target class, so targetClass must not be null.
    super(targetClass.getProject());
    myFunctions = functions;
    myTargetClass = targetClass;
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    // The descriptor lists no elements; only the header text is shown.
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return PsiElement.EMPTY_ARRAY;
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.move.function.title");
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    return usages(GlobalSearchScope.allScope(myTargetClass.getProject())).toArray(UsageInfo.class);
  }

  @NotNull
  private StreamEx<UsageInfo> usages(SearchScope scope) {
    // Runs a reference search per function in the given scope and wraps each found reference in
    // its own UsageInfo.
    return StreamEx.of(myFunctions).flatMap(f -> ReferencesSearch.search(f, scope).findAll().stream()).map(UsageInfo::new);
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    moveFunctionsAsMethodsToClass(usages);
  }

  public void moveFunctionsAsMethodsToClass(UsageInfo[] usages) {
    // Mutable copy of the usages, so references found later in the target file can be merged in.
    final Collection<UsageInfo> usagesCollection = ContainerUtil.newHashSet(usages);
    final Set<PsiFile> affectedFiles = new HashSet<>();
    for (UsageInfo usageInfo : usages) {
      affectedFiles.add(usageInfo.getFile());
      PsiElement usageInfoElement = usageInfo.getElement();
      // Uses are qualified before any copying, so references inside the bodies that are later
      // copied name the moved functions by their full name rather than relying on the source
      // file's namespace or use statements.
      qualifyFunctionReferencesWithFqn(usageInfoElement);
    }

    // All functions are copied before any usage is rewritten, so the search below can see
    // references inside every copied body.
    for (Function function : myFunctions) {
      copyFunctionToTargetClassAsMethod(function);
    }
    final Collection<UsageInfo> possibleReferencesToMovedFunctions = new SmartList<>();
    // Searches only the target class's file, which now holds the copied methods; their inner
    // references to moved functions must be rewritten too.
    usages(new LocalSearchScope(myTargetClass.getContainingFile())).forEach(possibleReferencesToMovedFunctions::add);
    usagesCollection.addAll(possibleReferencesToMovedFunctions);

    // Each original function is removed only after its usages are rewritten, because
    // isReferenceToFunction resolves against it.
    for (Function function : myFunctions) {
      replaceUsagesWithMethodReference(usagesCollection, function);
      PhpMoveClassMemberBase.removeFunctionWithPhpDoc(function);
    }
    optimizeImports(affectedFiles);
  }

  private void qualifyFunctionReferencesWithFqn(PsiElement usageInfoElement) {
    // Only references that resolve to a moved function, sit outside a use statement and have an
    // FQN are rewritten, e.g. foo($x) with FQN \A\foo becomes the function call \A\foo($x).
    if (usageInfoElement instanceof PhpReference functionReference) {
      final PsiElement function = functionReference.resolve();
      if (function instanceof Function) {
        PhpUse use = PhpPsiUtil.getParentOfClass(functionReference, PhpUse.class);
        if (use == null) {
          if (myFunctions.contains(function) && functionReference.getFQN() != null) {
            final PhpReference newFunctionReference =
              createFunctionReference(myProject, functionReference.getFQN(), functionReference, true);
            if (newFunctionReference != null) {
              functionReference.replace(newFunctionReference);
            }
          }
        }
      }
    }
  }

  private void copyFunctionToTargetClassAsMethod(Function function) {
    Method method = PhpMoveClassMemberBase.PhpMoveClassMember.copyAsMethodToTargetClass(function, null, null, myTargetClass, Collections.emptyList());
    // Class imports are taken from the original function while it still resolves in its own file,
    // so this must precede the static rewrite and the later deletion.
    importClassReferences(function, method);
    // The copy is replaced by its static form and then made public, so it can be called as
    // Class::name from outside.
    method = (Method)method.replace(PhpMakeStaticProcessor.makeStaticMethod(myProject, method));
    PhpChangeSignatureUsageProcessor.updateMethodVisibility(method, PhpModifier.Access.PUBLIC.toString());
  }

  private void importClassReferences(Function movedFunction, Method copiedMethod) {
    // The resolver collects class references in the original body and imports them at the target
    // class's use scope for the copied method; nothing is imported when no such scope exists.
    PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
    referenceResolver.processElement(movedFunction);
    PhpPsiElement operator = PhpCodeInsightUtil.findScopeForUseOperator(myTargetClass);
    if (operator != null) referenceResolver.importReferences(operator, Collections.singletonList(copiedMethod));
  }

  private void replaceUsagesWithMethodReference(@NotNull Collection<UsageInfo> usages, Function function) {
    final String functionName = function.getName();
    Collection<PhpUse> usesToDelete = new SmartList<>();
    for (UsageInfo usage : usages) {
      PsiElement element = usage.getElement();
      if (isReferenceToFunction(element, function)) {
        PhpUse use = PhpPsiUtil.getParentOfClass(element, PhpUse.class);
        if (use != null) {
          //Delete use after replacing all usages
          usesToDelete.add(use);
        }
        else {
          // Imports the target class at the usage site and returns the name to write there, which
          // may be "self".
          String className = PhpMoveMemberProcessor.importClassAndGetName((PhpPsiElement)element, Collections.emptyList(),
                                                                          myTargetClass.getFQN());
          if (element instanceof PhpDocRef) {
            PsiElement identifier = PhpPsiUtil.getChildOfType(element, PhpDocTokenTypes.DOC_IDENTIFIER);
            if (identifier != null) {
              // "self" is swapped for the class short name in doc text, e.g. class B and function
              // foo give "B::foo"; text up to the end of the identifier is replaced.
              String functionReferenceName = (className.equals("self") ? myTargetClass.getName() : className) + "::" + functionName;
              PhpMoveMemberProcessor.replaceDocReferenceToOffset(myProject, (PhpDocRef)element, functionReferenceName,
                                                                                  identifier.getStartOffsetInParent() + identifier.getTextLength());
            }
          }
          else if (element instanceof FunctionReference || element instanceof PhpCallableFunction) {
            // createFunctionCall is false, so e.g. foo($a) becomes the method reference
            // B::foo($a).
            final PhpReference newFunctionReference =
              createFunctionReference(myProject, className + "::" + functionName, (PhpReference)element, false);
            if (newFunctionReference != null) {
              element.replace(newFunctionReference);
            }
          }
          else if (element instanceof StringLiteralExpression) {
            // String callbacks become array callbacks, since a plain function name string no
            // longer points at the moved code.
            refactorCallbackReference(function, (StringLiteralExpression)element);
          }
        }
      }
    }
    // Uses are deleted only after the loop so they are still present while other usages of this
    // function are rewritten.
    usesToDelete.forEach(PhpCodeEditUtil::deleteUse);
  }

  private void refactorCallbackReference(Function function, StringLiteralExpression callbackReference) {
    callbackReference
      .replace(PhpPsiElementFactory
                 .createPhpPsiFromText(myProject, ArrayCreationExpression.class, String.format(ARRAY, myTargetClass.getFQN(), function.getName())));
  }

  private static boolean isReferenceToFunction(PsiElement element, Function function) {
    // Doc references and string literals can carry several references, so a match on any one of
    // them counts; other elements must themselves be a PhpReference to the function.
    if (element instanceof PhpDocRef || element instanceof StringLiteralExpression) {
      return ContainerUtil.exists(element.getReferences(), reference -> reference.isReferenceTo(function));
    } else {
      return (element instanceof PhpReference && ((PhpReference)element).isReferenceTo(function));
    }
  }

  @Nullable
  public static PhpReference createFunctionReference(@NotNull Project project,
                                                     @NotNull String replacingIdentifierText,
                                                     @NotNull PhpReference functionReference,
                                                     boolean createFunctionCall) {
    ASTNode nameNode = functionReference.getNameNode();
    // Without a name node there is no place to cut, so no reference is built.
    if (nameNode == null) return null;
    // The text after the name node, e.g. the arguments, is kept and the new identifier placed
    // before it: for "foo($a, 1)" the suffix is "($a, 1)", and "B::foo" gives "B::foo($a, 1)".
    final int endOffset = nameNode.getTextRange().getEndOffset();
    String newReferenceText = replacingIdentifierText + functionReference
      .getText().substring((endOffset - functionReference.getTextRange().getStartOffset()));

    if (functionReference instanceof FunctionReference) {
      if (createFunctionCall) {
        return PhpPsiElementFactory.createFunctionReference(project, newReferenceText);
      }
      return PhpPsiElementFactory.createMethodReference(project, newReferenceText);
    }
    else if (functionReference instanceof PhpCallableFunction) {
      if (createFunctionCall) {
        // The ";" lets the text parse as a statement containing the callable expression.
        return PhpPsiElementFactory.createPhpPsiFromText(project, PhpCallableFunction.class, newReferenceText + ";");
      }
      return PhpPsiElementFactory.createPhpPsiFromText(project, PhpCallableMethod.class, newReferenceText + ";");
    }

    // Reached for reference types other than FunctionReference and PhpCallableFunction; callers
    // then leave the element unchanged.
    return null;
  }


  @Override
  protected boolean forceOptimizeImports() {
    // Always optimizes imports, since moved functions leave use statements and new class imports
    // behind.
    return true;
  }

  @Override
  @NotNull
  protected String getCommandName() {
    return PhpMoveFunctionDelegate.getRefactoringNameText();
  }
}
