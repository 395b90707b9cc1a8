/*
 * Creates a missing PHP class, interface or trait, named by an unresolved reference, in a new
 * file. applyFix climbs from the problem element to the class reference and picks the kind of type
 * from where the reference sits. getDataProvider then supplies the name, namespace, path and
 * template, from a modal dialog or from a mock provider in unit-test mode. createClass builds the
 * file from an internal template, adds a constructor when the reference sits in a new-expression,
 * and places it in the chosen directory. After that the reference is imported and the caret is
 * moved into the new class's doc comment; each write step runs in its own command and write
 * action.
 */
package com.jetbrains.php.lang.inspections.quickfix.createClass;

import com.intellij.codeInsight.CodeInsightUtilCore;
import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.actions.PhpNewClassDataProvider;
import com.jetbrains.php.actions.PhpNewClassDialog;
import com.jetbrains.php.actions.PhpNewClassMockDataProvider;
import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpImportClassQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpParameterInfo;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.intentions.generators.PhpConstructorGenerator;
import com.jetbrains.php.lang.intentions.generators.PhpInvalidTemplateException;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.refactoring.PhpFileCreator;
import com.jetbrains.php.roots.PhpDirectoryByPsrProvider;
import com.jetbrains.php.roots.PhpDirectoryProvider;
import com.jetbrains.php.roots.PhpPsrNamespaceRootDetector;
import com.jetbrains.php.templates.PhpFileTemplateUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCreateClassQuickFix extends PhpQuickFixBase {
  /**
   * Normalised path separator: createClass rewrites platform separators to this before splitting
   * the target path into directory segments.
   */
  private static final String SEPARATOR = "/";

  public static final LocalQuickFix INSTANCE = new PhpCreateClassQuickFix();
  /**
   * Same fix mixed with LowPriorityAction so it can be offered below other fixes; both instances
   * are stateless and shared.
   */
  public static final LocalQuickFix LOW_PRIORITY_INSTANCE = new PhpCreateClassLowPriority();

  @Override
  @NotNull
  public String getFamilyName() {
    return getNameText();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement psiElement = descriptor.getPsiElement();

    final PsiFile containingFile = psiElement.getContainingFile();

    // Climbs to the nearest ClassReference or PhpDocType ancestor, so a fix raised on an inner
    // token still finds the reference; the cast relies on both of these being PhpReference.
    PhpReference classReference = (PhpReference)
      PhpPsiUtil.getParentByCondition(psiElement, element -> element instanceof ClassReference || element instanceof PhpDocType);
    // When the problem element is itself a ClassReference it is used directly rather than whatever
    // the parent search produced.
    if (psiElement instanceof ClassReference) {
      classReference = (ClassReference)psiElement;
    }

    PsiFile file = null;

    if (classReference != null) {
      PhpExpression expression = null;
      // Interfaces and traits get no constructor, so for them expression stays null and
      // createClass skips constructor generation.
      if (!isReferenceToInterface(classReference) && !isClassReferenceToTrait(classReference)) {
        NewExpression newExpression = PhpPsiUtil.getParentOfClass(classReference, NewExpression.class);
        // An enclosing new-expression is preferred because only a NewExpression leads createClass
        // to generate a constructor from its arguments; any other expression found here reaches
        // createClass but adds nothing.
        expression = newExpression != null ? newExpression : PhpPsiUtil.getParentOfClass(classReference, false, PhpExpression.class);
      }

      // A null provider, meaning the dialog was cancelled or there is no directory in tests, makes
      // separateFile return null, and nothing is created.
      file = separateFile(project, classReference, expression, getDataProvider(project, classReference, containingFile));
    }

    // The newly created file has already been opened by openRelatedFile, so the selected editor is
    // normally the one showing it.
    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    if (editor != null) {
      PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
      // Pending PSI changes from creation and import must be flushed into the document before the
      // caret can be moved within it.
      documentManager.doPostponedOperationsAndUnblockDocument(editor.getDocument());

      // A null file leaves clazz null, so no caret move happens after a cancelled or failed
      // creation.
      PhpClass clazz = (PhpClass)PsiTreeUtil.findChildOfType(file, PhpClass.class, false);
      PhpDocComment docComment = clazz == null ? null : clazz.getDocComment();

      if (docComment != null) {
        // Moving the caret onto a template marker may edit the document, so it runs as a write
        // command under the same undo name as the creation.
        WriteCommandAction.runWriteCommandAction(project, PhpBundle.message("create.new.class.quickfix"), null,
                                                 () -> {
                                                   PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, docComment.getTextRange());
                                                 });
      }
    }
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    // The real fix opens a modal dialog, which cannot run in preview, so the preview only says
    // that the dialog will be shown.
    return new IntentionPreviewInfo.Html(
      PhpBundle.message("shows.0.dialog", PhpBundle.message("actions.new.php.class.dialog.title")));
  }

  @Override
  public boolean startInWriteAction() {
    // Must be false: the fix shows a modal dialog first, and each write step below opens its own
    // write action afterwards.
    return false;
  }

  /**
   * A reference counts as a trait only when it lies in a use list that is itself inside a class
   * body, which is a class-level use statement and not a file-level import.
   */
  public static boolean isClassReferenceToTrait(PhpReference classReference) {
    boolean isReferenceToTrait = PhpPsiUtil.getParentOfClass(classReference, PhpUseList.class) != null;
    isReferenceToTrait &= PhpPsiUtil.getParentOfClass(classReference, PhpClass.class) != null;

    return isReferenceToTrait;
  }

  @Nullable
  private static PsiFile separateFile(@NotNull final Project project, @NotNull final PhpReference classReference,
                                      @Nullable final PhpExpression expression,
                                      @Nullable final PhpNewClassDataProvider dialog) {
    // The provider carries the user's choices; a null provider means there is nothing to create.
    if (dialog != null) {
      Properties properties = getDefaultDialogProperties(project, dialog);
      final String filePath = dialog.getFilePath();
      final PsiDirectory baseDir = dialog.getBaseDirectory();

      final PsiFile file =
        createClassInSeparateFileAndDoFix(project, properties, filePath, baseDir,
                                          PhpBundle.message("create.new.class.quickfix"),
                                          dialog.getTemplateName(), expression);

      final PhpClass clazz = (PhpClass)PsiTreeUtil.findChildOfType(file, PhpClass.class);
      // Importing edits the file holding the reference, so it is only attempted when that file can
      // be written to.
      if (CommonRefactoringUtil.checkReadOnlyStatus(classReference)) {
        importExpression(classReference, clazz);
      }
      if (file instanceof PhpFile) {
        // NAMESPACE is absent from the properties when the namespace field was empty, so null may
        // be passed here.
        PhpPsrNamespaceRootDetector.detectNewRootDirectory(project, (PhpFile)file, properties.getProperty("NAMESPACE"));
      }
      return file;
    }

    return null;
  }

  /**
   * Chooses the template kind: CLASS by default, INTERFACE for extends or implements contexts, and
   * TRAIT last, so TRAIT wins if both tests match.
   */
  protected static PhpNewClassDataProvider getDataProvider(@NotNull final Project project,
                                                           @NotNull PhpReference classReference,
                                                           @NotNull final PsiFile containingFile) {
    final String namespaceName = classReference.getNamespaceName();
    final boolean isReferenceToInterface = isReferenceToInterface(classReference);
    final boolean isReferenceToTrait = isClassReferenceToTrait(classReference);
    ClassCreationType kindOfTemplate = ClassCreationType.CLASS;
    if (isReferenceToInterface) {
      kindOfTemplate = ClassCreationType.INTERFACE;
    }

    if (isReferenceToTrait) {
      kindOfTemplate = ClassCreationType.TRAIT;
    }

    return getDataProvider(project, classReference, kindOfTemplate, containingFile, namespaceName);
  }

  /**
   * Runs as its own undoable command and write action, and adds an import only when the import fix
   * finds candidates for the reference; otherwise the file is left unchanged.
   */
  private static void importExpression(@Nullable final PhpExpression expression, @Nullable final PhpClass clazz) {
    if (expression == null || clazz == null) {
      return;
    }

    final Project project = expression.getProject();

    CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(() -> {
      final PsiReference reference = expression.getReference();

      if (reference instanceof PhpReference && !PhpImportClassQuickFix.INSTANCE.getCandidates(project, (PhpReference)reference).isEmpty()) {
        PhpImportClassQuickFix.INSTANCE.applyFix(project, (PhpReference)expression, clazz);
      }
    }), PhpBundle.message("create.new.class.quickfix"), null);
  }

  @NotNull
  public static Properties getDefaultDialogProperties(@NotNull Project project, PhpNewClassDataProvider dialog) {
    FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
    Properties properties = templateManager.getDefaultProperties();

    String name = dialog.getClassName();
    properties.setProperty("NAME", name);
    String namespaceFieldText = dialog.getNamespaceName();

    // An empty namespace leaves NAMESPACE unset rather than empty, so templates and
    // detectNewRootDirectory see it as missing; for example, a class "Foo" in the global namespace
    // gets only NAME=Foo.
    if (!namespaceFieldText.isEmpty()) {
      properties.setProperty("NAMESPACE", namespaceFieldText);
    }

    return properties;
  }

  /**
   * Returns true in two cases. The first is a reference under both an ExtendsList and an interface
   * declaration, as in "interface A extends B", where B must be an interface. The second is any
   * reference under an ImplementsList.
   */
  private static boolean isReferenceToInterface(@NotNull PhpReference classReference) {
    boolean firstCase =
      PhpPsiUtil.getParentByCondition(classReference, element -> element instanceof PhpClass && ((PhpClass)element).isInterface()) !=
      null;
    firstCase &= PhpPsiUtil.getParentByCondition(classReference, element -> {
      return element instanceof ExtendsList;
    }) != null;

    boolean secondCase = PhpPsiUtil.getParentByCondition(classReference, element -> {
      return element instanceof ImplementsList;
    }) != null;
    return firstCase || secondCase;
  }

  @Nullable
  protected static PhpNewClassDataProvider getDataProvider(@NotNull final Project project,
                                                           @NotNull final PhpReference classReference,
                                                           @NotNull ClassCreationType kindOfTemplate, @NotNull PsiFile containingFile,
                                                           @NotNull String namespaceName) {
    // The dialog and mock provider get the namespace after PhpLangUtil.toName, not the raw
    // namespace name.
    final String namespacePrefill = PhpLangUtil.toName(namespaceName);

    final String className = classReference.getName();
    final PsiDirectory contextDir = containingFile.getParent();
    PhpDirectoryProvider provider = PhpDirectoryByPsrProvider.getDefaultProvider();

    // Outside tests the user confirms or edits the data in a dialog; in unit-test mode a mock
    // provider returns the prefilled values without any UI.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      // The class name is also passed as the file name, so a reference to Foo prefills the file
      // field with Foo.
      PhpNewClassDialog dialog = getDialog(project, className, kindOfTemplate, className, contextDir, provider, namespacePrefill);

      if (dialog.showAndGet()) {
        return dialog;
      }
    }
    else if (contextDir != null) {
      // The mock provider needs the referencing file's directory, so tests whose file has no
      // parent directory fall through to null.
      return PhpNewClassMockDataProvider.getMockProvider(project, kindOfTemplate, namespacePrefill, className, className, contextDir, provider);
    }

    return null;
  }

  @Nullable
  public static PsiFile createClassInSeparateFile(@NotNull Project project,
                                                  @NotNull Properties properties,
                                                  @NotNull String filePath,
                                                  @NotNull PsiDirectory baseDir,
                                                  @NlsContexts.Command @NotNull String actionName,
                                                  @NotNull String templateName) {
    // Convenience overload that performs no extra action on the created file.
    return createClassInSeparateFile(project, properties, filePath, baseDir, actionName, templateName, __ -> {
    });
  }

  @Nullable
  public static PsiFile createClassInSeparateFile(@NotNull Project project,
                                                  @NotNull Properties properties,
                                                  @NotNull String filePath,
                                                  @NotNull PsiDirectory baseDir,
                                                  @NlsContexts.Command @NotNull String actionName,
                                                  @NotNull String templateName,
                                                  @NotNull Consumer<? super PsiFile> postActionsOnCreatedFileMaker) {
    // The lambdas cannot assign locals, so Refs carry the created file and any error message out
    // of the command.
    Ref<PsiFile> fileRef = new Ref<>(null);
    Ref<@NlsSafe String> exceptionRef = new Ref<>(null);
    CommandProcessor.getInstance().executeCommand(project, () -> {
      Runnable run = () -> {
        try {
          PsiFile file = createClass(project, filePath, baseDir, templateName, null, properties);
          if (file != null) {
            fileRef.set(file);
            postActionsOnCreatedFileMaker.accept(file);
          }
        }
        catch (IOException | PhpInvalidTemplateException | IncorrectOperationException e) {
          exceptionRef.set(e.getMessage());
        }
      };
      ApplicationManager.getApplication().runWriteAction(run);
    }, actionName, null);

    // The error dialog is shown only after the command and write action have ended, not while
    // holding the write lock; the method then returns null even if a file had been stored.
    if (!exceptionRef.isNull()) {
      Messages.showErrorDialog(exceptionRef.get(), actionName);
      return null;
    }

    return fileRef.get();
  }

  @Nullable
  public static PsiFile createClassInSeparateFileAndDoFix(@NotNull final Project project,
                                                          Properties properties,
                                                          final String filePath,
                                                          final PsiDirectory baseDir, @NlsContexts.Command String actionName,
                                                          final String templateName, @Nullable final PhpExpression expression) {
    // Same flow as createClassInSeparateFile, but the expression is passed on for constructor
    // generation and the new file is opened in an editor.
    Ref<PsiFile> fileRef = new Ref<>(null);
    Ref<@NlsSafe String> exceptionRef = new Ref<>(null);
    CommandProcessor.getInstance().executeCommand(project, () -> {
      Runnable run = () -> {
        try {
          PsiFile file = createClass(project, filePath, baseDir, templateName, expression, properties);

          if (file != null) {
            fileRef.set(file);
            PhpCodeUtil.openRelatedFile(project, file);
          }
        }
        catch (IOException | PhpInvalidTemplateException | IncorrectOperationException e) {
          exceptionRef.set(e.getMessage());
        }
      };
      ApplicationManager.getApplication().runWriteAction(run);
    }, actionName, null);

    if (!exceptionRef.isNull()) {
      Messages.showErrorDialog(exceptionRef.get(), actionName);
      return null;
    }

    return fileRef.get();
  }

  @Nullable
  private static PsiFile createClass(@NotNull Project project, @NotNull String filePath, @NotNull PsiDirectory baseDir,
                                     @NotNull String templateName, @Nullable PhpExpression expression, @NotNull Properties properties) throws
                                                                                                                       IOException,
                                                                                                                       PhpInvalidTemplateException,
                                                                                                                       IncorrectOperationException {
    // Path is split into segments so that "Foo\Bar.php" on Windows becomes ["Foo", "Bar.php"]; the
    // last segment is the file name and the full list goes to PhpFileCreator.createDirectory to
    // resolve the target directory.
    List<String> path = StringUtil.split(filePath.replace(File.separator, SEPARATOR), SEPARATOR);
    String fileName = path.get(path.size() - 1);
    // The template is first built as a PSI file not yet placed in any directory, so it can be
    // edited before it is added to the tree.
    PsiFile fileTemplate =
      PhpFileTemplateUtil.createPhpFileFromInternalTemplate(project, baseDir, templateName, properties, fileName);

    // A missing template result is turned into IncorrectOperationException, which the callers turn
    // into an error dialog.
    if (fileTemplate == null) {
      throw new IncorrectOperationException(
        PhpBundle.message("error.template.unable.create.from.internal.template", templateName));
    }

    PhpClass phpClass = (PhpClass)PsiTreeUtil.findChildOfType(fileTemplate, PhpClass.class, false);

    if (expression instanceof NewExpression) {
      // A constructor can only go into a concrete class, so a template yielding no class, an
      // interface or a trait makes the whole creation fail instead of producing a class without
      // the constructor.
      if (phpClass == null || phpClass.isInterface() || phpClass.isTrait()) {
        throw new IncorrectOperationException(PhpBundle.message("quickfix.failed.to.create.class", properties.getProperty("NAME")));
      }

      Pair<PhpDocComment, Method> commentMethodPair = createConstructor(project, phpClass, (NewExpression)expression);
      PsiElement inserted =
        PhpCodeEditUtil.insertClassMemberWithPhpDoc(phpClass, commentMethodPair.second, commentMethodPair.first);
      // Reformats the inserted constructor and its doc comment before the file is copied into the
      // directory.
      CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(inserted);
    }

    PsiDirectory parentDirectory = PhpFileCreator.createDirectory(path, baseDir);
    // add places a copy in the directory and returns it; the returned element, not fileTemplate,
    // is the file that really lives in the project.
    PsiElement file = parentDirectory.add(fileTemplate);

    return file instanceof PsiFile ? (PsiFile)file : null;
  }

  @NotNull
  private static PhpNewClassDialog getDialog(@NotNull Project project, @Nullable final String className,
                                             @NotNull final ClassCreationType kindOfTemplate,
                                             @Nullable final String fileName, @Nullable PsiDirectory contextDir,
                                             @NotNull final PhpDirectoryProvider provider, final String namespaceName) {
    // Anonymous dialog subclass: template and class name are fixed by the reference, while the
    // namespace, directory and file name stay editable.
    return new PhpNewClassDialog(project, contextDir) {
      @Override
      @Nullable
      public JComponent getPreferredFocusedComponent() {
        // Focus starts on the file name, since the class name field is disabled.
        return myFileNameTextField;
      }

      @Override
      protected void init() {
        super.init();
        myTemplateComboBox.setEnabled(false);
        myNameTextField.setEnabled(false);
        // setData fills the fields after super.init, so the prefilled values replace whatever the
        // base dialog set up.
        setData(className, kindOfTemplate, fileName, namespaceName);
        myNamespaceCombobox.setEnabled(true);
        myDirectoryCombobox.setDirectoryProvider(provider);
      }

      @Override
      public boolean canInheritSuperClasses() {
        // Choosing superclasses is turned off for classes created from a reference.
        return false;
      }
    };
  }

  private static Pair<PhpDocComment, Method> createConstructor(Project project, @NotNull PhpClass myClass, @NotNull NewExpression newExpression)
    throws PhpInvalidTemplateException {
    // Fills the "PHP Constructor" code template with the class name and a parameter list derived
    // from the new-expression's arguments.
    String constructorTemplate =
      PhpCodeUtil.getCodeTemplate("PHP Constructor", getConstructorAttributes(newExpression, myClass.getName()), project);
    // collapse runs of blank lines into a single line break
    constructorTemplate = constructorTemplate.replaceAll("(\\s*\\n)+", "\n");
    // isInterface is always false here, because createClass rejects interfaces before calling this
    // method.
    return PhpConstructorGenerator.createConstructorFromTemplate(project, myClass.isInterface(), constructorTemplate);
  }

  private static Properties getConstructorAttributes(@NotNull NewExpression newExpression, String name) {
    Properties properties = new Properties();
    properties.setProperty("CLASS_NAME", name);

    // Parameter names and types are inferred from the arguments of the new-expression, so "new
    // Foo($a, 1)" yields a two-parameter constructor.
    Collection<PhpParameterInfo> infos = PhpAddMethodDeclarationQuickFix.getParametersInfos(newExpression);
    String makeParameterList = PhpAddMethodDeclarationQuickFix.makeParameterList(newExpression.getProject(), infos, null, false, false);
    String paramsDoc = PhpAddMethodDeclarationQuickFix.getParameterDoc(newExpression);
    // makeParameterList returns the list in parentheses, for example "($a, $b)"; dropping the
    // first and last characters leaves "$a, $b" for the template.
    properties.setProperty("PARAM_LIST", makeParameterList.substring(1, makeParameterList.length() - 1));

    // The constructor body and throws doc are left empty; only the parameter docs come from the
    // call site.
    properties.setProperty("BODY", "");
    properties.setProperty("PARAM_DOC", paramsDoc);
    properties.setProperty("THROWS_DOC", "");

    return properties;
  }

  @IntentionFamilyName
  public static String getNameText() {
    return PhpBundle.message("quickfix.create.class");
  }

  /**
   * Adds only the LowPriorityAction marker and has no behaviour of its own.
   */
  private static class PhpCreateClassLowPriority extends PhpCreateClassQuickFix implements LowPriorityAction {
  }
}
