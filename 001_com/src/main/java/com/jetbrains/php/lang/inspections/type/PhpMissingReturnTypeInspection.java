/*
 * Reports PHP functions and methods that have no declared return type when their inferred type can
 * be written as one, and offers a quick fix that inserts it. The visitor drops methods that never
 * get a report, then doCheck runs the type checks and picks the highlight level. createTypeHint
 * turns the inferred type into hint text. It runs once when the problem is registered, for the
 * fix's name, and again when the fix is applied, against the function as it is then. Closures and
 * types that resolve to mixed only through inference get an information-level hint, and only on
 * the fly.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpIncorrectMagicMethodSignatureInspection;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocSignatureInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;

public final class PhpMissingReturnTypeInspection extends PhpInspection {

  /**
   * Bound by name to the first checkbox in getOptionsPane; when true, PHPUnit test methods are not
   * checked.
   */
  @SuppressWarnings("WeakerAccess")
  public boolean myIgnoreTestMethods = true;

  /**
   * Bound by name to the second checkbox; when true, non-abstract functions with an empty body are
   * not checked.
   */
  @SuppressWarnings("WeakerAccess")
  public boolean myIgnoreEmptyFunction = true;

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        doCheck(function, holder, isOnTheFly);
      }

      @Override
      public void visitPhpMethod(Method method) {
        // Methods declared only in a doc comment are skipped.
        if (method instanceof PhpDocMethod) return;

        if (PhpIncorrectMagicMethodSignatureInspection.isCheckedMagicMethod(method)) return;

        // Constructors and __destruct (matched ignoring case) are never reported.
        if (method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) return;

        if (("__destruct").equalsIgnoreCase(method.getName())) return;

        if (myIgnoreTestMethods && PhpUnitUtil.isTestMethod(method)) return;

        doCheck(method, holder, isOnTheFly);
      }
    };
  }


  public void doCheck(Function function, @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // a non-abstract function whose control flow has only two instructions has an empty body
    if (myIgnoreEmptyFunction && (!(function instanceof Method m) || !m.isAbstract()) &&
        function.getControlFlow().getInstructions().length == 2) return;

    Project project = holder.getProject();
    // Any declared return type ends the check.
    final PhpReturnType declarationType = (PhpReturnType)function.getTypeDeclaration();

    if (declarationType != null) return;

    final PhpType functionType = function.getType();

    // The first check runs on the type with unknown parts filtered out. The second runs on the
    // resolved global type, so an unknown that remains after resolving still stops the report.
    if (!isReturnTypeCanBeAdded(functionType.filterUnknown(), project)) return;

    final PhpType globalType = functionType.global(function.getProject());

    if (!isReturnTypeCanBeAdded(globalType, project)) return;

    // The problem is anchored on the function name, or on the function or fn keyword when there is
    // no name identifier; with neither, nothing is reported.
    final PsiElement fnToken = PhpPsiUtil.getChildOfType(function, TokenSet.create(PhpTokenTypes.kwFUNCTION, PhpTokenTypes.kwFN));

    if (fnToken == null) return;

    PsiElement element = ObjectUtils.notNull(function.getNameIdentifier(), fnToken);

    // An empty range cannot be highlighted, so nothing is reported.
    if (element.getTextRange().isEmpty()) return;

    String typeHint = createTypeHint(PhpLanguageLevel.current(project), function, functionType);

    if (typeHint.isEmpty()) return;

    // Named functions whose resolved type has no mixed, or whose mixed also appears in the doc
    // type, get the normal report.
    if (!function.isClosure() && !hasMixedTypeNotFromPhpDoc(function, globalType)) {
      holder.registerProblem(
        element,
        PhpBundle.message("inspection.php.missing.return.type.description"),
        new PhpAddReturnTypeQuickFix(PhpLanguageLevel.current(project), typeHint, function.getType()));
      return;
    }
    // Batch runs skip the weaker information-level case.
    if (!isOnTheFly) return;

    holder.registerProblem(
      element,
      PhpBundle.message("inspection.php.missing.return.type.description"),
      ProblemHighlightType.INFORMATION,
      new PhpAddReturnTypeQuickFix(PhpLanguageLevel.current(project), typeHint, function.getType()));
  }

  /**
   * Rejects any unknown part, and rejects void combined with other types, such as void|int. Void
   * alone passes on to the final check, as do types without void.
   */
  private static boolean isReturnTypeCanBeAdded(PhpType globalType, @NotNull Project project) {
    if (globalType.hasUnknown()) return false;

    if (PhpType.intersects(PhpType.VOID, globalType) && !globalType.equals(PhpType.VOID)) {
      return false;
    }
    return PhpDocSignatureInspection.isReturnTypeSupported(globalType, project);
  }

  /**
   * True when the resolved type contains mixed but the doc type does not, meaning mixed came only
   * from inference.
   */
  private static boolean hasMixedTypeNotFromPhpDoc(@NotNull Function function, PhpType globalType) {
    return !PhpType.intersects(PhpType.MIXED, function.getDocType()) &&
           PhpType.intersects(PhpType.MIXED, globalType);
  }

  @Override
  @Nullable
  protected PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Return type declarations need PHP 7.0, so lower levels are not inspected.
    return PhpLanguageLevel.PHP700;
  }

  /**
   * When the level supports static return types, entries signed as polymorphic class are removed
   * first, and a change in size marks that static must be added back. For example, two entries,
   * one of them polymorphic, filter to one: addStatic becomes true, and "static" is appended to
   * the split hint parts before they are joined again. Below that level, those entries stay and
   * are resolved like any other.
   */
  public static @NotNull String createTypeHint(@NotNull PhpLanguageLevel languageLevel,
                                              @NotNull PhpScopeHolder scopeHolder,
                                              @NotNull PhpType functionType) {
    Project project = scopeHolder.getProject();
    int size = functionType.size();
    if (languageLevel.hasFeature(PhpLanguageFeature.STATIC_RETURN_TYPE_HINT)) {
      functionType = functionType.filterOut(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned);
    }
    boolean addStatic = size != functionType.size();
    PhpType type = functionType.global(project);
    boolean allowMultipleTypes = languageLevel.hasFeature(PhpLanguageFeature.UNION_TYPES);
    // The void keyword is used only when the resolved type is exactly void and the level supports
    // void returns.
    String typeHint = (type.equals(PhpType.VOID)) && (languageLevel.hasFeature(PhpLanguageFeature.RETURN_VOID))
                      ? PhpLangUtil.toPresentableFQN("\\void")
                      : PhpAddMethodDeclarationQuickFix.createTypeHint(languageLevel, type, scopeHolder, false, allowMultipleTypes);
    List<String> typeHints = StringUtil.split(typeHint, "|");
    return addStatic ? StringUtil.notNullize(PhpCodeUtil.getTypeHintString(languageLevel, allowMultipleTypes,
                                                                           ContainerUtil.append(typeHints, "static"))) : typeHint;
  }


  @Override
  public @NotNull OptPane getOptionsPane() {
    return pane(
        checkbox("myIgnoreTestMethods", PhpBundle.message("checkbox.ignore.test.methods")),
        checkbox("myIgnoreEmptyFunction", PhpBundle.message("checkbox.ignore.empty.functions"))
    );
  }

  /**
   * Holds the level, the hint text used for the fix's name, and the unresolved type from which the
   * hint is rebuilt when the fix runs.
   */
  public static final class PhpAddReturnTypeQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myTypeHint;
    private final @NotNull PhpType myType;
    private final @NotNull PhpLanguageLevel myLanguageLevel;

    public PhpAddReturnTypeQuickFix(@NotNull PhpLanguageLevel languageLevel, final String typeHint, final @NotNull PhpType type) {
      myLanguageLevel = languageLevel;
      myTypeHint = typeHint;
      myType = type;
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("add.return.type");
    }

    @IntentionName
    @NotNull
    @Override
    public String getName() {
      return PhpBundle.message("intention.name.add.as.function.s.return.type", myTypeHint);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      Function function = PhpPsiUtil.getParentOfClass(element, false, Function.class);
      if (function != null) {
        // If a return type was declared in the meantime, the fix does nothing.
        if (function.getTypeDeclaration() != null) return;

        // The hint is rebuilt here, so it is resolved against the function as it is now rather
        // than as it was when the problem was registered.
        String typeHint = createTypeHint(myLanguageLevel, function, myType);
        PhpChangeSignatureProcessor.addReturnType(function, typeHint);
      }
    }
  }
}
