/*
 * Reports PHP syntax that the project's configured language level does not allow, and class names
 * or constructs that newer levels forbid, attaching quick fixes to each problem. buildVisitor
 * returns an anonymous PhpLanguageFeatureUsageVisitor that reads the project's used-feature set,
 * its current level and the Composer sync flag once, when the visitor is created. The visitor
 * overrides add their own checks for class and alias names, switch defaults, string and constant
 * dereferencing, whitespace inside qualified names and enum cases in constant expressions. Its
 * checkFeature override records every feature it is given and reports those the level lacks. Most
 * problems carry a level-switch fix from getSwitchLanguageLevelQuickFix, put ahead of a
 * feature-specific rewrite chosen by getAdditionalFixes. The nested quick-fix classes carry out
 * those rewrites on the PSI tree.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageFeatureUsagesTracker;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.annotator.PhpReplaceWithElementQuickFix;
import com.jetbrains.php.lang.inspections.codeStyle.PhpExpressionWithoutClarifyingParenthesesInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.quickfix.PhpIntroduceCatchVariableQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpSwitchLanguageLevelQuickFix;
import com.jetbrains.php.lang.intentions.PhpConvertShortArrowFunctionToClosureIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseListImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inspection entry point; every check lives in the visitor that buildVisitor creates, plus the
 * static helpers and nested fixes below it.
 */
public final class PhpLanguageLevelInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    // A fresh visitor is built on each call, so the three fields below take the project state as
    // it is when this inspection pass begins.
    return new PhpLanguageFeatureUsageVisitor(true) {
      // checkFeature adds every feature passed to it here, before any filtering, so a feature is
      // recorded even when no problem is reported for it.
      private final EnumSet<PhpLanguageFeature> myUsedFeatures = PhpLanguageFeatureUsagesTracker.getInstance().getUsedFeatures(holder.getProject());
      // Level snapshot used by most checks; visitPhpUseList, visitPhpArrayAccessExpression and
      // checkEnumFieldReferenceInConstantValue read the level again instead of using it.
      private final PhpLanguageLevel myCurrentLevel = PhpProjectConfigurationFacade.getInstance(holder.getProject()).getLanguageLevel();
      // Decides which kind of level-switch fix getSwitchLanguageLevelQuickFix hands back for every
      // problem this visitor registers.
      private final boolean syncWithComposer = ComposerDataService.getInstance(holder.getProject()).syncLanguageLevel();

      @Override
      protected void checkPhp7TypeHints(CharSequence name, @NotNull PsiElement psi) {
        // Type-hint names are checked only from PHP 7.0 up. At 7.4, both 'true' and 'false' are
        // flagged: 'true' with a fix to 8.2 and 'false' with a fix to 8.0. At 8.0 only 'true' is
        // flagged, and at 8.2 nothing is.
        if (myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP700)) {
          if (!myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP820) && PhpLangUtil.equalsClassNames(name, "true")) {
            holder.registerProblem(psi, PhpBundle.message("type.primitive.true.hints.names.are.forbidden"), getFixes(PhpLanguageLevel.PHP820));
          }
          if (!myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP800) && (PhpLangUtil.equalsClassNames(name, "false") ||
            PhpLangUtil.equalsClassNames(name, "null"))) {
            holder.registerProblem(psi, PhpBundle.message("type.primitive.false.null.hints.names.are.forbidden"), getFixes(PhpLanguageLevel.PHP800));
          }
        }
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        // Base checks run first; the name checks below then add to whatever the base visitor
        // reported.
        super.visitPhpClass(clazz);

        CharSequence name = clazz.getNameCS();
        ASTNode node = clazz.getNameNode();
        // psi stays null when the class has no name node, and each checkPhp7x method then returns
        // without reporting.
        PsiElement psi = node != null ? node.getPsi() : null;

        checkPhp7ClassName(name, psi);
        checkPhp71ClassName(name, psi);
        checkPhp72ClassName(name, psi);
      }

      @Override
      public void visitPhpMethod(Method method) {
        super.visitPhpMethod(method);
        // Passing the method to visitPhpFunction as well lets function-level checks apply to
        // methods.
        visitPhpFunction(method);

        PhpModifierList modifiers = PhpPsiUtil.<PhpModifierList>getChildByCondition(method, PhpModifierList.INSTANCEOF);
        if (modifiers != null) {
          // Only methods declared abstract are examined for ABSTRACT_FUNCTION_OVERRIDE.
          PsiElement abstractKeyword = PhpPsiUtil.getChildOfType(modifiers, PhpTokenTypes.kwABSTRACT);
          if (abstractKeyword != null) {
            final Ref<Boolean> abstractFunctionOverride = new Ref<>(false);
            final Ref<Boolean> ambiguity = new Ref<>(false);
            // The callback sorts each super method it receives. An abstract method of a class that
            // is neither an interface nor a trait sets the override flag. Any other case,
            // including a missing containing class, sets ambiguity. The callback returns false.
            PhpClassHierarchyUtils.processSuperMethods(method, (superMethodElement, subClass, baseClass) -> {
              Method superMethod = (Method)superMethodElement;
              PhpClass superContainingClass = superMethod.getContainingClass();
              if (superMethod.isAbstract() && superContainingClass != null && !superContainingClass.isInterface() && !superContainingClass.isTrait()) {
                abstractFunctionOverride.set(true);
              } else {
                ambiguity.set(true);
              }
              return false;
            });

            // The feature is reported on the abstract keyword only when an abstract class method
            // was seen and nothing ambiguous was.
            if (abstractFunctionOverride.get() && !ambiguity.get()){
               checkFeature(PhpLanguageFeature.ABSTRACT_FUNCTION_OVERRIDE, abstractKeyword);
            }
          }
        }
      }

      @Override
      protected boolean isString(PhpType type) {
        // The type is converted with global(project) before the base string test examines it.
        return super.isString(type.global(holder.getProject()));
      }

      @Override
      public void visitPhpUse(PhpUse expression) {
        super.visitPhpUse(expression);

        String name = expression.getAliasName();
        // The last child of the use clause, either the alias or the imported name, is what gets
        // highlighted.
        PsiElement psi = expression.getLastChild();

        // Function and const imports are skipped; only class imports are held to the reserved-name
        // rules.
        if (!PhpUseImpl.isOfFunction(expression) && !PhpUseImpl.isOfConst(expression)) {
          checkPhp7ClassName(name, psi);
          checkPhp71ClassName(name, psi);
          checkPhp72ClassName(name, psi);
        }
      }

      @Override
      public void visitPhpUseList(PhpUseList useList) {
        super.visitPhpUseList(useList);

        PsiElement parent = useList.getParent();
        // Use lists whose parent is a Function or a PhpClass are skipped; only the other use lists
        // are checked for a trailing comma.
        if (!(parent instanceof Function) && !(parent instanceof PhpClass)) {
          // Below 7.2, a trailing comma gets two fixes: the switch to 7.2 comes first, then
          // deleting the comma.
          if (!PhpProjectConfigurationFacade.getInstance(useList.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP720)) {
            PsiElement trailingComma = PhpUseListImpl.getTrailingComma(useList);
            if (trailingComma != null) {
              holder.registerProblem(trailingComma,
                                     PhpFrontBackBundle.message("PhpLanguageFeature.trailing.comma.in.group.uses"),
                                     getFixes(PhpLanguageLevel.PHP720, LocalQuickFix.from(new PhpDeleteElementQuickFix(trailingComma))));
            }
          }
        }
      }

      @Override
      public void visitPhpElement(PhpPsiElement element) {
        super.visitPhpElement(element);

        // Whitespace inside a qualified name is an error only where the level treats a namespaced
        // name as a single token.
        if (!PhpLanguageFeature.NAMESPACED_NAME_AS_SINGLE_TOKEN.isSupported(holder.getProject())) return;

        ASTNode nameNode = getNameNode(element);
        if (nameNode == null) return;

        PsiElement nameIdentifier = nameNode.getPsi();
        // Whitespace is skipped to reach the sibling before the name; the check ends unless that
        // sibling is a namespace reference.
        PsiElement namespaceReference = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(nameIdentifier, true);
        if (!(namespaceReference instanceof PhpNamespaceReference)) return;

        // In the first case, whitespace sits right before the name. The highlight then spans from
        // the start of the namespace reference to the end of the name, in the element's
        // coordinates. For example, a reference at 0–4 and a name ending at 9 give the range 0–9.
        // Otherwise, whitespace inside the namespace reference itself is reported on that
        // reference.
        if (PhpPsiUtil.getPrevSibling(nameIdentifier) instanceof PsiWhiteSpace) {
          holder.registerProblem(element,
                                 TextRange.create(namespaceReference.getTextRangeInParent().getStartOffset(),
                                                  nameIdentifier.getTextRangeInParent().getEndOffset()),
                                 PhpBundle.message("inspection.message.qualified.name.can.t.contain.whitespaces"),
                                 PhpRemoveWhiteSpacesQuickFix.INSTANCE);
        }
        else if (PsiTreeUtil.getChildOfType(namespaceReference, PsiWhiteSpace.class) != null) {
          holder.registerProblem(namespaceReference, PhpBundle.message("inspection.message.qualified.name.can.t.contain.whitespaces"),
                                 PhpRemoveWhiteSpacesQuickFix.INSTANCE);
        }
      }

      @Override
      protected void checkKeywordInFQN(PsiElement child, final IElementType type) {
        // The fn keyword inside a qualified name gets this generic message only when the level is
        // exactly 7.4; every other case defers to the base check.
        if (type == PhpTokenTypes.kwFN && myCurrentLevel.equals(PhpLanguageLevel.PHP740)) {
          holder.registerProblem(child, PhpBundle.message("inspection.php.language.level.description"));
        }
        else {
          super.checkKeywordInFQN(child, type);
        }
      }

      // From 7.0 up, these seven names are rejected as class or alias names. No level fix is
      // attached, because raising the level would not help.
      private void checkPhp7ClassName(CharSequence name, PsiElement psi) {
        if (psi == null || !myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP700)) {
          return;
        }

        if (PhpLangUtil.equalsClassNames(name, "int") ||
            PhpLangUtil.equalsClassNames(name, "string") ||
            PhpLangUtil.equalsClassNames(name, "float") ||
            PhpLangUtil.equalsClassNames(name, "bool") ||
            PhpLangUtil.equalsClassNames(name, "true") ||
            PhpLangUtil.equalsClassNames(name, "false") ||
            PhpLangUtil.equalsClassNames(name, "null")) {

          holder.registerProblem(psi, PhpBundle.message("primitive.hints.name.are.forbidden.in.php.7"));
        }
      }

      // void and iterable are rejected from 7.1 and never from 8.1. The never branch runs only
      // when the first condition fails, for example at 8.1 with the name never.
      private void checkPhp71ClassName(CharSequence name, PsiElement psi) {
        if (psi == null) return;

        if (myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP710)
            && (PhpLangUtil.equalsClassNames(name, "void") || PhpLangUtil.equalsClassNames(name, "iterable"))
            ) {

          holder.registerProblem(psi, PhpBundle.message("classes.named.void.and.iterable.are.forbidden.in.php.7.1"));
        }

        else  if (myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP810)
          && (PhpLangUtil.equalsClassNames(name, "never"))
          ) {

          holder.registerProblem(psi, PhpBundle.message("classes.named.never.is.forbidden.in.php.8.1"));
        }
      }

      // object is rejected as a class or alias name from 7.2 up.
      private void checkPhp72ClassName(CharSequence name, PsiElement psi) {
        if (psi == null || !myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP720)) {
          return;
        }

        if (PhpLangUtil.equalsClassNames(name, "object")) {
          holder.registerProblem(psi, PhpBundle.message("classes.named.object.are.forbidden.in.php.7.2"));
        }
      }

      @Override
      public void visitPhpSwitch(PhpSwitch switchStatement) {
        // Children are walked from last to first, counting default clauses. Because defaults++
        // yields the old count, the last default in source order passes and every earlier one is
        // reported. With three defaults, two are flagged.
        if (myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP700)) {
          PsiElement child = switchStatement.getLastChild();
          int defaults = 0;
          while (child != null) {
            if (PhpPsiUtil.isOfType(child, PhpElementTypes.CASE_DEFAULT)) {
              if (defaults++ > 0) {
                holder.registerProblem(child, PhpBundle.message("switch.statements.may.only.contain.one.default.clause.in.php.7"));
              }
            }
            child = child.getPrevSibling();
          }
        }
      }

      @Override
      public void visitPhpArrayAccessExpression(final ArrayAccessExpression expression) {
        super.visitPhpArrayAccessExpression(expression);
        // Below 8.0, indexing an interpolated string ("a$b"[0]) or a magic constant (__FILE__[0])
        // is reported, with a fix that switches to 8.0.
        if (!PhpLanguageLevel.current(expression.getProject()).isAtLeast(PhpLanguageLevel.PHP800)) {
          final PhpPsiElement value = expression.getValue();
          final ArrayIndex index = expression.getIndex();
          final PhpPsiElement indexValue = index != null ? index.getValue() : null;
          // An index with no value, as in $a[], is never reported here.
          if (indexValue != null) {
            if (isInterpolatedString(value)) {
              holder.registerProblem(indexValue, PhpBundle.message("inspection.message.interpolated.string.dereferencing.available.in.php.only"),
                                     getFixes(PhpLanguageLevel.PHP800));
            }
            else if (isMagicConstant(value)) {
              holder.registerProblem(indexValue, PhpBundle.message("inspection.message.magic.constant.dereferencing.available.in.php.only"),
                                     getFixes(PhpLanguageLevel.PHP800));
            }
          }
        }
      }

      @Override
      protected void checkFeature(
        @NotNull PhpLanguageFeature languageFeature,
        @Nls @NotNull String errorMessage,
        @NotNull PsiElement psiElement,
        @Nullable TextRange rangeInElement
      ) {
        // The feature is recorded first, so the early returns below still leave it counted as
        // used.
        myUsedFeatures.add(languageFeature);

        // DOC_TEMPLATE_TAG is only tracked, never reported.
        if (languageFeature == PhpLanguageFeature.DOC_TEMPLATE_TAG) {
          return;
        }

        PhpLanguageLevel suggestedLevel = null;
        PhpLanguageLevel preferableLanguageLevel = myCurrentLevel;


        // Below 7.1, standalone null/false and the true type are not reported through this path at
        // all.
        if ((languageFeature == PhpLanguageFeature.STANDALONE_NULL_FALSE ||
             languageFeature == PhpLanguageFeature.TRUE_TYPE) && !myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP710)
        ) {
          return;
        }

        // When the current level lacks the feature, the level implied by surrounding version
        // conditions is checked next. A problem is registered only if that level is absent or also
        // lacks the feature.
        if (!preferableLanguageLevel.hasFeature(languageFeature)) {
          final PhpLanguageLevel languageLevelFromDFAConditions =
            PhpLanguageLevelDfaProcessor.getCurrentLanguageLevelFromDFAConditions(psiElement);
          if (languageLevelFromDFAConditions == null || !languageLevelFromDFAConditions.hasFeature(languageFeature)) {

            // The first level in enum declaration order that has the feature becomes the switch
            // target; if none has it, the fix targets the current level.
            for (PhpLanguageLevel level : PhpLanguageLevel.values()) {
              if (level.hasFeature(languageFeature)) {
                suggestedLevel = level;
                break;
              }
            }
            if (suggestedLevel != null) {
              preferableLanguageLevel = suggestedLevel;
            }
            // Attributes are reported only as a weak warning; every other feature uses the default
            // error-or-warning severity.
            ProblemHighlightType severity = languageFeature == PhpLanguageFeature.ATTRIBUTES
                                            ? ProblemHighlightType.WEAK_WARNING
                                            : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
            holder.registerProblem(psiElement, errorMessage, severity, rangeInElement, getFixes(preferableLanguageLevel, getAdditionalFixes(psiElement, languageFeature)));
          }
        }
      }

      // The switch fix may be null; the overload below then returns only the additional fixes.
      private @NotNull LocalQuickFix @NotNull [] getFixes(PhpLanguageLevel preferableLanguageLevel, @NotNull LocalQuickFix @NotNull ... additionalFixes) {
        LocalQuickFix quickFix = getSwitchLanguageLevelQuickFix(holder.getProject(), preferableLanguageLevel, syncWithComposer, isOnTheFly);
        return getFixes(quickFix, additionalFixes);
      }

      // Maps a feature to at most one rewrite that avoids it. Features that are not named get no
      // rewrite, except the six listed in the exclusion test, which fall to the final else and get
      // a fix that deletes the reported element.
      private static LocalQuickFix @NotNull [] getAdditionalFixes(@NotNull PsiElement psiElement, @NotNull PhpLanguageFeature languageFeature) {
        LocalQuickFix additionalFix = null;
        if (PhpLanguageFeature.NUMERIC_LITERALS_SEPARATORS == languageFeature) {
          additionalFix = PhpRemoveNumericLiteralsSeparatorsQuickFix.INSTANCE;
        }
        else if (PhpLanguageFeature.NULLSAFE_DEREFERENCING == languageFeature) {
          additionalFix = PhpRemoveQuestQuickFix.INSTANCE;
        }
        else if (PhpLanguageFeature.CLASS_NAME_LITERAL_ON_OBJECT == languageFeature) {
          additionalFix = PhpReplaceWithGetClassQuickFix.INSTANCE;
        }
        else if (PhpLanguageFeature.PROPERTY_PROMOTION == languageFeature) {
          // The cast requires that a PROPERTY_PROMOTION problem is reported on a Parameter.
          additionalFix = LocalQuickFix.from(new PhpReplacePromotedFieldWithTraditionalQuickFix((Parameter)psiElement));
        }
        else if (
          PhpLanguageFeature.RETURN_VOID != languageFeature &&
          PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY != languageFeature &&
          PhpLanguageFeature.FINAL_CLASS_CONSTANTS != languageFeature &&
          PhpLanguageFeature.READONLY_PROPERTIES != languageFeature &&
          PhpLanguageFeature.READONLY_CLASSES != languageFeature &&
          PhpLanguageFeature.TYPED_CLASS_CONSTANTS != languageFeature
        ) {
          // For nullables, the fix deletes the '?' of the enclosing type declaration; nothing is
          // offered when there is no such token.
          if (PhpLanguageFeature.NULLABLES == languageFeature) {
            final PhpTypeDeclaration typeDeclaration = PhpPsiUtil.getParentOfClass(psiElement, false, PhpTypeDeclaration.class);
            final PsiElement opQuest = typeDeclaration != null ? PhpPsiUtil.getChildOfType(typeDeclaration, PhpTokenTypes.opQUEST) : null;
            if (opQuest != null) {
              additionalFix = LocalQuickFix.from(new PhpDeleteElementQuickFix(opQuest));
            }
          }
          else if (PhpLanguageFeature.CATCH_MULTIPLE == languageFeature) {
            additionalFix = PhpSplitIntoMultipleCatchesQuickFix.INSTANCE;
          }
          else if (PhpLanguageFeature.ARROW_FUNCTION_SYNTAX == languageFeature) {
            additionalFix = PhpConvertShortArrowFunctionToClosureQuickFix.INSTANCE;
          }
          else if (PhpLanguageFeature.STATIC_RETURN_TYPE_HINT == languageFeature) {
            final PhpClass phpClass = PhpPsiUtil.getParentOfClass(psiElement, true, PhpClass.class);
            if (phpClass != null) {
              // The static return type is replaced by the enclosing class's own name, so the fix
              // needs a containing PhpClass.
              additionalFix = new PhpReplaceWithCurrentClassQuickFix(phpClass.getName());
            }
          }
          else if (PhpLanguageFeature.NON_CAPTURING_CATCHES == languageFeature) {
            additionalFix = PhpIntroduceCatchVariableQuickFix.INSTANCE;
          }
          else if (PhpLanguageFeature.COALESCE_OPERATOR == languageFeature) {
            final BinaryExpression binaryExpression =
              PhpPsiUtil.getParentOfClass(psiElement, false, BinaryExpression.class);
            // The ternary rewrite is offered only when canContainSideEffect finds no possible side
            // effect in the enclosing binary expression.
            if (binaryExpression != null && !PhpSideEffectDetector.canContainSideEffect(binaryExpression)) {
              additionalFix = PhpReplaceWithTernaryExpressionQuickFix.INSTANCE;
            }
          }
          else if (PhpLanguageFeature.EXPLICIT_OCTAL_LITERAL == languageFeature) {
            // The literal's text is kept so the fix can name its result; for example, 0o17 is
            // offered as 017.
            additionalFix = new PhpReplaceWithImplicitOctalNotationQuickFix(psiElement.getText());
          }
          else if (PhpLanguageFeature.FIRST_CLASS_CALLABLE == languageFeature &&
                   PhpLanguageLevel.current(psiElement.getProject()).isAtLeast(PhpLanguageLevel.PHP710)) {
            additionalFix = PhpReplaceFirstClassCallableQuickFix.INSTANCE;
          }
          else if (PhpLanguageFeature.NEW_WITHOUT_PARENTHESES == languageFeature &&
                   psiElement instanceof PhpPsiElement newExpressionParent) {
            if (newExpressionParent.getFirstPsiChild() instanceof NewExpression expression) {
              additionalFix = LocalQuickFix.from(new PhpAddParenthesesAroundNewCallQuickFix(expression));
            }
          }
          else if (PhpLanguageFeature.FINAL_PROPERTY_PROMOTION == languageFeature &&
                   psiElement.getParent() instanceof PhpPromotedFieldParameterImpl promotedFieldParameter) {
            final List<PsiElement> visibilityModifiers =
              PhpPsiUtil.getChildrenOfType(promotedFieldParameter, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
            if (visibilityModifiers.isEmpty()) {
              additionalFix = LocalQuickFix.from(
                new PhpReplaceWithElementQuickFix(
                  psiElement, PhpPsiElementFactory.createFromText(
                  promotedFieldParameter.getProject(),
                  PhpTokenTypes.kwPUBLIC,
                  PhpModifier.Access.PUBLIC.toString())
                )
              );
            }
            else {
              additionalFix = LocalQuickFix.from(new PhpDeleteElementQuickFix(psiElement));
            }
          }
        }
        else {
          additionalFix = LocalQuickFix.from(new PhpDeleteElementQuickFix(psiElement));
        }
        // The result holds zero or one fix, never more.
        return (additionalFix != null) ? new LocalQuickFix[]{additionalFix} : LocalQuickFix.EMPTY_ARRAY;
      }

      // Merges the two parts: with no switch fix, only the additional fixes are returned; with no
      // additional fixes, only the switch fix; otherwise the switch fix is placed first.
      private static @NotNull LocalQuickFix @NotNull [] getFixes(@Nullable LocalQuickFix quickFix, @NotNull LocalQuickFix @NotNull [] additionalFixes) {
        if (quickFix == null) {
          return additionalFixes;
        }
        if (additionalFixes.length == 0) {
          return new LocalQuickFix[]{quickFix};
        }
        return ArrayUtil.prepend(quickFix, additionalFixes);
      }

      @Override
      public void visitPhpField(Field field) {
        // A field's default value is scanned for enum case references before the base checks run.
        checkEnumFieldReferenceInConstantValue(field.getDefaultValue());

        super.visitPhpField(field);
      }

      @Override
      public void visitPhpConstant(Constant constant) {
        checkEnumFieldReferenceInConstantValue(constant.getValue());

        super.visitPhpConstant(constant);
      }

      @Override
      public void visitPhpAttribute(PhpAttribute attribute) {
        // Each attribute argument is treated as a constant expression.
        for (PsiElement parameter : attribute.getParameters()) {
          checkEnumFieldReferenceInConstantValue(parameter);
        }

        super.visitPhpAttribute(attribute);
      }

      @Override
      public void visitPhpParameter(Parameter parameter) {
        checkEnumFieldReferenceInConstantValue(parameter.getDefaultValue());

        super.visitPhpParameter(parameter);
      }

      @Override
      public void visitPhpStaticStatement(PhpStaticStatement staticStatement) {
        // Initializers of static variables are checked the same way as constant values.
        for (AssignmentExpression declaration : staticStatement.getDeclarations()) {
          checkEnumFieldReferenceInConstantValue(declaration.getValue());
        }

        super.visitPhpStaticStatement(staticStatement);
      }

      private void checkEnumFieldReferenceInConstantValue(@Nullable PsiElement value) {
        // From 8.2 up, enum cases are allowed in constant expressions, so nothing is checked.
        // Below that, only the first offending reference found is reported.
        if (value == null || PhpLanguageLevel.current(value.getProject()).isAtLeast(PhpLanguageLevel.PHP820)) return;

        FieldReference enumFieldReference = findEnumFieldReference(value);
        if (enumFieldReference != null) {
          holder.registerProblem(enumFieldReference, PhpBundle.message("inspection.message.enum.field.reference.in.constant.expression.allowed.only.from.php"),
                                 getFixes(PhpLanguageLevel.PHP820));
        }
      }
    };
  }

  /**
   * Walks the value depth-first and keeps the first FieldReference that is an enum field
   * reference. stopWalking ends the walk there, and null comes back when none is found.
   */
  private FieldReference findEnumFieldReference(@NotNull PsiElement value) {
    Ref<FieldReference> res = new Ref<>(null);

    value.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (element instanceof FieldReference && PhpCodeValidationUtil.isEnumFieldReference(element)) {
          res.set((FieldReference)element);
          stopWalking();
        }
        super.visitElement(element);
      }
    });

    return res.get();
  }

  public static boolean isMagicConstant(final PhpPsiElement value) {
    // True only for a constant reference whose name is in MAGIC_CONSTANT_NAMES, such as __LINE__.
    return value instanceof ConstantReference && value.getName() != null && PhpLangUtil.MAGIC_CONSTANT_NAMES.contains(value.getName());
  }

  private static boolean isInterpolatedString(final PhpPsiElement value) {
    // A string counts as interpolated when it is not single-quoted and has a Variable child. "a$b"
    // qualifies; 'a$b' and "ab" do not.
    return value instanceof StringLiteralExpression && !((StringLiteralExpression)value).isSingleQuote() &&
           PhpPsiUtil.getChildByCondition(value, Variable.INSTANCEOF) != null;
  }

  @Nullable
  private static ASTNode getNameNode(@Nullable PsiElement element) {
    // Both the visitor and the whitespace fix locate names this way; elements that are neither
    // named elements nor references yield null.
    return element instanceof PhpNamedElement
           ? ((PhpNamedElement)element).getNameNode()
           : element instanceof PhpReference
           ? ((PhpReference)element).getNameNode()
           : null;
  }

  /**
   * Collapses whitespace in a qualified name. It handles both elements visitPhpElement reports:
   * the named element itself, and a bare namespace reference.
   */
  private static class PhpRemoveWhiteSpacesQuickFix extends PsiUpdateModCommandQuickFix {

    static final LocalQuickFix INSTANCE = new PhpRemoveWhiteSpacesQuickFix();

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.collapse.whitespaces");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // A bare namespace reference corresponds to the second report, where the whitespace lies
      // only inside the reference.
      PhpNamespaceReference namespaceReference = ObjectUtils.tryCast(element, PhpNamespaceReference.class);
      if (namespaceReference != null) {
        removeWhitespaces(namespaceReference);
        return;
      }
      ASTNode nameNode = getNameNode(element);
      if (nameNode == null) return;

      PhpNamespaceReference prevNamespaceReference =
        ObjectUtils.tryCast(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(nameNode.getPsi(), true), PhpNamespaceReference.class);
      if (prevNamespaceReference == null) return;

      // The whitespace between the reference and the name is deleted first, then any whitespace
      // inside the reference.
      getWhitespacesBetweenNamespaceAndNameNode(prevNamespaceReference, nameNode).forEach(PsiElement::delete);
      removeWhitespaces(prevNamespaceReference);
    }

    private static void removeWhitespaces(PhpNamespaceReference namespaceReference) {
      PsiWhiteSpace[] whiteSpaces = PsiTreeUtil.getChildrenOfType(namespaceReference, PsiWhiteSpace.class);
      if (whiteSpaces != null) {
        for (PsiWhiteSpace space : whiteSpaces) {
          space.delete();
        }
      }
    }

    private static @NotNull Collection<PsiWhiteSpace> getWhitespacesBetweenNamespaceAndNameNode(
      @NotNull PhpNamespaceReference namespaceReference,
      ASTNode nameNode) {

      if (nameNode == null) return Collections.emptyList();
      Collection<PsiWhiteSpace> whitespacesBetweenNamespaceAndNameNode = new ArrayList<>();
      PsiElement possibleWhitespace = nameNode.getPsi();
      // Steps back from the name through its previous siblings, collecting whitespace until it
      // reaches the namespace reference. applyFix has already confirmed that the reference is such
      // a sibling.
      while (possibleWhitespace != namespaceReference) {
        if (possibleWhitespace instanceof PsiWhiteSpace) {
          whitespacesBetweenNamespaceAndNameNode.add((PsiWhiteSpace)possibleWhitespace);
        }
        possibleWhitespace = possibleWhitespace.getPrevSibling();
      }
      return whitespacesBetweenNamespaceAndNameNode;
    }
  }

  private static class PhpRemoveQuestQuickFix extends PsiUpdateModCommandQuickFix {

    static final LocalQuickFix INSTANCE = new PhpRemoveQuestQuickFix();

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("annotator.fix.remove", "?");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      element.delete();
    }
  }


  private static class PhpReplaceWithGetClassQuickFix extends PsiUpdateModCommandQuickFix {

    static final LocalQuickFix INSTANCE = new PhpReplaceWithGetClassQuickFix();

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.get.class.call");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The parent's first child is taken as the object expression. For $obj::class, the parent is
      // replaced by get_class($obj).
      final PsiElement parent = element.getParent();
      final String argumentText = parent.getFirstChild().getText();

      final PsiElement getClassCall =
        PhpPsiElementFactory.createFromText(project, FunctionReference.class,
                                                               "get_class(" + argumentText + ")");
      assert getClassCall != null;
      parent.replace(getClassCall);
    }
  }

  private static class PhpSplitIntoMultipleCatchesQuickFix extends PsiUpdateModCommandQuickFix {

    static final LocalQuickFix INSTANCE = new PhpSplitIntoMultipleCatchesQuickFix();

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.split.into.multiple.catch.statements");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // Works on the nearest enclosing catch, the element itself included. For catch (A | B | C
      // $e), the original keeps A, and copies holding B and then C are inserted after it.
      final Catch phpCatch = PhpPsiUtil.getParentOfClass(element, false, Catch.class);
      if (phpCatch == null) return;

      final ClassReference exceptionTypeToKeep = ContainerUtil.getFirstItem(phpCatch.getExceptionTypes());
      // The copies are made before the original is trimmed, because building them reads all of the
      // original's exception types.
      Collection<Catch> catchesToAdd = createCatchesToAdd(exceptionTypeToKeep, phpCatch);

      PsiElement anchorToAddAfter = phpCatch;
      for (Catch catchToAdd : catchesToAdd) {
        // addAfter returns the inserted catch, which becomes the next anchor so the copies keep
        // the source order.
        anchorToAddAfter = phpCatch.getParent().addAfter(catchToAdd, anchorToAddAfter);
      }
      removeAllCatchTypesExceptChosen(exceptionTypeToKeep, phpCatch);
    }

    private static Collection<Catch> createCatchesToAdd(ClassReference exceptionTypeToKeep, Catch phpCatch) {
      return phpCatch.getExceptionTypes().stream()
        .filter(e -> exceptionTypeToKeep != e)
        .map(e -> {
          // Each type gets its own copy of the whole catch, and that copy is then reduced to the
          // one type.
          Catch catchCopy = (Catch)phpCatch.copy();
          removeAllCatchTypesExceptChosen(e, catchCopy);
          return catchCopy;
        }).collect(Collectors.toList());
    }

    private static void removeAllCatchTypesExceptChosen(ClassReference chosenExceptionType, Catch phpCatch) {
      // The chosen type is copied first because it lies inside the range being deleted. The copy
      // is then reinserted right after the opening parenthesis.
      PsiElement copy = chosenExceptionType.copy();
      Collection<ClassReference> types = phpCatch.getExceptionTypes();
      phpCatch.deleteChildRange(ContainerUtil.getFirstItem(types), ContainerUtil.iterateAndGetLastItem(types));
      PsiElement lParen = PhpPsiUtil.getChildOfType(phpCatch, PhpTokenTypes.chLPAREN);
      phpCatch.addAfter(copy, lParen);
    }
  }

  private static class PhpConvertShortArrowFunctionToClosureQuickFix extends PsiUpdateModCommandQuickFix {

    static final LocalQuickFix INSTANCE = new PhpConvertShortArrowFunctionToClosureQuickFix();

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("convert.the.arrow.function.to.a.traditional.closure");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The nearest enclosing Function, the element itself included, is handed to the shared
      // arrow-to-closure conversion.
      PhpConvertShortArrowFunctionToClosureIntention
        .convertArrowFunctionToClosure(project, PhpPsiUtil.getParentOfClass(element, false, Function.class));
    }
  }

  private static class PhpReplaceWithCurrentClassQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myClassName;

    /**
     * The class name is shown in the fix's family name and written in place of the reported
     * element.
     */
    private PhpReplaceWithCurrentClassQuickFix(@NotNull final @NlsSafe String className) {
      myClassName = className;
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("php.replace.with", myClassName);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      element.replace(PhpPsiElementFactory.createClassReference(project, myClassName));
    }
  }

  private static class PhpReplaceWithImplicitOctalNotationQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myExplicitOctalText;

    private PhpReplaceWithImplicitOctalNotationQuickFix(@NotNull final @NlsSafe String explicitOctalText) {
      myExplicitOctalText = explicitOctalText;
    }

    @Override
    public @NotNull String getName() {
      // The first two characters are dropped and replaced by a leading zero, so 0o17 is shown as
      // 017.
      return PhpBundle.message("php.replace.with", "0" + myExplicitOctalText.substring(2));
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.implicit.octal.notation");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      PhpExpression explicitOctal = ObjectUtils.tryCast(element, PhpExpression.class);
      assert explicitOctal != null;
      // The same two-character prefix is stripped here, and the expression built from the result
      // replaces the literal.
      PhpExpression implicitOctal =
        PhpPsiElementFactory.createFromText(project, PhpExpression.class, "0" + explicitOctal.getText().substring(2));
      assert implicitOctal != null;

      explicitOctal.replace(implicitOctal);
    }
  }

  /**
   * Built as a ModCommand action bound to one NewExpression, then wrapped with LocalQuickFix.from
   * where it is offered.
   */
  private static class PhpAddParenthesesAroundNewCallQuickFix extends PsiUpdateModCommandAction<@NotNull NewExpression> {

    protected PhpAddParenthesesAroundNewCallQuickFix(@NotNull NewExpression element) {
      super(element);
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("quickfix.add.parentheses.around.new.call");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull NewExpression newExpression, @NotNull ModPsiUpdater updater) {
      ModCommand.psiUpdate(newExpression, newExpressionCopy -> {
        PhpExpressionWithoutClarifyingParenthesesInspection.wrapInParens(newExpression);
      });
    }
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    // The options pane holds only a link to the PHP project settings page.
    return OptPane.pane(OptPane.settingLink(PhpBundle.message("link.label.languages.frameworks.php"), "reference.webide.settings.project.settings.php"));
  }

  /**
   * Without Composer sync, the plain level-switch fix is returned. With sync, the Composer-aware
   * fix is returned, which is also given the project and the on-the-fly flag. The result may be
   * null.
   */
  public static @Nullable LocalQuickFix getSwitchLanguageLevelQuickFix(Project project, PhpLanguageLevel preferableLanguageLevel, boolean syncWithComposer,
                                                                        boolean isOnTheFly) {
    if (!syncWithComposer) return PhpSwitchLanguageLevelQuickFix.getInstance(preferableLanguageLevel);
    return PhpSwitchComposerLanguageLevelQuickFix.getInstance(project, preferableLanguageLevel, isOnTheFly);
  }
}
