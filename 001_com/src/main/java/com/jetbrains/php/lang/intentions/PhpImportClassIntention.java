/*
 * An intention that adds a use statement, usually with an alias, for a fully qualified class
 * reference and then rewrites matching references in the same use scope. isAvailable accepts only
 * qualified class or PhpDoc type references whose short name already clashes with an alias in
 * scope. invoke asks for an alias in a modal dialog, or picks a fixed one in unit test mode, and
 * passes it to apply. apply first collects matching references with a visitor, then inserts the
 * use statement and replaces them inside one IntentionPreviewUtils.write block. Alias sets are
 * compared in lower case throughout.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.PhpUnnecessaryFullyQualifiedNameInspection;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportClassIntention extends PsiElementBaseIntentionAction {
  /**
   * Lower-cases names so alias sets compare case-insensitively, since PHP class names are
   * case-insensitive.
   */
  private static final Function<String, String> NAME_UNIFIER = name -> StringUtil.toLowerCase(name);

  /**
   * Importable only when the reference's position supports imports and it has a qualifier; an
   * unqualified name has nothing to shorten.
   */
  public static boolean canBeImported(@NotNull PhpReferenceBase classReference) {
    return com.jetbrains.php.codeInsight.PhpCodeInsightUtil.isImportSupported(classReference) &&
           com.jetbrains.php.codeInsight.PhpCodeInsightUtil.hasQualifier(classReference);
  }

  /**
   * Overload used by addReference for any PhpReference; it casts to PhpReferenceBase, so each
   * argument must also be one.
   */
  public static boolean canBeImported(@NotNull PhpReference classReference) {
    return canBeImported((PhpReferenceBase)classReference);
  }

  @Override
  public @NotNull String getFamilyName() {
    return getNameText();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    // The instanceof checks also reject a null result, so no separate null test is needed.
    final PhpReference classReference = PhpPsiUtil.getClassReferenceAt(element);
    if (!(classReference instanceof ClassReference) && !(classReference instanceof PhpDocType)) {
      return false;
    }

    // A reference inside a @coversDefaultClass PhpDoc tag is never offered the import.
    final PhpDocTag docTag = PhpPsiUtil.getParentOfClass(classReference, PhpDocTag.class);
    if (docTag != null && StringUtil.equals(docTag.getName(), "@coversDefaultClass")) {
      return false;
    }

    if (canBeImported(classReference)) {
      // A null scope means there is no place to put a use statement, so the intention is hidden.
      final PhpPsiElement scopeForUseOperator = com.jetbrains.php.codeInsight.PhpCodeInsightUtil.findScopeForUseOperator(classReference);
      if (scopeForUseOperator == null) return false;
      final String fqn = com.jetbrains.php.codeInsight.PhpCodeInsightUtil.getImmediateFQN(classReference);
      // Only names that PhpLangUtil.isFqn accepts go on; names that PhpLangUtil treats as special
      // are rejected next.
      if (fqn != null && PhpLangUtil.isFqn(fqn)) {
        if (PhpLangUtil.isClassNameSpecial(PhpLangUtil.toName(fqn))) {
          return false;
        }

        // offered only when the short name is already taken by an alias in this scope
        if (!collectUsedAliases(scopeForUseOperator, PhpGroupUseElement.PhpUseKeyword.CLASS)
          .contains(StringUtil.toLowerCase(PhpLangUtil.toShortName(fqn)))) {
          return false;
        }

        // Sets the menu text on each successful check, since getText is later passed to apply.
        setText(getNameText());
        return true;
      }

      return false;
    }

    return false;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // invoke looks the reference up again from the element instead of reusing anything from
    // isAvailable.
    final PhpReference classReference = PhpPsiUtil.getClassReferenceAt(element);
    if (classReference == null) return;

    final String fqn = com.jetbrains.php.codeInsight.PhpCodeInsightUtil.getImmediateFQN(classReference);
    if (fqn == null) return;

    final PhpPsiElement scopeForUseOperator = com.jetbrains.php.codeInsight.PhpCodeInsightUtil.findScopeForUseOperator(classReference);
    if (scopeForUseOperator == null) return;
    // Collected before the dialog opens so the dialog can reject an alias that already exists.
    final Set<String> usedAliases = collectUsedAliases(scopeForUseOperator, PhpGroupUseElement.PhpUseKeyword.CLASS);

    final String name = PhpLangUtil.toShortName(fqn);
    // Tests skip the dialog and use the short name plus "Alias", e.g. \A\B\Foo gives FooAlias.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      apply(project, scopeForUseOperator, fqn, name + "Alias", getText(), PhpGroupUseElement.PhpUseKeyword.CLASS);
    } else {
      final PhpImportClassDialog dialog = new PhpImportClassDialog(project, fqn, usedAliases);
      if (dialog.showAndGet()) {
        final String alias = dialog.getAlias();
        // When the entered alias equals the short name per equalsClassNames, null is passed, so
        // apply imports without an alias and replaceClassReference only strips the qualifier.
        apply(project, scopeForUseOperator, fqn, PhpLangUtil.equalsClassNames(alias, name) ? null : alias, getText(),
              PhpGroupUseElement.PhpUseKeyword.CLASS);
      }
    }
  }

  public static Set<String> collectUsedAliases(@NotNull PhpPsiElement scopeHolder, PhpGroupUseElement.PhpUseKeyword... keywords) {
    // Only the alias keys of the scope's map are kept; the returned set is a new lower-cased set.
    final Set<String> aliases = com.jetbrains.php.codeInsight.PhpCodeInsightUtil.getAliasesInScope(scopeHolder, keywords).keySet();
    return ContainerUtil.map2Set(ArrayUtilRt.toStringArray(aliases), NAME_UNIFIER);
  }

  public static void apply(@NotNull final Project project, @NotNull final PhpPsiElement scopeForUseOperator,
                           @NotNull final String originalFqn, @Nullable final String alias, final String text,
                           @NotNull final PhpGroupUseElement.PhpUseKeyword useKeyword) {
    // Collects matches before any edit, so the tree is not changed while it is being visited.
    final Set<PhpReference> references = new HashSet<>();
    final Set<PhpDocType> phpDocTypes = new HashSet<>();
    scopeForUseOperator.acceptChildren(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        // Does not descend into an element that is itself a use-operator scope, because references
        // there fall under that scope's own use statements.
        if (!com.jetbrains.php.codeInsight.PhpCodeInsightUtil.isScopeForUseOperator(element)) {
          super.visitPhpElement(element);
        }
      }

      @Override
      public void visitPhpDocType(PhpDocType phpDocType) {
        // Visits children first, then decides on this doc type.
        super.visitPhpDocType(phpDocType);
        if (useKeyword != PhpGroupUseElement.PhpUseKeyword.CLASS) return;

        // A doc type qualifies only if it names the same class and phpdocUseFqcn is false for it.
        if (PhpLangUtil.equalsClassNames(originalFqn, com.jetbrains.php.codeInsight.PhpCodeInsightUtil.getImmediateFQN(phpDocType)) &&
            !PhpUnnecessaryFullyQualifiedNameInspection.phpdocUseFqcn(phpDocType)) {
          phpDocTypes.add(phpDocType);
        }
      }

      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        // Each visitor method records only references of the kind matching useKeyword.
        if (useKeyword != PhpGroupUseElement.PhpUseKeyword.CLASS) return;
        addReference(classReference, originalFqn, references);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        if (useKeyword != PhpGroupUseElement.PhpUseKeyword.CONSTANT) return;
        addReference(reference, originalFqn, references);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // Calls super first so that calls nested in the arguments are also visited.
        super.visitPhpFunctionCall(reference);
        if (useKeyword != PhpGroupUseElement.PhpUseKeyword.FUNCTION) return;
        addReference(reference, originalFqn, references);
      }
    });

    final PsiFile file = scopeForUseOperator.getContainingFile();
    // prepareElementForWrite returning false leaves the file untouched; in preview mode the edits
    // below act on a copy.
    if (file != null && IntentionPreviewUtils.prepareElementForWrite(file)) {
      // Checks the name the import will introduce, e.g. alias null with \A\Foo checks "foo"; if it
      // is already in use, apply returns without inserting or replacing anything.
      final String name = alias != null ? alias : PhpLangUtil.toShortName(originalFqn);
      if (collectUsedAliases(scopeForUseOperator, useKeyword).contains(StringUtil.toLowerCase(name))) {
        return;
      }
      
      IntentionPreviewUtils.write(() -> {
        // StringUtil.nullize turns an empty keyword value into null before it reaches the
        // importer.
        PhpAliasImporter.insertUseStatementWithKeyword(StringUtil.nullize(useKeyword.getValue()), originalFqn, alias, scopeForUseOperator);
        
        // Code references are always rewritten, while doc types below depend on the
        // PHPDOC_USE_FQCN code style setting.
        for (PhpReference reference : references) {
          replaceClassReference(reference, alias);
        }
        
        final PhpCodeStyleSettings settings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);
        if (!settings.PHPDOC_USE_FQCN) {
          for (PhpDocType phpDocType : phpDocTypes) {
            replaceClassReference(phpDocType, alias);
          }
        }
      })
      ;
    }
  }

  /**
   * Adds the reference only if it is importable and resolves to the same FQN under
   * equalsClassNames.
   */
  private static void addReference (PhpReference reference, @NotNull String originalFqn, Set<PhpReference> references) {
    if (canBeImported(reference) && PhpLangUtil.equalsClassNames(originalFqn, com.jetbrains.php.codeInsight.PhpCodeInsightUtil.getImmediateFQN(reference))) {
      references.add(reference);
    }
  }

  /**
   * A null name strips the namespace qualifier; otherwise the reference is rebuilt from the new
   * name.
   */
  public static void replaceClassReference(@NotNull PhpPsiElement classReference, @Nullable String newFqn) {
    if (newFqn == null) {
      replaceNamespaceReference(classReference, null);
    }
    else {
      final Project project = classReference.getProject();
      if (classReference instanceof PhpDocType || classReference instanceof PhpDocRef) {
        final ASTNode nameNode = ((PhpReferenceBase)classReference).getNameNode();
        if (nameNode != null) {
          // Keeps the text after the name node, e.g. for "\A\Foo[]" with the name ending at offset
          // 6, "[]" is kept and "FooAlias" gives "FooAlias[]".
          final String restOfDocType = classReference.getText().substring(nameNode.getPsi().getTextRangeInParent().getEndOffset());
          classReference.replace(PhpPsiElementFactory.createPhpDocType(project, newFqn + restOfDocType));
        }
        else {
          // Without a name node, the array depth is read from the old text and reapplied with
          // PhpType.pluralise.
          final PhpDocType newRef = PhpPsiElementFactory.createPhpDocType(
            project, PhpType.pluralise(newFqn, PhpType.getPluralDimension(classReference.getText()))
          );
          classReference.replace(newRef);
        }
        return;
      }
      // Code references are replaced by a ClassReference built from the new name text.
      final ClassReference newRef = PhpPsiElementFactory.createClassReference(project, newFqn);
      classReference.replace(newRef);
    }
  }

  private static void replaceNamespaceReference(@NotNull PhpPsiElement classReference,
                                                @Nullable String newNamespaceQualifiedName) {
    // The namespace qualifier is found as the first PhpNamespaceReference descendant and handed to
    // PhpCodeEditUtil with the new qualifier.
    final PhpNamespaceReference namespaceReference = PsiTreeUtil.findChildOfType(classReference, PhpNamespaceReference.class);
    PhpCodeEditUtil.replaceNamespaceReference(classReference, newNamespaceQualifiedName, namespaceReference);
  }

  /**
   * false because invoke may open a modal dialog; edits are wrapped in IntentionPreviewUtils.write
   * inside apply.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @NlsContexts.Command
  @IntentionName
  @IntentionFamilyName
  public static String getNameText() {
    return PhpBundle.message("intention.import.class");
  }

  /**
   * Modal dialog asking for the alias; OK is enabled only when doValidate returns null.
   */
  private static class PhpImportClassDialog extends DialogWrapper {
    private final JTextField myAliasTextField;
    private final String myFqn;
    /**
     * Lower-cased aliases from collectUsedAliases, checked in doValidate.
     */
    private Set<String> myUsedAliases;

    protected PhpImportClassDialog(@Nullable Project project, @NotNull String fqn, @NotNull Set<String> aliases) {
      super(project);
      myFqn = fqn;
      myUsedAliases = aliases;
      // The field starts with the short name and is 400 pixels wide at its default height.
      myAliasTextField = new JTextField(PhpLangUtil.toShortName(myFqn));
      myAliasTextField.setPreferredSize(new Dimension(400, myAliasTextField.getPreferredSize().height));
      myUsedAliases = aliases;
      setTitle(PhpBundle.message("intention.import.class"));
      // Called last because DialogWrapper.init builds the panels, which need myAliasTextField.
      init();
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
      // All content lives in the north panel, so there is no center panel.
      return null;
    }

    @Override
    protected JComponent createNorthPanel() {
      // One column: the label spans the full row, then the text field sits below it with a larger
      // bottom inset.
      JPanel panel = new JPanel(new GridBagLayout());
      GridBagConstraints gbConstraints = new GridBagConstraints();

      gbConstraints.insets = JBUI.insetsBottom(4);
      gbConstraints.weighty = 0.0;
      gbConstraints.weightx = 1;
      gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gbConstraints.fill = GridBagConstraints.BOTH;
      JLabel aliasLabel = new JLabel(PhpBundle.message("intention.import.class.alias.name"));
      panel.add(aliasLabel, gbConstraints);

      gbConstraints.insets = JBUI.insetsBottom(8);
      gbConstraints.gridwidth = 2;
      gbConstraints.fill = GridBagConstraints.BOTH;
      gbConstraints.weightx = 1;
      gbConstraints.gridx = 0;
      gbConstraints.weighty = 1;
      panel.add(myAliasTextField, gbConstraints);

      return panel;
    }

    private String getAlias() {
      // Trimmed so spaces around the alias affect neither validation nor the inserted name.
      return myAliasTextField.getText().trim();
    }

    @Override
    protected boolean postponeValidation() {
      return false;
    }

    @Override
    protected @Nullable ValidationInfo doValidate() {
      // Name validity is checked first; a duplicate is detected case-insensitively, e.g. existing
      // "foo" rejects "Foo".
      String alias = getAlias();
      if (!PhpNameUtil.isValidClassName(alias)) {
        return new ValidationInfo(PhpBundle.message("validation.invalid.alias", alias), myAliasTextField);
      }
      else if (myUsedAliases.contains(StringUtil.toLowerCase(alias))) {
        return new ValidationInfo(PhpBundle.message("intention.import.class.alias.already.exists"), myAliasTextField);
      }
      return null;
    }

    @Override
    public @Nullable JComponent getPreferredFocusedComponent() {
      return myAliasTextField;
    }

    @Override
    protected @Nullable String getDimensionServiceKey() {
      return "#com.jetbrains.php.lang.intentions.PhpImportClassDialog#";
    }
  }
}
