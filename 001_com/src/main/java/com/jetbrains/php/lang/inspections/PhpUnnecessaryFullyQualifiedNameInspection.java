/*
 * Flags fully qualified PHP references (class references, function calls, constants and PHPDoc
 * types) whose leading qualifier can be dropped because a shorter name, worked out for the
 * enclosing use scope, reaches the same target. The visitor sends each reference kind to
 * createSimplifiedFQN with the matching use keyword, and that method returns a shorter name or
 * null after checking options, scope and alias conflicts. registerWarning then marks the namespace
 * part of the reference. The quick fix works out the short name again and rewrites every matching
 * reference in that same scope, not only the one reported. Two checkbox options limit the check to
 * namespace scope and can skip global names.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.intentions.PhpImportClassIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;
import static com.jetbrains.php.codeInsight.PhpCodeInsightUtil.findScopeForUseOperator;
import static com.jetbrains.php.codeInsight.PhpCodeInsightUtil.getImmediateFQN;
import static com.jetbrains.php.codeInsight.PhpCodeInsightUtil.hasQualifier;
import static com.jetbrains.php.completion.insert.PhpReferenceInsertHandler.SPECIAL_REFERENCES;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getChildByCondition;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getChildOfType;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getClassBaseReferenceAt;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getClassReferenceAt;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getParentOfClass;

public final class PhpUnnecessaryFullyQualifiedNameInspection extends PhpFqnInspectionBase implements CleanupLocalInspectionTool {
  /**
   * Both fixes are shared static instances that differ only in their display name;
   * FIX_ON_NAMESPACE is attached to the qualifier highlight and FIX_ON_CLASSNAME to the
   * informational highlight on the name.
   */
  private static final PhpRemoveRedundantQualifierQuickFix FIX_ON_NAMESPACE = new PhpRemoveRedundantQualifierQuickFix(getFixName());
  private static final PhpRemoveRedundantQualifierQuickFix FIX_ON_CLASSNAME =
    new PhpRemoveRedundantQualifierQuickFix(PhpBundle.message("quickfix.remove.unnecessary.qualifier.on.class.name"));

  /**
   * Returned from getShortNameKey for the base class.
   */
  private static final Key<PhpUnnecessaryFullyQualifiedNameInspection> SHORT_NAME_KEY = Key.create("PhpUnnecessaryFullyQualifiedNameInspection");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    // Each reference kind is paired with its use keyword, so only aliases of the same kind are
    // treated as possible conflicts.
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassReference(ClassReference reference) {
        check(getClassReferenceAt(reference), PhpGroupUseElement.PhpUseKeyword.CLASS);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        check(getClassReferenceAt(reference), PhpGroupUseElement.PhpUseKeyword.FUNCTION);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        check(getClassReferenceAt(reference), PhpGroupUseElement.PhpUseKeyword.CONSTANT);
      }

      @Override
      public void visitPhpDocType(PhpDocType type) {
        checkDocReference(type);
      }


      @Override
      public void visitPhpElement(PhpPsiElement element) {
        // PhpDocRef elements have no dedicated visit method, so they are picked out of the generic
        // element callback.
        if (element instanceof PhpDocRef) {
          checkDocReference((PhpDocRef)element);
        }
      }

      private void checkDocReference(PhpReferenceBase type) {
        // A reference without a qualifier has nothing to remove.
        if (!hasQualifier(type)) {
          return;
        }

        // References inside PHPUnit doc tags are left as written.
        if (type instanceof PhpDocRef || type instanceof PhpDocType) {
          PhpDocTag aTag = getParentOfClass(type, PhpDocTag.class);
          if (PhpUnitUtil.isPhpUnitTag(aTag)) {
            return;
          }
        }

        // When the project code style asks for fully qualified class names in PHPDoc, doc
        // references are never reported.
        if (!phpdocUseFqcn(type)) {
          // The warning is anchored on the base reference found at this position, and doc
          // references are always resolved against class aliases.
          PhpReferenceBase reference = getClassBaseReferenceAt(type);
          String simplifiedFqn = createSimplifiedFQN(reference, PhpGroupUseElement.PhpUseKeyword.CLASS);
          if (simplifiedFqn != null) registerWarning(reference, simplifiedFqn, isOnTheFly);
        }
      }

      // The reference may be null when getClassReferenceAt finds none; createSimplifiedFQN then
      // returns null and nothing is reported.
      public void check(@Nullable PhpReference reference, PhpGroupUseElement.PhpUseKeyword keyword) {
        String simplifiedFqn = createSimplifiedFQN(reference, keyword);
        if (simplifiedFqn != null) {
          registerWarning(reference, simplifiedFqn, isOnTheFly);
        }
      }

      private void registerWarning(@NotNull PhpReferenceBase reference, String simplifiedFqn, boolean isOnTheFly) {
        // Only references that actually have a namespace part get a warning, since that part is
        // what the problem is anchored to.
        PsiElement namespaceReference = getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
        if (namespaceReference != null) {
          String parentNamespace = PhpLangUtil.getParentNamespaceFQN(PhpLangUtil.toFQN(simplifiedFqn));
          // A null range highlights the whole namespace part, which is used when the simplified
          // name is a short name. Otherwise the range keeps only the prefix before the kept
          // namespace: a namespace part 9 long with a parent namespace string 5 long gives the
          // range [0, 5).
          TextRange unnecessaryQualifierRange = PhpFullyQualifiedNameUsageInspection.isShortName(simplifiedFqn)
                                                ? null
                                                : TextRange.create(0, namespaceReference.getTextLength() - parentNamespace.length() + 1);
          // An empty range means no characters would be removed, so no problem is raised.
          if (unnecessaryQualifierRange == null || !unnecessaryQualifierRange.isEmpty()) {
            ProblemHighlightType type = PhpFullyQualifiedNameUsageInspection.getHighlightType(reference);
            // Informational problems only show in the editor, so batch runs drop them.
            if (type == ProblemHighlightType.INFORMATION && !isOnTheFly) return;

            holder.registerProblem(namespaceReference,
                                   PhpBundle.message("inspection.unnecessary.qualifier.already.imported.message"),
                                   type,
                                   unnecessaryQualifierRange,
                                   getQuickFixes(reference, FIX_ON_NAMESPACE));

            // An extra informational marker covers the name node from its second character to its
            // end. It is added only on the fly and carries the class-name wording of the fix.
            ASTNode nameNode = reference.getNameNode();
            if (nameNode != null && isOnTheFly) {
              TextRange range = new TextRange(1, nameNode.getTextLength());
              holder.registerProblem(nameNode.getPsi(),
                                     PhpBundle.message("inspection.unnecessary.qualifier.already.imported.message"),
                                     ProblemHighlightType.INFORMATION,
                                     range,
                                     getQuickFixes(reference, FIX_ON_CLASSNAME));
            }
          }
        }
      }
    };
  }

  @Override
  protected @NotNull Key<? extends PhpFqnInspectionBase> getShortNameKey() {
    return SHORT_NAME_KEY;
  }

  /**
   * Reads the PHPDOC_USE_FQCN flag from the PHP custom code style settings of the reference's
   * project.
   */
  public static boolean phpdocUseFqcn(@NotNull PhpReferenceBase type) {
    return CodeStyle.getSettings(type.getProject()).getCustomSettings(PhpCodeStyleSettings.class).PHPDOC_USE_FQCN;
  }

  /**
   * Returns the shorter name to suggest, or null if the reference must stay as it is. The checks
   * run cheapest first, and the alias conflict checks come last.
   */
  private @Nullable String createSimplifiedFQN(@Nullable PhpReferenceBase reference, PhpGroupUseElement.PhpUseKeyword keyword) {
    if (reference == null || !PhpImportClassIntention.canBeImported(reference)) return null;

    String fqn = reference.getFQN();
    if (fqn == null) return null;
    // Names whose short part is empty are skipped.
    if (StringUtil.isEmpty(PhpLangUtil.toShortName(fqn))) return null;
    if (isGlobalNamespaceFqn(fqn) && IGNORE_GLOBAL_NAMESPACE) return null;
    // Names in @covers or @coversDefaultClass tags are left qualified.
    if (inCoversDefaultClassTag(reference)) return null;

    PhpPsiElement scope = findScopeForUseOperator(reference);
    // Only references whose use scope is a namespace qualify, or the file itself when
    // ENABLE_IN_FILE_SCOPE is set.
    if (!(scope instanceof PhpNamespace) && !(ENABLE_IN_FILE_SCOPE && scope instanceof PhpFile)) return null;

    String simplifiedFqn = createSimplifiedFqn(reference, scope);
    // If the shortest form is still fully qualified, dropping the qualifier gains nothing.
    if (simplifiedFqn == null || PhpLangUtil.isFqn(simplifiedFqn)) return null;

    // Aliases that already point at this exact FQN are removed so the target's own import is not
    // seen as a conflict.
    Map<String, String> usedAliases = collectAliasesExceptFqn(scope, fqn, keyword);
    if (hasPartialNameConflicts(simplifiedFqn, usedAliases, fqn)) return null;

    int firstSeparator = simplifiedFqn.indexOf('\\');
    String firstSegment = firstSeparator >= 0 ? simplifiedFqn.substring(0, firstSeparator) : simplifiedFqn;
    // The name is kept only when exactly one side holds: it is a short name, or its first segment
    // is a known alias. "Baz" with no alias "baz" passes. "Baz" with "baz" imported for another
    // FQN fails as a clash. "Bar\Baz" with no alias "bar" fails because it would not resolve.
    // "Bar\Baz" with "bar" imported passes, since hasPartialNameConflicts has already confirmed it
    // resolves to the original.
    if (PhpFullyQualifiedNameUsageInspection.isShortName(simplifiedFqn) != usedAliases.containsKey(StringUtil.toLowerCase(firstSegment))) {
      // skip empty class names and elements which <code>PhpReferenceInsertHandler#SPECIAL_REFERENCES</code> contains
      return keyword != PhpGroupUseElement.PhpUseKeyword.CLASS
             || !(StringUtil.isEmpty(simplifiedFqn) || SPECIAL_REFERENCES.contains(simplifiedFqn))
             ? simplifiedFqn
             : null;
    }

    return null;
  }

  /**
   * Checks whether the first segment of a multi-segment name is an alias that would send the name
   * somewhere else. For example, "Sub\Baz" with "sub" mapped to "\Other\Sub" gives
   * "\Other\Sub\Baz"; against an original "\Foo\Sub\Baz" that is a conflict. Names without a
   * separator are never treated as conflicts here.
   */
  private static boolean hasPartialNameConflicts(String simplifiedFqn, Map<String, String> usedAliases, String originalFQN) {
    int index = simplifiedFqn.indexOf('\\');
    if (index >= 0) {
      String partialNamespaceStart = usedAliases.get(StringUtil.toLowerCase(simplifiedFqn.substring(0, index)));
      if (partialNamespaceStart != null) {
        String importedFQN = partialNamespaceStart + simplifiedFqn.substring(index);
        return !PhpLangUtil.equalsClassNames(importedFQN, originalFQN);
      }
    }
    return false;
  }

  /**
   * The tag name is compared exactly, so only these two spellings are excluded.
   */
  public static boolean inCoversDefaultClassTag(@NotNull PhpReferenceBase reference) {
    PhpDocTag docTag = getParentOfClass(reference, PhpDocTag.class);
    return docTag != null && (StringUtil.equals(docTag.getName(), "@coversDefaultClass") || StringUtil.equals(docTag.getName(), "@covers"));
  }

  /**
   * A result is produced only when the reference's immediate name is fully qualified; the short
   * form itself comes from createQualifiedName for the given scope.
   */
  public static @Nullable String createSimplifiedFqn(@NotNull PhpReferenceBase reference, PhpPsiElement scopeForUseOperator) {
    String immediateFQN = getImmediateFQN(reference);
    return immediateFQN != null && PhpLangUtil.isFqn(immediateFQN) ? PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, immediateFQN) : null;
  }

  /**
   * Keys are lowercased because every lookup against this map lowercases the segment first; values
   * are left unchanged so they can be joined back into a full name.
   */
  public static @NotNull Map<String, String> collectAliasesExceptFqn(PhpPsiElement scopeForUseOperator,
                                                                     String fqn,
                                                                     PhpGroupUseElement.PhpUseKeyword keyword) {
    return EntryStream.of(PhpCodeInsightUtil.getAliasesInScope(scopeForUseOperator, keyword))
                      .filterValues(aliasFQN -> !aliasFQN.equals(fqn))
                      .mapKeys(StringUtil::toLowerCase)
                      .toMap();
  }

  /**
   * Shortens every reference in the use scope that has the same immediate FQN as the reported one,
   * so a file is not left with a mix of short and long forms of one name.
   */
  private static final class PhpRemoveRedundantQualifierQuickFix extends PsiUpdateModCommandQuickFix {

    private final @Nls String myName;

    private PhpRemoveRedundantQualifierQuickFix(@Nls String name) {
      myName = name;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return myName;
    }

    @Override
    protected void applyFix(@NotNull final Project project, @NotNull final PsiElement element, @NotNull final ModPsiUpdater updater) {
      // The element may be the namespace part or the name node, so the owning reference is
      // recovered first.
      final PhpReferenceBase reference = getClassBaseReferenceAt(element);
      if (reference == null) return;
      final String fqn = getImmediateFQN(reference);
      if (fqn == null || !PhpLangUtil.isFqn(fqn)) return;

      PhpPsiElement scopeForUseOperator = findScopeForUseOperator(reference);
      if (scopeForUseOperator == null) return;

      // Constants and functions are rebuilt from factory elements; anything else, including PHPDoc
      // references, takes the class path.
      if (reference instanceof ConstantReference) {
        replaceConstantReference(project, scopeForUseOperator, fqn);
      }
      else if (reference instanceof FunctionReference) {
        replaceFunctionReference(project, scopeForUseOperator, fqn);
      }
      else {
        replaceClassReference(scopeForUseOperator, fqn);
      }
    }

    private static void replaceConstantReference(@NotNull Project project,
                                                 @NotNull PhpPsiElement scopeForUseOperator,
                                                 @NotNull String originalFqn) {
      // Collects constant references in the scope whose immediate FQN matches the original, then
      // replaces each with one element built from the short name.
      final Set<ConstantReference> references = new HashSet<>();
      scopeForUseOperator.acceptChildren(new PhpReferenceInScopeCollector() {
        @Override
        public void visitPhpConstantReference(ConstantReference reference) {
          if (PhpLangUtil.equalsClassNames(originalFqn, getImmediateFQN(reference))) {
            references.add(reference);
          }
        }
      });

      String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, originalFqn);
      ConstantReference newConstantReference = PhpPsiElementFactory.createConstantReference(project, qualifiedName);
      doReplaceReferences(references, newConstantReference);
    }

    private static void doReplaceReferences(Set<ConstantReference> references, ConstantReference newConstantReference) {
      for (PhpReference reference : references) {
        reference.replace(newConstantReference);
      }
    }

    private void replaceFunctionReference(@NotNull Project project,
                                          @NotNull PhpPsiElement scopeForUseOperator,
                                          @NotNull String originalFqn) {
      final Set<FunctionReference> references = new HashSet<>();
      scopeForUseOperator.acceptChildren(new PhpReferenceInScopeCollector() {
        @Override
        public void visitPhpFunctionCall(FunctionReference reference) {
          // Calling super lets the recursive visitor descend into the call's children, so nested
          // calls in arguments are collected too.
          super.visitPhpFunctionCall(reference);
          if (PhpLangUtil.equalsClassNames(originalFqn, getImmediateFQN(reference))) {
            references.add(reference);
          }
        }
      });

      String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, originalFqn);
      // The parentheses make the factory parse a call, from which the new namespace part and
      // identifier are taken. The namespace part is null when the short name has no qualifier.
      FunctionReference functionReference = PhpPsiElementFactory.createFunctionReference(project, qualifiedName + "()");
      PhpNamespaceReference newNamespaceReference = (PhpNamespaceReference)getChildByCondition(functionReference, PhpNamespaceReference.INSTANCEOF);
      PsiElement newIdentifier = getChildOfType(functionReference, PhpTokenTypes.IDENTIFIER);
      assert newIdentifier != null : "Failed to find identifier in '" + functionReference.getText() + "'";

      doReplaceFunctionReferences(references, newNamespaceReference, newIdentifier);
    }

    private static void doReplaceFunctionReferences(Set<FunctionReference> references,
                                                    PhpNamespaceReference newNamespaceReference,
                                                    PsiElement newIdentifier) {
      for (FunctionReference reference : references) {
        PsiElement identifier = getChildOfType(reference, PhpTokenTypes.IDENTIFIER);
        PsiElement namespaceReference = getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
        if (namespaceReference != null) {
          if (newNamespaceReference == null) {
            // When the new name has no namespace part, the old one is deleted instead of replaced.
            namespaceReference.getParent().deleteChildRange(namespaceReference, namespaceReference);
          }
          else {
            namespaceReference.replace(newNamespaceReference);
          }
        }
        assert identifier != null : "Failed to find identifier in '" + reference.getText() + "'";
        // The identifier is replaced too, because the short name may differ in case from the
        // original spelling.
        identifier.replace(newIdentifier);
      }
    }

    /**
     * Collects class references and PHPDoc references with the same immediate FQN. Doc references
     * are skipped when PHPDoc must stay fully qualified, matching the check in the visitor.
     */
    private static void replaceClassReference(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String originalFqn) {
      Collection<PhpReferenceBase> references = new HashSet<>();
      scopeForUseOperator.acceptChildren(new PhpReferenceInScopeCollector() {
        @Override
        public void visitPhpDocType(PhpDocType phpDocType) {
          super.visitPhpDocType(phpDocType);

          processDocReference(phpDocType);
        }

        private void processDocReference(PhpReferenceBase phpDocType) {
          if (PhpLangUtil.equalsClassNames(originalFqn, getImmediateFQN(phpDocType)) && !phpdocUseFqcn(phpDocType)) {
            references.add(phpDocType);
          }
        }

        @Override
        public void visitPhpElement(PhpPsiElement element) {
          super.visitPhpElement(element);

          if (element instanceof PhpDocRef) {
            processDocReference((PhpDocRef)element);
          }
        }

        @Override
        public void visitPhpClassReference(ClassReference classReference) {
          if (PhpLangUtil.equalsClassNames(originalFqn, getImmediateFQN(classReference))) {
            references.add(classReference);
          }
        }
      });
      // The short name is computed once for the scope and applied to every collected reference
      // through the import intention's replacement routine.
      String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, originalFqn);
      for (PhpReferenceBase reference : references) {
        PhpImportClassIntention.replaceClassReference(reference, qualifiedName);
      }
    }

    /**
     * Stops descending at nested use scopes, which have imports of their own, and at use
     * statements other than trait imports, so import declarations themselves are never rewritten.
     */
    private static class PhpReferenceInScopeCollector extends PhpRecursiveElementVisitor {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        if (!PhpCodeInsightUtil.isScopeForUseOperator(element) && (!(element instanceof PhpUse) || ((PhpUse)element).isTraitImport())) {
          super.visitPhpElement(element);
        }
      }
    }
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    // The checkbox ids are the names of the option fields that createSimplifiedFQN reads.
    return pane(
      checkbox("ENABLE_IN_FILE_SCOPE", PhpBundle.message("inspection.fully.qualified.name.usage.option.enable.file.scope")),
      checkbox("IGNORE_GLOBAL_NAMESPACE", PhpBundle.message("inspection.fully.qualified.name.usage.name.option.ignore.global.namespace"))
    );
  }

  /**
   * Also gives the name of the shared FIX_ON_NAMESPACE fix.
   */
  @Nls
  public static String getFixName() {
    return PhpBundle.message("quickfix.remove.unnecessary.qualifier");
  }
}
