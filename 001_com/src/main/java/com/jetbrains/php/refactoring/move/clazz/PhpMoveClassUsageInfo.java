/*
 * Rewrites each usage of a class moved to another namespace so that the usage still names it.
 * Callers run firstStepProcess on a usage to edit its PSI element, and secondStepProcess to get
 * the file that holds it. Callback strings are rebuilt as text. References that carry a namespace
 * part have that part replaced, or their use statement edited. Bare references get a use
 * statement, or a namespace prefix when no import can be added. The static helpers add imports and
 * reformat a file after the edits.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMoveClassUsageInfo extends UsageInfo {
  /**
   * The moved class's FQN as given at construction; the rewrite steps below take the target
   * namespace and class from their own parameters instead.
   */
  private final String myClassFQN;

  protected PhpMoveClassUsageInfo(@NotNull PsiElement element, @NotNull @NlsSafe String classFQN) {
    super(element);
    myClassFQN = classFQN;
  }

  protected PhpMoveClassUsageInfo(@NotNull PsiReference reference, @NotNull @NlsSafe String classFQN) {
    super(reference);
    myClassFQN = classFQN;
  }

  /**
   * By default nothing is changed here; it returns the usage's containing file, or null when the
   * usage no longer yields an element.
   */
  @Nullable
  public PsiFile secondStepProcess(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz)
    throws IncorrectOperationException {
    PsiElement element = getElement();
    return element == null ? null : element.getContainingFile();
  }

  /**
   * Does nothing by default; each nested usage kind overrides it to rewrite its element.
   */
  public void firstStepProcess(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
  }

  public String getMovedClassFQN() {
    return myClassFQN;
  }

  /**
   * Committing first brings the PSI up to date with pending document edits before formatting. The
   * second commit syncs the reformatting result again, so that line indents are adjusted over the
   * whole file's current range.
   */
  protected static void commitAndReformat(@NotNull Project project, @NotNull PsiFile file, @NotNull Document document) {
    PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
    psiDocumentManager.commitDocument(document);
    reformatFile(project, file);
    psiDocumentManager.commitDocument(document);
    final TextRange range = file.getTextRange();
    final CodeStyleManager cm = CodeStyleManager.getInstance(project);
    cm.adjustLineIndent(file, range);
  }

  /**
   * Formatting queued by earlier PSI edits runs first, so the full reformat works on a file with
   * no pending postponed changes.
   */
  protected static void reformatFile(@NotNull Project project, @NotNull PsiFile file) {
    final PostprocessReformattingAspect ref = PostprocessReformattingAspect.getInstance(project);
    ref.doPostponedFormatting(file.getViewProvider());
    final CodeStyleManager cm = CodeStyleManager.getInstance(project);
    cm.reformat(file);
  }

  /**
   * @return true when imported
   */
  public static boolean importIfNeeded(@Nullable PhpPsiElement scopeHolder, @NotNull PsiElement element, @NotNull String fqn) {
    // Without a scope that accepts a use statement there is nowhere to insert one.
    if (scopeHolder == null) {
      return false; // cannot import
    }
    // primitive type names need no import
    if (ClassReferenceImpl.isPrimitiveTypeDeclaration(element, fqn)) {
      return true;
    }
    // A class in the same namespace, or one already named by a use declaration, counts as
    // imported, so no duplicate statement is added.
    if (InternalNamespaceUsage.alreadyImported(scopeHolder, fqn)) {
      return true;
    }
    // A class use statement is inserted only when canImport allows it for this scope and FQN.
    if (PhpCodeInsightUtil.canImport(scopeHolder, fqn, PhpGroupUseElement.PhpUseKeyword.CLASS)) {
      PhpAliasImporter.insertUseStatement(fqn, scopeHolder);
      return true;
    }
    // A false result makes the callers qualify the reference with the namespace instead.
    return false;
  }

  /**
   * Rewrites a string literal that names the class, e.g. 'Old\Foo' with namespace New\Ns becomes
   * 'New\Ns\Foo', keeping its quoting, leading backslash and escaping style.
   */
  public static class CallbackClassUsage extends PhpMoveClassUsageInfo {
    public CallbackClassUsage(@NotNull PsiElement element, @NotNull @NlsSafe String classFQN) {
      super(element, classFQN);
    }

    @Override
    public void firstStepProcess(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
      PsiElement element = getElement();
      // Only string literal elements may be wrapped by this usage kind.
      assert element instanceof StringLiteralExpression;
      String oldText = element.getText();
      boolean isQuoted = StringUtil.isQuotedString(oldText);
      int index = oldText.indexOf("\\"); //NON-NLS
      // The separator counts as escaped when the first backslash after position 0 is followed by
      // another, as in "Old\\Foo". Then every separator written is doubled.
      boolean isSeparatorEscaped = 0 < index && index < oldText.length() - 1 && oldText.charAt(index + 1) == '\\';
      String separator = isSeparatorEscaped ? StringUtil.escapeBackSlashes("\\") : "\\"; //NON-NLS

      StringBuilder builder = new StringBuilder();
      // The leading-backslash check skips the opening quote when there is one, so '\Old\Foo' gives
      // a result that also starts with a separator.
      int startIndex = isQuoted ? 1 : 0;
      if (oldText.length() > startIndex + 1 && "\\".equals(String.valueOf(oldText.charAt(startIndex)))) { //NON-NLS
        builder.append(separator);
      }

      // A trailing backslash is trimmed so that exactly one separator ends up between the
      // namespace and the class name.
      String preparedNamespaceName = StringUtil.trimEnd(namespaceName, "\\");
      if (isSeparatorEscaped) {
        // In escaped style the namespace's own separators are doubled too, e.g. New\Ns becomes
        // New\\Ns, giving "New\\Ns\\Foo".
        preparedNamespaceName = StringUtil.escapeBackSlashes(preparedNamespaceName);
      }
      builder.append(preparedNamespaceName);
      // For the global namespace no separator is added, so only the class name, plus any leading
      // separator, remains.
      if (!PhpLangUtil.isGlobalNamespaceName(preparedNamespaceName)) {
        builder.append(separator);
      }
      builder.append(clazz.getNameCS());
      if (isQuoted) {
        // The text is quoted again with the original opening quote character.
        StringUtil.quote(builder, oldText.charAt(0));
      }
      StringLiteralExpression callback = PhpPsiElementFactory.createPhpPsiFromText(project, StringLiteralExpression.class,
                                                                                   builder.toString());
      element.replace(callback);
    }
  }

  /** Used only for class usages defined with explicit local namespace; local names should be replaced */
  public static class InternalNamespaceUsage extends ExternalNamespaceUsage {

    public InternalNamespaceUsage(@NotNull PsiReference reference, @NotNull @NlsSafe String classFQN) {
      super(reference, classFQN);
    }

    /**
     * A reference that already has a namespace part is handled like an external one. A bare name
     * is imported where possible, and otherwise gets the new namespace prefixed in front of its
     * identifier.
     */
    @Override
    public void firstStepProcess(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
      PsiElement element = getElement();
      if (element == null) {
        return;
      }
      PsiElement nsReference = PhpPsiUtil.getChildOfType(element, PhpElementTypes.NS_REFERENCE);
      if (nsReference != null) {
        super.firstStepProcess(project, namespaceName, clazz);
      }
      else {
        boolean importSucceeded = addImportIfPossible(element, namespaceName, clazz.getName());
        // could not import: qualify the name with the new namespace instead
        if (!importSucceeded) {
          PsiElement identifier = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.IDENTIFIER);
          // If the element has no identifier token, a failed import leaves it unchanged.
          if (identifier != null) {
            PhpNamespaceReference namespaceReference = constructNamespaceReference(project, element, namespaceName);
            element.addBefore(namespaceReference, identifier);
          }
        }
      }
    }

    /**
     * Builds the FQN from namespace and class name, e.g. New\Ns and Foo give the FQN of
     * New\Ns\Foo. Returns false when the element has no scope for a use operator, or when
     * importIfNeeded refuses.
     */
    public static boolean addImportIfPossible(@NotNull PsiElement element, @NotNull String namespace, String className) {
      PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(element);
      if (scopeHolder != null) {
        String fqn = PhpLangUtil.toFQN(namespace + "\\" + className);
        if (importIfNeeded(scopeHolder, element, fqn)) {
          return true;
        }
      }
      return false;
    }

    /**
     * True when the scope is in the FQN's namespace, or when a collected use declaration targets a
     * class whose name equals the FQN under equalsClassNames.
     */
    public static boolean alreadyImported(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn) {
      if (PhpCodeInsightUtil.isSameNamespace(scopeHolder, fqn)) {
        return true;
      }
      List<PhpUseList> lists = PhpCodeInsightUtil.collectImports(scopeHolder);
      for (PhpUseList list : lists) {
        PhpUse[] declarations = list.getDeclarations();
        if (ArrayUtil.isEmpty(declarations)) {
          return false;
        }
        for (PhpUse declaration : declarations) {
          PhpReference targetReference = declaration.getTargetReference();
          // Declarations without a target reference cannot match and are skipped.
          if (targetReference != null) {
            if (PhpLangUtil.equalsClassNames(targetReference.getFQN(), fqn)) {
              return true;
            }
          }
        }
      }
      return false;
    }
  }

  /** Used only for class usages defined with explicit external namespace;
   * then we have to replace namespace usage everywhere defined */
  public static class ExternalNamespaceUsage extends PhpMoveClassUsageInfo {

    public ExternalNamespaceUsage(@NotNull PsiReference reference, @NotNull @NlsSafe String classFQN) {
      super(reference, classFQN);
    }

    /**
     * Outside a use statement, or in a trait import, only the element's namespace part is swapped.
     * Inside a class use statement, the statement is edited through
     * replaceNamespaceReferenceForUse.
     */
    @Override
    public void firstStepProcess(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
      PsiElement element = getElement();
      if (element != null) {
        PhpUseList phpUseList = PhpUseImpl.getUseList(element);
        if (phpUseList == null || phpUseList.isTraitImport()) {
          PsiElement nsReference = PhpPsiUtil.getChildOfType(element, PhpElementTypes.NS_REFERENCE);
          // A reference with no namespace part has nothing to replace here and is left as is.
          if (nsReference == null) {
            return;
          }
          PhpNamespaceReference namespaceReference = constructNamespaceReference(project, element, namespaceName);
          nsReference.replace(namespaceReference);
        }
        else {
          PhpUse[] declarations = phpUseList.getDeclarations();
          // True only when the statement declares one name, e.g. use A\B; but not use A\B, A\C;
          boolean onlyImport = declarations.length == 1;
          PhpCodeEditUtil.replaceNamespaceReferenceForUse(namespaceName, element, onlyImport);
        }
      }
    }

    /**
     * When the context is a class reference inside a scope that accepts use statements,
     * createQualifiedName may give a shorter name relative to that scope. Otherwise the fully
     * qualified namespace name is used.
     */
    protected static PhpNamespaceReference constructNamespaceReference(@NotNull Project project, @Nullable PsiElement context,
                                                                       @NotNull String namespaceName) {
      PhpPsiElement scopeForUseOperator = context == null ? null : PhpCodeInsightUtil.findScopeForUseOperator(context);
      String fqn = PhpLangUtil.toFQN(namespaceName);
      String className;
      if (scopeForUseOperator != null && context instanceof ClassReference) {
        className = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, fqn, (ClassReference)context, true, true);
      }
      else {
        className = fqn;
      }
      @SuppressWarnings("JBPlatformAccessingUndumbAwareIndexes") PhpNamespaceReference namespaceReference;
      // The namespace reference is parsed from a new expression built around the name, e.g. New\Ns
      // yields the text new \New\Ns\A();, and only its namespace part is returned.
      namespaceReference = PhpPsiElementFactory.createPhpPsiFromText(project, PhpNamespaceReference.class,
                                                                     "new " + className + "\\A();"); //NON-NLS
      return namespaceReference;
    }
  }

  /**
   * Handles class references in doc comments with the same import-or-qualify logic as bare code
   * references.
   */
  public static class PhpDocClassReferenceUsage extends InternalNamespaceUsage {
    /**
     * When true, firstStepProcess leaves the reference untouched.
     */
    private final boolean myIsMoved;

    public PhpDocClassReferenceUsage(@NotNull PsiReference reference, boolean isMoved, @NotNull @NlsSafe String classFQN) {
      super(reference, classFQN);
      myIsMoved = isMoved;
    }

    @Override
    public void firstStepProcess(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
      if (myIsMoved) { // moved class - classreference already processed
        return;
      }
      PsiElement element = getElement();
      if (element != null) {
        PsiElement childOfType = PhpPsiUtil.getChildOfType(element, PhpElementTypes.NS_REFERENCE);
        if (childOfType != null) {
          super.firstStepProcess(project, namespaceName, clazz);
        }
        else {
          boolean importSucceeded = addImportIfPossible(element, namespaceName, clazz.getName());
          // could not import: qualify the name with the new namespace instead
          if (!importSucceeded) {
            PhpNamespaceReference namespaceReference = constructNamespaceReference(project, element, namespaceName);
            // Unlike a code reference, the prefix is inserted into the parent just before the
            // whole element, not inside it before an identifier.
            element.getParent().addBefore(namespaceReference, element);
          }
        }
      }
    }
  }
}
