/*
 * Intention on an interface declaration that creates a new class implementing that interface.
 * invoke shows a new-class dialog prefilled from the interface; when it is confirmed,
 * PhpNewBaseAction.createFile creates the file and passes it to INTERFACE_IMPLEMENTOR. The
 * implementor applies the superclasses chosen in the dialog, adds an implements clause for the
 * interface and stubs for its unimplemented methods, then opens the related file. The dialog drops
 * this interface from its own interface list, because the implementor adds it itself.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.actions.PhpNewBaseAction;
import com.jetbrains.php.actions.PhpNewClassAction;
import com.jetbrains.php.actions.PhpNewClassDataProvider;
import com.jetbrains.php.actions.PhpNewClassDialog;
import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.classes.PhpAddMethodStubsQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.createClass.PhpCreateClassQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.extract.extractInterface.PhpExtractInterfaceProcessor;
import com.jetbrains.php.roots.PhpDirectoryByPsrProvider;

import java.util.Collection;
import java.util.Properties;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImplementInterfaceIntention extends PsiElementBaseIntentionAction {
  /**
   * Runs on the newly created file and changes only the first PhpClass found in it; if the file
   * has none, it does nothing.
   */
  public static final Consumer<InterfaceImplementationParameters> INTERFACE_IMPLEMENTOR
    = implementationParameters -> {
      PhpClass phpClass = PsiTreeUtil.findChildOfType(implementationParameters.file, PhpClass.class);
      if (phpClass != null) {
        // apply the superclass and the other interfaces chosen in the dialog first
        PhpNewClassAction.SUPERCLASSES_IMPLEMENTOR.accept(implementationParameters.file, implementationParameters.dataProvider);
        // The interface is added after the dialog's own superclasses and interfaces.
        implementInterface(implementationParameters.file.getProject(), phpClass, implementationParameters.interfaceToImplement);
        PhpCodeUtil.openRelatedFile(implementationParameters.file.getProject(), implementationParameters.file);
      }
    };

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PhpClass phpInterface = getInterface(element);
    if (phpInterface != null && phpInterface.isValid()) {
      PhpNewClassDataProvider dialog = getDialogDataProvider(project, element.getContainingFile(), phpInterface);
      if (dialog != null) {
        // The callback bundles the created file, the confirmed dialog data and the interface into
        // a record for the implementor.
        PhpNewBaseAction.createFile(project, dialog, file ->
          INTERFACE_IMPLEMENTOR.accept(new InterfaceImplementationParameters(file, dialog, phpInterface)), getTitle());
      }
    }
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return
      element.getContainingFile() instanceof PhpFile && PhpPsiUtil.isOfType(element, Holder.ACCEPTED_TYPES) && getInterface(element) != null;
  }

  @Override
  public @NotNull
  @IntentionFamilyName String getFamilyName() {
    return getTitle();
  }

  @Override
  public @NotNull String getText() {
    return getTitle();
  }

  @Override
  public boolean startInWriteAction() {
    // False because invoke opens a modal dialog, which cannot be shown inside a write action.
    return false;
  }

  protected @Nullable PhpNewClassDataProvider getDialogDataProvider(@NotNull Project project, @NotNull PsiFile file, @NotNull PhpClass interfaceToImplement) {
    PhpNewClassDialog dialog = getDialog(project, file, interfaceToImplement);
    // Returns null when the dialog is cancelled, and invoke then creates nothing.
    return dialog.showAndGet() ? dialog : null;
  }

  protected static @NotNull PhpNewClassDialog getDialog(@NotNull Project project, @NotNull PsiFile file, @NotNull PhpClass interfaceToImplement) {
    return new PhpNewClassDialog(project, file.getContainingDirectory()) {
      @Override
      protected void init() {
        super.init();
        myTemplateComboBox.setEnabled(false);
        ActionUtil.clearActions(myNameTextField);
        // E.g. an interface named Logger gives "LoggerImpl", passed as both the first and third
        // setData arguments; the interface FQN is passed last.
        final String implementorName = interfaceToImplement.getName() + "Impl";
        setData(implementorName, ClassCreationType.CLASS, implementorName,
                PhpLangUtil.toName(interfaceToImplement.getNamespaceName()), interfaceToImplement.getFQN());
        // Uses the default PSR-based provider to suggest the target directory.
        myDirectoryCombobox.setDirectoryProvider(PhpDirectoryByPsrProvider.getDefaultProvider());
      }

      @Override
      public @NotNull Collection<String> getInterfaceFqnsToImplement() {
        // Drops the target interface's FQN, because INTERFACE_IMPLEMENTOR adds its implements
        // clause separately in implementInterface.
        return ContainerUtil.filter(super.getInterfaceFqnsToImplement(), interfaceFqn-> !interfaceToImplement.getFQN().equals(interfaceFqn));
      }

      @Override
      public @NotNull Properties getProperties(@NotNull PsiDirectory directory) {
        return PhpCreateClassQuickFix.getDefaultDialogProperties(project, this);
      }
    };
  }

  private static void implementInterface(@NotNull Project project, @NotNull PhpClass phpClass, @NotNull PhpClass interfaceToImplement) {
    // When a scope for use statements exists, the FQN is turned into a name qualified relative to
    // that scope; otherwise the full FQN is written.
    final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(phpClass);
    String interfaceQualifiedName = scope != null ? PhpCodeInsightUtil.createQualifiedName(scope, interfaceToImplement.getFQN()) : interfaceToImplement.getFQN();
    PhpExtractInterfaceProcessor.addImplementClause(project, phpClass, interfaceQualifiedName);
    PhpAddMethodStubsQuickFix.addMethodStubs(project, phpClass, getMethodsToImplement(phpClass, interfaceToImplement));
  }

  private static Collection<Method> getMethodsToImplement(@NotNull PhpClass phpClass, @NotNull PhpClass interfaceToImplement) {
    // Keeps the interface methods that the class lacks by name or has only as abstract; e.g. for
    // interface methods run() and stop() where the class already has a concrete run(), only stop()
    // is stubbed.
    return ContainerUtil.filter(interfaceToImplement.getMethods(), (method) -> {
      Method existedMethod = phpClass.findMethodByName(method.getName());
      return existedMethod == null || existedMethod.isAbstract();
    });
  }

  protected static @Nullable PhpClass getInterface(PsiElement element) {
    // Both isAvailable and invoke rely on this lookup, so the intention is offered and executed
    // for the same interface.
    return PhpPsiUtil.getParentByCondition(element, PhpClass.INSTANCEOF, Conditions.not(e -> e instanceof PhpClass && ((PhpClass)e).isInterface()));
  }

  @IntentionFamilyName
  public static String getTitle() {
    return PhpBundle.message("intention.implement.interface");
  }

  private static class Holder {
    /**
     * Caret tokens on which the intention is offered: the interface keyword, an identifier, or a
     * modifier list.
     */
    private static final TokenSet ACCEPTED_TYPES = TokenSet.create(PhpTokenTypes.kwINTERFACE, PhpTokenTypes.IDENTIFIER, PhpElementTypes.MODIFIER_LIST);
  }

  /**
   * Carries the new file, the dialog's data and the interface to INTERFACE_IMPLEMENTOR.
   */
  public record InterfaceImplementationParameters(PsiFile file, PhpNewClassDataProvider dataProvider,
                                                  PhpClass interfaceToImplement) {
  }
}
