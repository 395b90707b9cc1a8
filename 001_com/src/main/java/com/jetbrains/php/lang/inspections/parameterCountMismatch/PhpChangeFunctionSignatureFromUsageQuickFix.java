/*
 * Offers a quick fix on a PHP call whose argument count differs from the called function, and
 * changes the function's parameter list to fit the call. isAvailable resolves the target, pairs
 * arguments with parameters by type, and stores the resulting menu text in myText, so it must run
 * before getText. invoke and generatePreview repeat the same pairing against the super method to
 * build a PhpChangeInfo. invoke then edits only the declaration directly, or opens the
 * change-signature dialog when other usages would be affected. The static helpers also build the
 * problem descriptor and its fix list for the inspection.
 */
package com.jetbrains.php.lang.inspections.parameterCountMismatch;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.changeSignature.ChangeSignatureProcessorBase;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureDialog;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureHandler;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeFunctionSignatureFromUsageQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * Menu text built by the last successful isAvailable call and returned as is by getText; it
   * stays null until isAvailable has succeeded.
   */
  @IntentionName
  private String myText;

  public PhpChangeFunctionSignatureFromUsageQuickFix(@Nullable PsiElement element) {
    super(element);
  }

  @Override
  public boolean isAvailable(@NotNull Project project,
                             @NotNull PsiFile psiFile,
                             @Nullable Editor editor,
                             @NotNull PsiElement startElement,
                             @NotNull PsiElement endElement) {
    // The start element may sit inside the call, so the nearest enclosing argument-list owner is
    // searched, including the element itself.
    ParameterListOwner argumentsList = PhpPsiUtil.getParentOfClass(startElement, false, ParameterListOwner.class);
    if (argumentsList == null) return false;

    PsiElement[] arguments = argumentsList.getParameters();

    List<PhpType> argumentTypes = ContainerUtil.map(arguments, argument -> getArgumentType(argument));
    // Any argument whose type can't be pinned down makes the type-based pairing unreliable, so the
    // fix is hidden.
    if (argumentTypes.stream().anyMatch(PhpType::isAmbiguous)) return false;

    // Only the first resolved target is checked, even when the call resolves to several functions.
    Function function = ContainerUtil.getFirstItem(PhpWorkaroundUtil.resolveTargetFunctions(argumentsList));
    if (!supportChangeSignature(function)) return false;

    Parameter[] parameters = function.getParameters();
    // Variadic or optional parameters make the argument count flexible, so no single signature
    // change can be derived from the call.
    if (Arrays.stream(parameters).anyMatch(parameter -> parameter.isVariadic() || parameter.isOptional())) return false;

    @IntentionName String text = createTextIfChangeIsPossible(arguments, parameters, function, argumentTypes);
    if (text == null) return false;
    // Stored only after every check passes, so a failed check keeps the text from an earlier
    // successful call.
    myText = text;

    return super.isAvailable(project, psiFile, editor, startElement, endElement);
  }

  @Contract("null -> false")
  public static boolean supportChangeSignature(@Nullable Function function) {
    // Rejects null, methods declared only in a PHPDoc tag (they have no real parameter list to
    // edit) and closures.
    return function != null && !(function instanceof PhpDocMethod) && !function.isClosure();
  }

  @Nullable
  protected @IntentionName String createTextIfChangeIsPossible(PsiElement[] arguments,
                                                               Parameter[] parameters,
                                                               Function function,
                                                               List<PhpType> argumentTypes) {
    Map<Integer, Parameter> removedParameters = new HashMap<>();
    Map<Integer, PhpParameterInfo> introducedParameters = new HashMap<>();
    List<PhpParameterInfo> resultParameters = new SmartList<>();

    // Fills the three collections as out-parameters; a false return means the arguments can't be
    // mapped onto the parameters.
    if (!collectChangedParametersIfPossible(arguments, argumentTypes, parameters, removedParameters, introducedParameters, resultParameters))
      return null;

    return createTextIfChangeIsPossible(function, parameters, removedParameters.values(),
                                        introducedParameters.values(), resultParameters);
  }

  @NotNull
  private static @IntentionName String createTextIfChangeIsPossible(Function function,
                                                                   Parameter[] parameters,
                                                                   Collection<Parameter> removedParameters,
                                                                   Collection<PhpParameterInfo> introducedParameters,
                                                                   List<PhpParameterInfo> resultParameters) {
    Collection<String> parts;
    // The two matching modes never fill both collections, so an empty removed set means parameters
    // were introduced. It also covers the case where neither collection has entries.
    if (!removedParameters.isEmpty()) {
      parts = getDescriptionPartsWithRemovedParameters(parameters, removedParameters);
    }
    else {
      parts = getDescriptionPartsWithIntroducedParameters(introducedParameters, resultParameters);
    }
    // Parts are joined with ", " and wrapped in an html tag so that the strike-through and bold
    // markup in the parts is rendered.
    return HtmlChunk.raw(PhpBundle.message("intention.name.change.signature", function.getName(), String.join(", ", parts))).wrapWith(
      "html").toString();
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile psiFile,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // getFixes passes the argument list itself, so here the start element is expected to be that
    // list, and its parent is the call used for resolving.
    ParameterList argumentsList = ObjectUtils.tryCast(startElement, ParameterList.class);
    if (argumentsList == null) return;

    // Targets the super method of the resolved function, so a signature declared higher in the
    // hierarchy is the one changed.
    Function function = PhpChangeSignatureHandler.getSuperMethod(ContainerUtil.getFirstItem(PhpWorkaroundUtil.resolveTargetFunctions(
      argumentsList.getParent())));
    if (function == null) return;
    // Stops when the file holding the declaration can't be made writable, for example when it is
    // read-only.
    if (!FileModificationService.getInstance().prepareFileForWrite(function.getContainingFile())) return;

    Parameter[] parameters = function.getParameters();

    Map<Integer, Parameter> removedParameters = new HashMap<>();
    Map<Integer, PhpParameterInfo> introducedParameters = new HashMap<>();
    List<PhpParameterInfo> resultParameters = new SmartList<>();
    // The matching is redone against the super method, which may differ from the function checked
    // in isAvailable; the parameter lists are rebuilt here since the instance keeps only the text.
    if (!collectChangedParametersIfPossible(argumentsList.getParameters(), parameters, removedParameters,
                                            introducedParameters, resultParameters)) {
      return;
    }

    PhpChangeInfo info = onlyParametersChangedInfo(function, resultParameters.toArray(new PhpParameterInfo[0]));

    if (!changeFunctionSignature(project, function, info) && editor != null) {
      // Keys of introducedParameters are argument indices. Each argument adds exactly one entry to
      // resultParameters, so a key is also the new parameter's position. Example: arguments (5,
      // "x") against (int $a) give key 1, and the dialog selects row 1. With several introduced
      // parameters, getOnlyItem yields null and the dialog keeps its default row.
      Integer singleIntroducedIndex = ContainerUtil.getOnlyItem(introducedParameters.keySet());
      PhpChangeSignatureDialog dialog = new PhpChangeSignatureDialog(project, new PhpMethodDescriptor(function), argumentsList) {
        @Override
        protected int getSelectedIdx() {
          return singleIntroducedIndex != null ? singleIntroducedIndex : super.getSelectedIdx();
        }
      };
      // Fills the dialog with the derived parameter list, so the user starts from the proposed
      // signature rather than the current one.
      dialog.setParameterInfos(resultParameters);
      dialog.show();
    }
  }

  /**
   * @return false if we have to change function signature explicitly in the dialog
   */
  public static boolean changeFunctionSignature(@NotNull Project project,
                                                Function function,
                                                PhpChangeInfo info) {
    // Null means the user cancelled the usage search; true is returned so no dialog follows and
    // nothing is changed.
    Collection<UsageInfo> usages = getUsages(project, info);
    if (usages == null) return true;

    // A direct edit touches only the declaration. If other call sites exist and the parameter set
    // or order changes, they would need updating, so false sends the caller to the dialog.
    // Unit-test mode skips this check so the direct path runs.
    if (!ApplicationManager.getApplication().isUnitTestMode() && !usages.isEmpty() && info.isParameterSetOrOrderChanged()) {
      return false;
    }

    MultiMap<PsiElement, @Nls(capitalization = Nls.Capitalization.Sentence) String> descriptions = MultiMap.create();
    ChangeSignatureProcessorBase.collectConflictsFromExtensions(new Ref<>(usages.toArray(UsageInfo.EMPTY_ARRAY)), descriptions, info);
    // A declined conflicts dialog also returns true, since the user has already chosen not to
    // proceed.
    if (!showConflicts(project, descriptions)) return true;

    // Runs in its own write action because startInWriteAction is false and the earlier steps show
    // modal UI.
    WriteAction.run(() -> PhpChangeSignatureUsageProcessor.processFunctionDeclaration(info, function));
    return true;
  }

  private static boolean showConflicts(Project project, MultiMap<PsiElement, @Nls String> descriptions) {
    // No conflicts means nothing to confirm; otherwise proceeding depends on the user pressing OK.
    if (descriptions.isEmpty()) return true;

    return new ConflictsDialog(project, descriptions).showAndGet();
  }

  @NotNull
  private static PhpChangeInfo onlyParametersChangedInfo(@NotNull Function function,
                                                         PhpParameterInfo[] newParameters) {
    // Copies visibility, name and return type from the current declaration, so only the parameter
    // list differs in the change info.
    PhpMethodDescriptor descriptor = new PhpMethodDescriptor(function);
    return new PhpChangeInfo(descriptor, newParameters,
                             descriptor.getVisibility(),
                             descriptor.getName(),
                             descriptor.getReturnTypeText(),
                             null,
                             false,
                             true);
  }

  private boolean collectChangedParametersIfPossible(PsiElement[] arguments, Parameter[] parameters,
                                                     Map<Integer, Parameter> removedParameters,
                                                     Map<Integer, PhpParameterInfo> introducedParameters,
                                                     List<PhpParameterInfo> resultParameters) {
    // Computes the argument types here because invoke and generatePreview don't keep the list
    // computed in isAvailable.
    return collectChangedParametersIfPossible(arguments,
                                              ContainerUtil.map(arguments, argument -> getArgumentType(argument)), parameters,
                                              removedParameters, introducedParameters, resultParameters);
  }

  public static Collection<UsageInfo> getUsages(@NotNull Project project, PhpChangeInfo function) {
    Collection<UsageInfo> usages = new SmartList<>();
    Runnable runnable = () -> ReadAction.run(() -> {
      for (UsageInfo usage : ChangeSignatureProcessorBase.findUsages(function)) {
        // Drops the declaration itself and any usage inside a use clause, searching up the tree
        // only until the enclosing statement. Such references aren't calls whose arguments would
        // need changing.
        if (function.getMethod() != usage.getElement() && PhpPsiUtil.getParentByCondition(usage.getElement(), false, PhpUse.INSTANCEOF, Statement.INSTANCEOF) == null) {
          usages.add(usage);
        }
      }
    });

    // Runs the search synchronously under a cancellable progress window; a false result means
    // cancellation, reported as null.
    if (!ProgressManager.getInstance().runProcessWithProgressSynchronously(
      runnable,
      PhpBundle.message("searching.for.usages"), true, project)) {
      return null;
    }
    return usages;
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project,
                                                       @NotNull Editor editor,
                                                       @NotNull PsiFile psiFile) {
    ParameterList argumentsList = ObjectUtils.tryCast(getStartElement(), ParameterList.class);
    if (argumentsList == null) return IntentionPreviewInfo.EMPTY;

    Function function = PhpChangeSignatureHandler.getSuperMethod(ContainerUtil.getFirstItem(PhpWorkaroundUtil.resolveTargetFunctions(
      argumentsList.getParent())));
    if (function == null) return IntentionPreviewInfo.EMPTY;

    Parameter[] parameters = function.getParameters();

    Map<Integer, Parameter> removedParameters = new HashMap<>();
    Map<Integer, PhpParameterInfo> introducedParameters = new HashMap<>();
    List<PhpParameterInfo> resultParameters = new SmartList<>();
    // Same pairing as invoke; when it fails the preview is empty rather than showing a partial
    // signature.
    if (!collectChangedParametersIfPossible(argumentsList.getParameters(), parameters, removedParameters,
                                            introducedParameters, resultParameters)) {
      return IntentionPreviewInfo.EMPTY;
    }

    PhpChangeInfo info = onlyParametersChangedInfo(function, resultParameters.toArray(new PhpParameterInfo[0]));

    // Wraps the current parameters with their own positions, so the old signature can be rendered
    // with the same formatter as the new one.
    PhpParameterInfo[] paramInfos = ContainerUtil.map2Array(parameters, PhpParameterInfo.class,
                                                            parameter -> new PhpParameterInfo(
                                                              ArrayUtil.indexOf(parameters, parameter), parameter));

    String oldSignature = buildMethodSignatureText(info, paramInfos);
    String newSignature = buildMethodSignatureText(info, info.getNewParameters());

    // The diff shows only the two one-line signatures, labelled with the name of the file that
    // declares the function.
    return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, function.getContainingFile().getName(), oldSignature, newSignature);
  }

  public static String buildMethodSignatureText(PhpChangeInfo info, PhpParameterInfo @NotNull [] infos) {
    // Example: infos for int $a and string $b, with public visibility and name foo, give "public
    // function foo(int $a, string $b)".
    String newParams = StreamEx.of(infos).map(pi -> pi.getTypeText() + " $" + pi.getName()).joining(", ");
    return "%s function %s(%s)".formatted(info.getNewVisibility(), info.getNewName(), newParams);
  }

  @Override
  public boolean startInWriteAction() {
    // invoke shows dialogs and runs a progress task, so it can't start inside a write action and
    // opens its own write action for the edit.
    return false;
  }

  @Override
  public @NotNull String getText() {
    return myText;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("php.change.function.signature.from.usage.quick.fix.family.name");
  }

  @NotNull
  public static ProblemDescriptor getDescriptor(@NotNull PsiElement argumentsList,
                                                @InspectionMessage String message,
                                                boolean onTheFly) {
    // In batch mode the list is empty, so the problem is reported without fixes.
    LocalQuickFix[] fixes = getFixes(argumentsList, onTheFly);
    // Highlights the range from the element just before the argument list to the one just after
    // it. It falls back to the list alone when either neighbour is missing.
    PsiElement startElement = argumentsList.getPrevSibling();
    PsiElement endElement = argumentsList.getNextSibling();
    if (startElement == null || endElement == null) {
      return InspectionManager.getInstance(argumentsList.getProject())
        .createProblemDescriptor(argumentsList, argumentsList, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                 onTheFly, fixes);
    }
    return InspectionManager.getInstance(argumentsList.getProject())
      .createProblemDescriptor(startElement, endElement, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                               onTheFly, fixes);
  }

  @NotNull
  public static LocalQuickFix[] getFixes(@NotNull PsiElement argumentsList,
                                         boolean onTheFly) {
    // The three fixes share the same argument list as their start element; batch runs get none
    // because these fixes show UI.
    return onTheFly
           ? new LocalQuickFix[]{
             new PhpChangeFunctionSignatureFromUsageQuickFix(argumentsList),
             new PhpChangeFunctionSignatureReversePassFromUsageQuickFix(argumentsList),
             new PhpChangeFunctionSignatureManuallyQuickFix(argumentsList),
           }
           : LocalQuickFix.EMPTY_ARRAY;
  }

  @NotNull
  private static PhpType getArgumentType(@NotNull PsiElement argument) {
    // Resolves the type globally and removes null and unknown parts, so an argument such as null
    // or an unresolved expression adds no type to match.
    return new PhpType().add(argument).global(argument.getProject()).filterNull().filterUnknown();
  }

  private static @NotNull Collection<String> getDescriptionPartsWithIntroducedParameters(Collection<PhpParameterInfo> introducedParameters,
                                                                                         List<PhpParameterInfo> resultParameters) {
    Collection<String> parts = new SmartList<>();
    // Lists the whole new signature in order, bolding each introduced parameter, e.g. "int $a,
    // <b>string $x</b>".
    for (PhpParameterInfo argument : resultParameters) {
      if (introducedParameters.contains(argument)) {
        parts.add("<b>" + toString(argument) + "</b>");
      }
      else {
        parts.add(toString(argument));
      }
    }
    return parts;
  }

  private static Collection<String> getDescriptionPartsWithRemovedParameters(Parameter[] parameters, Collection<Parameter> removedParameters) {
    Collection<String> parts = new SmartList<>();
    // Lists the current signature with struck-through removed parameters, using each parameter's
    // source text, e.g. "int $a, <s>string $b</s>".
    for (Parameter parameter : parameters) {
      if (removedParameters.contains(parameter)) {
        parts.add("<s>" + parameter.getText() + "</s>");
      }
      else {
        parts.add(parameter.getText());
      }
    }
    return parts;
  }

  protected boolean collectChangedParametersIfPossible(PsiElement[] arguments, List<PhpType> argumentTypes,
                                                       Parameter[] parameters,
                                                       Map<Integer, Parameter> removedParametersWithIndices,
                                                       Map<Integer, PhpParameterInfo> introducedParametersWithIndices,
                                                       List<PhpParameterInfo> resultParameters) {
    Set<String> parametersNames = ContainerUtil.map2Set(parameters, parameter -> parameter.getName());
    // Equal counts give false, since this fix only adds or removes parameters and never retypes
    // them.
    if (arguments.length > parameters.length) {
      return findPlacesForIntroducedParameters(arguments, argumentTypes, parametersNames, parameters,
                                               introducedParametersWithIndices, resultParameters);
    }
    else if (arguments.length < parameters.length) {
      return findRemovedParameters(arguments, argumentTypes, parametersNames, parameters, removedParametersWithIndices,
                                   resultParameters);
    }
    return false;
  }

  protected boolean findRemovedParameters(PsiElement[] arguments,
                                          List<PhpType> argumentTypes,
                                          Set<String> parametersNames,
                                          Parameter[] parameters, Map<Integer, Parameter> removedParametersWithIndices,
                                          List<PhpParameterInfo> resultParameters) {
    int argumentIndex = 0;
    // Walks the parameters left to right and keeps one only when the next unmatched argument fits
    // it; otherwise the parameter is marked removed. Example: parameters (int $a, string $b, int
    // $c) with arguments ("x", 5). $a doesn't fit "x" and is removed. $b takes "x" and $c takes 5,
    // so the result is (string $b, int $c).
    for (int parameterIndex = 0; parameterIndex < parameters.length; parameterIndex++) {
      if (argumentIndex < arguments.length &&
          argumentTypeApplicableToParameter(parameters[parameterIndex],
                                            argumentTypes.get(argumentIndex))) {
        resultParameters.add(new PhpParameterInfo(parameterIndex, parameters[parameterIndex]));
        argumentIndex++;
      }
      else {
        removedParametersWithIndices.put(parameterIndex, parameters[parameterIndex]);
      }
    }
    // Succeeds only when every argument found a parameter; leftover arguments mean no removal set
    // fits the call.
    return argumentIndex == arguments.length;
  }

  protected boolean findPlacesForIntroducedParameters(PsiElement[] arguments,
                                                      List<PhpType> argumentTypes,
                                                      Set<String> parametersNames,
                                                      Parameter[] parameters,
                                                      Map<Integer, PhpParameterInfo> introducedParametersWithIndices,
                                                      List<PhpParameterInfo> resultParameters) {
    int parameterIndex = 0;
    // Walks the arguments and keeps the next parameter when the argument fits it; otherwise a new
    // parameter is made for that argument. Example: parameters (int $a) with arguments (5, "x"). 5
    // takes $a and "x" becomes a new parameter, giving (int $a, string $x).
    for (int argumentIndex = 0; argumentIndex < arguments.length; argumentIndex++) {
      if (parameterIndex < parameters.length &&
          argumentTypeApplicableToParameter(parameters[parameterIndex],
                                            argumentTypes.get(argumentIndex))) {
        resultParameters.add(new PhpParameterInfo(parameterIndex, parameters[parameterIndex]));
        parameterIndex++;
        continue;
      }

      PhpParameterInfo introducedParameter = createParameter(arguments[argumentIndex], parametersNames, resultParameters);
      introducedParametersWithIndices.put(argumentIndex, introducedParameter);
      resultParameters.add(introducedParameter);
    }
    // Succeeds only when all existing parameters were consumed, so the change only adds and never
    // drops.
    return parameterIndex == parameters.length;
  }

  private static @NotNull String toString(PhpParameterInfo info) {
    String parameterIdentifierText = "$" + info.getName();
    // Type text is shortened to its short name; a parameter without type text shows only its
    // variable name.
    return StringUtil.isNotEmpty(info.getTypeText())
           ? PhpLangUtil.toShortName(info.getTypeText()) + " " + parameterIdentifierText
           : parameterIdentifierText;
  }

  protected static @NotNull PhpParameterInfo createParameter(PsiElement argument,
                                                             Set<String> parametersNames,
                                                             List<PhpParameterInfo> result) {
    // Bases the name on the argument expression and makes it unique. It is checked against the
    // current parameter names exactly and against names already in the result list ignoring case.
    String name = PhpNameUtil
      .unique(PhpNameSuggestionUtil.parameterNameByElement(argument), "", "",
              suggestedName -> {
                return parametersNames.contains(suggestedName) ||
                       result.stream().anyMatch(parameterInfo -> parameterInfo.getName().equalsIgnoreCase(suggestedName));
              });
    // Built with index -1, unlike kept parameters, which carry their position in the old
    // signature.
    PhpParameterInfo info = new PhpParameterInfo(-1, name);

    Project project = argument.getProject();
    // The type hint text depends on the project's PHP language level, so the same argument may
    // produce different hint text under different levels.
    String typeText = PhpAddMethodDeclarationQuickFix
      .createTypeHint(PhpLanguageLevel.current(project), new PhpType().add(argument).global(project), null, false,
                      false);
    // Arguments that aren't typed elements get an empty type, though their hint text is still
    // derived from the type computed above.
    PhpType type = Optional.ofNullable(ObjectUtils.tryCast(argument, PhpTypedElement.class))
      .map(PhpTypedElement::getType)
      .orElse(PhpType.EMPTY);

    info.setType(type, typeText);

    return info;
  }

  protected static boolean argumentTypeApplicableToParameter(Parameter parameter, PhpType argumentType) {
    PhpType declType = parameter.getGlobalType();
    // A declared type that can't be pinned down accepts any argument, so such a parameter is
    // always kept when an argument remains.
    if (declType.isAmbiguous()) return true;
    // When neither side is a non-extendable primitive, class hierarchy matters, so convertibility
    // is checked through the index, e.g. a subclass instance fits a parent-class parameter.
    if (!declType.isNotExtendablePrimitiveType() && !argumentType.isNotExtendablePrimitiveType()) {
      PhpIndex index = PhpIndex.getInstance(parameter.getProject());
      return declType.isConvertibleFrom(argumentType, index);
    }

    // If either side is a non-extendable primitive, the argument fits only when the two types
    // share a member; for example, int against string fails.
    return PhpType.intersects(declType, argumentType);
  }
}
