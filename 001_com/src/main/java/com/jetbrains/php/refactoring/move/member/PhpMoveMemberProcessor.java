/*
 * Moves the selected members of one PHP class into another and rewrites the code that refers to
 * them. findUsages gathers member, PHPDoc and callback references. preprocessUsages collects
 * conflicts and fills affectedFiles with every file that will be touched. performMainRefactoring
 * then rewrites each usage's qualifier to a name for the target class, which may be self, a reused
 * alias or a newly imported name. After that, PhpMoveClassMemberBase moves the members in as
 * public. affectedFiles is filled during preprocessing and read again after the move to optimize
 * imports, so the framework's call order matters.
 */
package com.jetbrains.php.refactoring.move.member;

import com.intellij.ide.util.EditorHelper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpDocRefReferenceContributor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.intentions.PhpReplaceWithAliasIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveMemberProcessor extends PhpBaseRefactoringProcessor {
  /**
   * Members being moved; performMainRefactoring hands a fresh ArrayList copy of them to
   * performRefactoring, and the usage preview lists them as the processed elements.
   */
  protected final @NotNull Collection<PhpClassMember> mySelectedMembers;
  /**
   * Puts the member mover into enum mode and makes rewritten accesses get "->value" appended,
   * unless PhpCompletionContributor.isDefaultValue holds for the usage.
   */
  protected final boolean myMoveConstantsAsEnum;
  /**
   * When set, the first element returned by the move is opened in an editor afterwards.
   */
  protected final boolean myIsOpenInEditor;
  protected @NotNull PhpClass myFromClass;
  protected @NotNull PhpClass myTargetClass;
  /**
   * Holds the files of every usage plus the source and target class files; it is checked for write
   * access in preprocessUsages and passed to optimizeImports after the move, and nothing in this
   * class clears it.
   */
  protected @NotNull Set<PsiFile> affectedFiles;

  public PhpMoveMemberProcessor(@NotNull Project project,
                                @NotNull PhpClass fromClazz,
                                @NotNull PhpClass targetClazz,
                                @NotNull Collection<PhpClassMember> selectedMemberInfos,
                                boolean moveConstantsAsEnum,
                                boolean isOpenInEditor) {
    super(project);
    myFromClass = fromClazz;
    myTargetClass = targetClazz;
    mySelectedMembers = selectedMemberInfos;
    myMoveConstantsAsEnum = moveConstantsAsEnum;
    myIsOpenInEditor = isOpenInEditor;
    affectedFiles = new HashSet<>();
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> ref) {
    final UsageInfo[] usages = ref.get();

    final PhpMoveMemberConflicts conflicts = new PhpMoveMemberConflicts(mySelectedMembers, myFromClass, myTargetClass);
    conflicts.checkAlreadyDefinedMembers(myTargetClass);
    conflicts.checkFinalMethods(myTargetClass);

    conflicts.checkUsagesForConflicts(usages);
    conflicts.checkEnumCases();

    for (UsageInfo usageInfo : usages) {
      affectedFiles.add(usageInfo.getFile());
    }
    affectedFiles.add(myFromClass.getContainingFile());
    affectedFiles.add(myTargetClass.getContainingFile());

    // If any affected file cannot be made writable, the method returns false before internal
    // references are checked or conflicts shown.
    if (!CommonRefactoringUtil.checkReadOnlyStatusRecursively(myProject, affectedFiles, true)) {
      return false;
    }

    // Only methods get the internal-reference check; fields and constants skip it.
    for (PhpClassMember member : mySelectedMembers) {
      if (member instanceof Method) {
        conflicts.checkInternalReferences((Method)member);
      }
    }

    return showConflicts(conflicts.getConflicts(), usages);
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    // The preview shows the selected members as processed elements and phrases the reference count
    // with the usage and file counts.
    return new UsageViewDescriptor() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return PsiUtilCore.toPsiElementArray(mySelectedMembers);
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.move.members.preview.header");
      }

      @Override
      public @NotNull String getCodeReferencesText(int usagesCount, int filesCount) {
        return PhpBundle.message("refactoring.make.method.static.references.to.be.changed", UsageViewBundle.getReferencesString(usagesCount, filesCount));
      }
    };
  }

  /**
   * Runs a full reference search and keeps only member references, PHPDoc element references and
   * callback references; any other reference kind is dropped and so never becomes a usage to
   * rewrite.
   */
  public static Collection<PsiReference> findReferences(PsiElement element) {
    final Collection<PsiReference> references = ReferencesSearch.search(element).findAll();
    Collection<PsiReference> referenceCollection = new ArrayList<>(references.size());
    for (PsiReference reference : references) {
      if (reference instanceof MemberReference
          || reference instanceof PhpDocRefReferenceContributor.PhpDocElementReference
          || reference instanceof PhpCallbackReferenceBase
        ) {
        referenceCollection.add(reference);
      }
    }
    return referenceCollection;
  }

  protected UsageInfo @NotNull [] findUsages() {
    return findUsages(mySelectedMembers);
  }

  /**
   * Builds one UsageInfo per kept reference, wrapping the reference's element; a member with no
   * kept references adds nothing, and an empty selection yields an empty array.
   */
  public static UsageInfo @NotNull [] findUsages(Collection<PhpClassMember> mySelectedMembers) {
    final List<UsageInfo> result = new ArrayList<>();
    for (final PhpClassMember it : mySelectedMembers) {
      final Collection<PsiReference> references = findReferences(it);
      for (PsiReference reference : references) {
        PsiElement element = reference.getElement();
        result.add(new UsageInfo(element));
      }
    }
    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  /**
   * Nearest enclosing PhpClass, or null when the element lies outside any class.
   */
  public static PhpClass getClass(PsiElement element) {
    return PhpPsiUtil.getParentOfClass(element, PhpClass.class);
  }

  /**
   * Handles the case where the source is a trait: for method references that sit inside a trait
   * use rule, the rule's node is removed from its enclosing use list; references found elsewhere
   * are left alone.
   */
  private static void processTraitMembers(UsageInfo[] usages) {

    for (UsageInfo usage : usages) {
      // The cast takes every usage element to be a PhpPsiElement; a null element fails the
      // instanceof check below and is skipped.
      PhpPsiElement element = (PhpPsiElement)usage.getElement();

      if (element instanceof MethodReference) {
        PhpNamedElement namedElement = PhpPsiUtil.getParentOfClass(element, false, PhpNamedElement.class);
        if (namedElement instanceof PhpTraitUseRule) {
          PhpTraitUseRule rule = (PhpTraitUseRule)namedElement;
          PhpUseList traitUseList = PhpPsiUtil.getParentOfClass(namedElement, false, PhpUseList.class);
          if (traitUseList != null) {
            traitUseList.getNode().removeChild(rule.getNode());
          }
        }
      }
    }
  }

  @Override
  protected void performMainRefactoring(UsageInfo @NotNull [] usages) {
    final Collection<PsiElement> movedElements = performRefactoring(myProject, usages, new ArrayList<>(mySelectedMembers), myTargetClass,
                                                                    myFromClass, myMoveConstantsAsEnum);
    optimizeImports(affectedFiles);
    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringFinished(myProject, "move.static.members");

    if (myIsOpenInEditor) {
      PsiElement element = ContainerUtil.getFirstItem(movedElements);
      if (element != null) {
        EditorHelper.openInEditor(element);
      }
    }
  }

  /**
   * Convenience overload that moves without enum mode and with shouldRemoveMethods set to true.
   */
  public static @NotNull Collection<PsiElement> performRefactoring(Project project,
                                                                   UsageInfo @NotNull [] usages,
                                                                   List<PhpClassMember> membersList,
                                                                   PhpClass targetClazz,
                                                                   PhpClass fromClazz) {
    return performRefactoring(project, usages, membersList, targetClazz, fromClazz, false);
  }

  /**
   * Convenience overload that always passes true for shouldRemoveMethods.
   */
  public static @NotNull Collection<PsiElement> performRefactoring(Project project,
                                                                   UsageInfo @NotNull [] usages,
                                                                   List<PhpClassMember> membersList,
                                                                   PhpClass targetClazz,
                                                                   PhpClass fromClazz, boolean moveConstantsAsEnum) {
    return performRefactoring(project, usages, membersList, targetClazz, fromClazz, true, moveConstantsAsEnum);
  }

  /**
   * Usages are rewritten before the members are moved. The move makes every member public whatever
   * its old visibility, and its returned collection is what performMainRefactoring uses to pick
   * the element to open.
   */
  public static @NotNull Collection<PsiElement> performRefactoring(Project project,
                                                                   UsageInfo @NotNull [] usages,
                                                                   List<PhpClassMember> membersList,
                                                                   PhpClass targetClazz,
                                                                   PhpClass fromClazz,
                                                                   boolean shouldRemoveMethods, boolean moveConstantsAsEnum) {
    processUsages(project, usages, fromClazz, membersList, targetClazz, moveConstantsAsEnum);

    final PhpMoveClassMemberBase moveStatic =
      PhpMoveClassMemberBase.getInstance(targetClazz, false, moveConstantsAsEnum);
    return moveStatic.move(membersList, PhpModifier.Access.PUBLIC, shouldRemoveMethods);
  }

  /**
   * For every non-null usage element, a name for the target class at that spot is obtained first,
   * which may add a use statement. PHPDoc references are then rewritten by replaceDocReference and
   * member references by text surgery below.
   */
  private static void processUsages(Project project, UsageInfo @NotNull [] usages, PhpClass fromClazz,
                                    final List<PhpClassMember> membersList,
                                    PhpClass toClass, boolean moveConstantsAsEnum) {

    for (UsageInfo usage : usages) {
      final PhpPsiElement usageElement = (PhpPsiElement)usage.getElement();
      if (usageElement != null) {
        String name = importClassAndGetName(usageElement, membersList, toClass.getFQN());
        if (usageElement instanceof PhpDocRef) {
          replaceDocReference((PhpDocRef)usageElement, name);
        }
        else if (usageElement instanceof MemberReference) {
          final PsiElement firstChild = usageElement.getFirstChild();

          // Token after the qualifier; a member reference without one has nothing to rewrite and
          // is skipped.
          final PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true);
          if (sibling == null) {
            continue;
          }
          
          // Keep the side effect of a "(new Foo())->member" qualifier as a separate statement
          if (firstChild instanceof ParenthesizedExpression) {
            final PhpPsiElement arg = ((ParenthesizedExpression)firstChild).getArgument();
            if (arg instanceof NewExpression) {
              ClassReference classReference = ((NewExpression)arg).getClassReference();
              assert classReference != null;
              Statement newClassStatement = PhpPsiElementFactory.createStatement(
                project, "new " + classReference.getName() + "();");

              // Inserting after the previous sibling of the enclosing statement places the new
              // statement directly before it.
              PsiElement elementStatement = PhpPsiUtil.getParentOfClass(usageElement, true, Statement.class);
              if (elementStatement != null) {
                PsiElement prevStatement = elementStatement.getPrevSibling();
                elementStatement.getParent().addAfter(newClassStatement, prevStatement);
              }
            }
          }
          // Only qualifiers joined by "->" or "::" are rewritten. Example: usage text
          // "$obj->foo()" starting at offset 10, with the arrow ending at 16, gives a split at 6,
          // so memberAndText is "foo()". The prefix "$obj->" becomes "Target->" and then
          // "Target::", which yields "Target::foo()".
          if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.ARROW) || PhpPsiUtil
            .isOfType(sibling, PhpTokenTypes.SCOPE_RESOLUTION)) {
            String firstSiblingText = usageElement.getText();
            int second = sibling.getTextRange().getEndOffset();
            int firstTextOffset = firstChild.getTextRange().getStartOffset();
            // Offsets are made relative to the usage start; firstChild is the usage's first child,
            // so its start offset is the usage's start.
            String memberAndText = firstSiblingText.substring(second - firstTextOffset);
            if (moveConstantsAsEnum && !PhpCompletionContributor.isDefaultValue(usageElement)) {
              memberAndText += "->value";
            }
            // String.replace swaps every occurrence of the qualifier text within the prefix with
            // the target name.
            String classAndText = firstSiblingText.substring(0, second - firstTextOffset).replace(firstChild.getText(), name);
            if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.ARROW)) {
              classAndText = classAndText.replaceFirst("->", "::");
            }
            // The "<?php " prefix lets the factory parse the text as PHP code; the first
            // MemberReference parsed replaces the usage.
            usageElement.replace(
              PhpPsiElementFactory.createFirstFromText(project, MemberReference.class, "<?php " + classAndText + memberAndText));
          }
        }
      }
    }
    // Trait use rules are cleaned up only after all usages have been rewritten.
    if (fromClazz.isTrait()) {
      processTraitMembers(usages);
    }
  }

  /**
   * Tries three options in order: "self" where allowed, then reusing an alias import by
   * retargeting it, then reusing or adding a use statement.
   */
  public static @NotNull String importClassAndGetName(PhpPsiElement usageElement,
                                                      List<PhpClassMember> membersList,
                                                      @NotNull @NlsSafe String targetClazzFQN) {
    if (targetCanBeReferencedAsSelf(usageElement, membersList, targetClazzFQN)) {
      return "self";
    }
    if (usageElement instanceof MemberReference) {
      String referenceAliasName = importTargetClassInsteadOfOwnAndGetName((MemberReference)usageElement, targetClazzFQN);
      if (referenceAliasName != null) return referenceAliasName;
    }
    return addImportStatementAndGetName(usageElement, PhpGroupUseElement.PhpUseKeyword.CLASS, targetClazzFQN);
  }

  /**
   * True when the usage lies inside the target class, comparing FQNs with equalsClassNames. Also
   * true for a self-qualified member reference inside one of the methods being moved, which needs
   * a containing class.
   */
  public static boolean targetCanBeReferencedAsSelf(PhpPsiElement usageElement, List<PhpClassMember> membersList,
                                                    @NotNull @NlsSafe String targetClazzFQN) {
    final PhpClass containingClazz = getClass(usageElement);
    if (containingClazz != null && PhpLangUtil.equalsClassNames(containingClazz.getFQN(), targetClazzFQN)) {
      return true;
    }
    if (usageElement instanceof MemberReference) {
      Method containingMethod = PhpPsiUtil.getParentOfClass(usageElement, Method.class);
      if (containingClazz != null && membersList.contains(containingMethod)
          && ((MemberReference)usageElement).getClassReference().getName().equalsIgnoreCase("self")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rewrites only references whose first child is a DOC_IDENTIFIER followed by a DOC_STATIC token;
   * any other shape, or one with no following token, is left unchanged.
   */
  public static void replaceDocReference(@NotNull PhpDocRef usageElement, @NotNull String className) {
    PsiElement firstChild = usageElement.getFirstChild();
    final PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true);
    if (sibling == null) {
      return;
    }

    if (PhpPsiUtil.isOfType(firstChild, PhpDocTokenTypes.DOC_IDENTIFIER) && PhpPsiUtil.isOfType(sibling, PhpDocTokenTypes.DOC_STATIC)) {
      // The offset is the identifier's length, so exactly the class part of the reference is
      // replaced.
      replaceDocReferenceToOffset(usageElement.getProject(), usageElement, className, firstChild.getTextRange().getLength());
    }
  }

  public static void replaceDocReferenceToOffset(Project project, PhpDocRef ref, String name, int offset) {
    String refrenceString = ref.getText();
    refrenceString = ref.getText().replace(refrenceString.substring(0, offset), name);
    ref.replace(PhpPsiElementFactory.createPhpPsiFromText(project, PhpDocRef.class, "/** @see " + refrenceString + "  */\n"));
  }

  /**
   * When the qualifier resolves to a use import, this checks every reference made through that
   * import. If each one is a member access with the same name as this usage, the import is
   * retargeted and its name reused. For example, "use A\Foo as F;" used only as "F::bar" while bar
   * moves gets pointed at the target and F is kept. Otherwise null makes the caller add an import.
   */
  private static @Nullable String importTargetClassInsteadOfOwnAndGetName(@NotNull MemberReference reference,
                                                                          @NotNull @NlsSafe String toClazzFQN) {
    ClassReference referenceToFromClazz = ObjectUtils.tryCast(reference.getClassReference(), ClassReference.class);
    PhpUse refAlias = referenceToFromClazz != null ? PhpTargetElementEvaluator.getElementByReference(referenceToFromClazz) : null;
    if (refAlias != null) {
      String name = reference.getName();
      // allMatch on an empty stream is true, so an import with no collected references also
      // qualifies.
      boolean classImportedByAliasRefIsBeingMovedToSameClass = PhpCodeInsightUtil.collectReferencesToAlias(refAlias).stream()
        .map(r -> r.getElement().getParent())
        .allMatch(r -> r instanceof MemberReference && StringUtil.equalsIgnoreCase(((MemberReference)r).getName(), name));

      if (classImportedByAliasRefIsBeingMovedToSameClass) {
        replaceTargetReference(refAlias, PhpLangUtil.toPresentableFQN(toClazzFQN));
        return refAlias.getName();
      }
    }
    return null;
  }

  /**
   * If the scope yields a non-FQN qualified name, such as one resolvable from the current
   * namespace, that name is used directly. Otherwise a matching import with the same keyword is
   * reused, or a plain use is added and the short name returned. As a last resort, a use is added
   * with a generated unique alias.
   */
  public static @NotNull String addImportStatementAndGetName(@NotNull PhpPsiElement usage,
                                                             @NotNull PhpGroupUseElement.PhpUseKeyword keyword, String targetFQN) {
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(usage);
    if (scope != null) {
      String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scope, targetFQN);
      if (!PhpLangUtil.isFqn(qualifiedName)) {
        return qualifiedName;
      }
    }

    List<PhpUse> declarations =
      PhpCodeInsightUtil.collectImports(scope).stream().flatMap(use -> StreamEx.of(use.getDeclarations())).toList();
    PhpUse targetUse =
      ContainerUtil.find(declarations, d -> PhpLangUtil.equalsClassNames(d.getFQN(), targetFQN)
                                     && StringUtil.equals(PhpGroupUseElement.getKeyword(d, null), keyword.getValue()));
    if (targetUse != null) {
      return targetUse.getName();
    }

    if (PhpCodeInsightUtil.canImport(scope, targetFQN, keyword)) {
      PhpAliasImporter.insertUseStatementWithKeyword(StringUtil.nullize(keyword.getValue()), targetFQN, null, scope);
      return PhpLangUtil.toShortName(targetFQN);
    }

    // Reached when canImport refuses the short name; a unique alias avoids the clash.
    String nameAlias = PhpReplaceWithAliasIntention.createUniqueClassAliasName(scope, PhpLangUtil.toShortName(targetFQN), keyword);
    PhpAliasImporter.insertUseStatementWithKeyword(StringUtil.nullize(keyword.getValue()), targetFQN, nameAlias, scope);
    return nameAlias;
  }

  /**
   * Points an existing use statement at the target class while keeping its alias name; does
   * nothing when the use has no target reference.
   */
  private static void replaceTargetReference(@NotNull PhpUse use, @NotNull String presentableFQN) {
    final PhpReference targetClass = use.getTargetReference();
    if (targetClass != null) {
      targetClass.replace(PhpPsiElementFactory.createClassReference(use.getProject(), presentableFQN));
    }
  }

  @Override
  protected @NotNull String getCommandName() {
    return PhpMoveMemberDelegate.getRefactoringName();
  }
}
