/*
 * Runs the "make method static" refactoring on a PHP method. The method comes from the action
 * context or the caret, and validateTarget must accept it before any work starts.
 * processInternalUsages then walks the method body and records every use of the current instance:
 * dynamic field accesses, dynamic method calls and other uses of $this. If that walk finds neither
 * field parameters nor a need for the object, the processor runs at once with batch settings.
 * Otherwise a dialog opens with the collected data. isAvailableForQuickList uses the same
 * validateTarget check, so the action is offered only where the refactoring could run.
 */
package com.jetbrains.php.refactoring.makeStatic;

import com.intellij.lang.ContextAwareActionHandler;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.OrderedSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMakeStaticHandler implements RefactoringActionHandler, ContextAwareActionHandler {
  private static final Logger LOG = Logger.getInstance(PhpMakeStaticHandler.class);

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file, final DataContext dataContext) {
    // The element already resolved by the action context wins, and the caret position is only the
    // fallback.
    PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    // The editor scrolls before any error hint is shown, so the caret where the hint appears is
    // visible.
    editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    if (element == null) {
      element = file.findElementAt(editor.getCaretModel().getOffset());
    }
    if (element == null) return;
    // Anything other than a method ends the refactoring with a hint.
    if (!(element instanceof Method)) {
      String message = RefactoringBundle.getCannotRefactorMessage(RefactoringBundle.message("error.wrong.caret.position.method.or.class.name"));
      CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringName(), null);
      return;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("MakeStaticHandler invoked");
    }
    // The editor path hands off to the array overload, so the read-only check and the eligibility
    // check run on both entry paths.
    invoke(project, new PsiElement[]{element}, dataContext);
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
    // Several elements, or one element that is not a method, are ignored without a message.
    if (elements.length == 1 && (elements[0] instanceof Method)) {
      Method method = (Method) elements[0];
      if (!CommonRefactoringUtil.checkReadOnlyStatus(project, method)) {
        return;
      }

      // A non-null result is the message explaining why this method cannot be made static.
      final String validationResult = validateTarget(method);
      if (validationResult != null) {
        // This overload receives no editor, so the hint uses whatever editor the context holds.
        Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        CommonRefactoringUtil.showErrorHint(
            project, editor, validationResult,
            getRefactoringName(), null);
        return;
      }
      invoke(method);
    }
  }

  @Override
  public boolean isAvailableForQuickList(@NotNull Editor editor, @NotNull PsiFile file, @NotNull DataContext dataContext) {
    // The method is looked up the same way as in invoke, but the result is true only when
    // validateTarget reports nothing.
    Method method = ObjectUtils.tryCast(CommonDataKeys.PSI_ELEMENT.getData(dataContext), Method.class);
    if (method == null) {
      method = ObjectUtils.tryCast(file.findElementAt(editor.getCaretModel().getOffset()), Method.class);
    }
    return method != null && PhpMakeStaticHandler.validateTarget(method) == null;
  }

  /**
   * Neither the read-only check nor validateTarget runs here, so callers must run them first; a
   * method with no containing class leads to no action.
   */
  public static void invoke(Method method) {
    PhpMethodPreprocessedData processedData = processInternalUsages(method);
    PhpClass phpClass = method.getContainingClass();
    if (phpClass != null) {
      // With no instance state to pass, both the pass-by-fields flag and the pass-by-object flag
      // are off.
      if (!isUiNeeded(processedData)) {
        PhpMakeStaticSettingsBatch settings = new PhpMakeStaticSettingsBatch.MakeStaticSettingsBuilder().setPassedByFields(false)
                                                                                                         .setPassedByObject(false).build();
        settings.setData(processedData);
        settings.setMethod(method);
        PhpMakeStaticProcessor makeStaticProcessor = new PhpMakeStaticProcessor(method.getProject(), method, settings);
        makeStaticProcessor.run();
      }
      else {
        // The dialog receives the preprocessed usages so the user can decide how the instance
        // state is passed.
        PhpMakeStaticDialog tmpDialog = PhpMakeStaticDialog.createForm(method, processedData);
        PhpUiUtil.show(tmpDialog);
      }
    }
  }

  /**
   * A dialog is needed if any field parameter was recorded or the object is needed. For example, a
   * body whose only instance use is $this->helper() records no parameter infos, but its method
   * visitor sets objectIsNeeded, so this returns true.
   */
  public static boolean isUiNeeded(PhpMethodPreprocessedData processedData) {
    return processedData.getParameterInfo().length != 0 || processedData.isObjectIsNeeded();
  }

  public static @NotNull PhpMethodPreprocessedData processInternalUsages(Method method) {
    // The visitor below writes into these locals; the OrderedSet keeps field parameters in
    // first-seen order and drops any entry equal to one already added.
    final PhpMethodPreprocessedData processedData = new PhpMethodPreprocessedData();
    final Set<PhpMakeStaticParameterInfo> parameterInfos = new OrderedSet<>();
    // The counter is wrapped in a Ref because the anonymous visitor cannot reassign a captured
    // local.
    final Ref<Integer> pseudoRefCounter = new Ref<>();
    pseudoRefCounter.set(0);

    method.accept(new PhpRecursiveElementVisitor() {
      /**
       * a usage is dynamic, i.e we need to refer it through '$this' in the moved method
       *
       * @param memberReference -- reference to check
       * @return true iff the usage needs $this or self, etc.
       */
      private boolean isDynamicUsage(MemberReference memberReference) {
        // A usage is dynamic only when its qualifier resolves to this method's own class and the
        // member is not static; a missing or unresolvable qualifier counts as not dynamic.
        PsiReference classReference = PhpMakeStaticProcessor.getClassReference(memberReference);
        if (classReference != null) {
          PsiElement resolved = classReference.resolve();
          return (resolved != null) && resolved.equals(method.getContainingClass()) && !memberReference.isStatic();
        }
        else return false;
      }

      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        // A parameter info is added only when control flow records the access as going through a
        // variable and the reference resolves to a declared Field; that info holds the field and
        // this one reference.
        if (isDynamicUsage(fieldReference)) {
          PhpAccessFieldByVariableInstruction instruction =
                  PhpControlFlowUtil.getAccessInstruction(fieldReference, PhpAccessFieldByVariableInstruction.class);
          PsiElement resolved = fieldReference.resolve();
          if ((instruction != null) && (resolved instanceof Field)) {
            Integer count = pseudoRefCounter.get();
            PhpMakeStaticParameterInfo info = new PhpMakeStaticParameterInfo(-1, fieldReference.getName(), true);
            info.field = (Field)resolved;
            info.fieldReferences.add(fieldReference);
            parameterInfos.add(info);
            processedData.setObjectIsNeeded(true);
            pseudoRefCounter.set(count + 1);
          }
        }
        // Calling super keeps the walk going into children, such as references nested in
        // arguments.
        super.visitPhpFieldReference(fieldReference);
      }


      @Override
      public void visitPhpMethodReference(MethodReference methodReference) {
        // A dynamic method call cannot become a parameter, so it only marks the object as needed
        // and is stored with the data.
        if (isDynamicUsage(methodReference)) {
          processedData.setObjectIsNeeded(true);
          processedData.addMemberReference(methodReference);
        }
        super.visitPhpMethodReference(methodReference);
      }

      @Override
      public void visitPhpVariable(Variable variable) {
        // When $this qualifies a member reference, the reference visitors above handle it; any
        // other use, such as passing or returning $this, marks the object as needed.
        if (variable.getName().equals("this")) {
          PsiElement parent = variable.getParent();
          if (!(parent instanceof MemberReference) || ((MemberReference)parent).getClassReference() != variable) {
            processedData.setObjectIsNeeded(true);
            processedData.addVariable(variable);
          }
        }
        super.visitPhpVariable(variable);
      }
    });
    // The array is built only after the walk has finished, in insertion order.
    processedData.setParameterInfo(parameterInfos.toArray(new PhpMakeStaticParameterInfo[0]));
    return processedData;
  }


  @NlsContexts.DialogMessage
  public static @Nullable String validateTarget(Method method) {
    PhpClass containingClass = method.getContainingClass();
    Method.MethodType type = method.getMethodType(false);
    if (type == Method.MethodType.CONSTRUCTOR) {
      return RefactoringBundle.getCannotRefactorMessage(
        RefactoringBundle.message("constructor.cannot.be.made.static")
      );
    }

    if (PhpLangUtil.isMagicMethod(method.getName())) {
      return RefactoringBundle.getCannotRefactorMessage(
        PhpBundle.message("refactoring.make.method.static.magic.method")
      );
    }

    if (method.getContainingClass() == null) {
      return RefactoringBundle.getCannotRefactorMessage(
        RefactoringBundle.message("this.member.does.not.seem.to.belong.to.any.class")
      );
    }
    if (method.isStatic()) {
      return RefactoringBundle.getCannotRefactorMessage(
        RefactoringBundle.message("member.is.already.static")
      );
    }
    if (method.isAbstract()) {
      return RefactoringBundle.getCannotRefactorMessage(
        RefactoringBundle.message("cannot.make.abstract.method.static")
      );
    }
    if (method instanceof PhpDocMethod) {
      return RefactoringBundle.getCannotRefactorMessage(
        PhpBundle.message("refactoring.make.method.static.doc.method.is.not.supported")
      );
    }

    // Methods of anonymous classes are rejected with the inner-class message.
    if (containingClass != null && containingClass.isAnonymous()) {
        return RefactoringBundle.getCannotRefactorMessage(
          RefactoringBundle.message("inner.classes.cannot.have.static.members")
        );
    }

    return null;
  }

  /**
   * This localized name is the title of error hints.
   */
  static @Nls String getRefactoringName() {
    return PhpBundle.message("refactoring.make.method.static");
  }
}
