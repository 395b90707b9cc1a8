/*
 * Rewrites an array_filter call into a foreach loop that fills a fresh result variable with the
 * kept entries under their original keys. applyFix resolves the callback (second argument) and
 * picks loop key and value names from the optional flag (third argument) and the callback's
 * parameters. It then builds the loop body, either as a call to a named function or by inlining
 * the closure's statements with its final return value as the if condition.
 * replaceCallWithStatement puts the result variable where the call was and inserts an empty-array
 * initializer and the loop just before the enclosing statement.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayMapInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.PhpNameStyle;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConvertArrayFilterToLoopQuickFix extends PsiUpdateModCommandQuickFix {
  /**
   * Stateless, so one shared instance serves every use.
   */
  public static final PhpConvertArrayFilterToLoopQuickFix INSTANCE = new PhpConvertArrayFilterToLoopQuickFix();

  @Override
  @NotNull
  public @Nls String getFamilyName() {
    return getNameText();
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    FunctionReference arrayFilterCall = PhpPsiUtil.getParentOfClass(element, false, FunctionReference.class);
    if (arrayFilterCall == null) return;

    final PsiElement[] arguments = arrayFilterCall.getParameters();
    // Needs at least the array and the callback; a call with only the array is left unchanged.
    if (arguments.length < 2) return;

    // The closure and its body may come out null; getKeyAndValueNames and getForeachBody both
    // accept null for them.
    final Function closure = PhpConvertArrayMapToLoopQuickFix.resolveFunction(arguments[1]);
    final GroupStatement statement = (GroupStatement)PhpPsiUtil.getChildByCondition(closure, GroupStatement.INSTANCEOF);
    final String resultArrayName = getResultArrayName(arrayFilterCall);
    // The flag is matched by its exact source text in keyFlagUsed and bothFlagUsed; any other
    // text, or no third argument, selects value-only mode.
    final String flagArgument = arguments.length > 2 ? arguments[2].getText() : null;
    final Pair<String, String> pair = getKeyAndValueNames(flagArgument, closure);
    final String foreachBody = getForeachBody(statement, resultArrayName, pair.getFirst(), pair.getSecond(),
                                              PhpConvertArrayMapToLoopQuickFix.getFunctionName(arguments[1]), flagArgument);
    // Null when no condition could be derived, for example a closure whose last statement is not a
    // return with a value; the code is then left unchanged.
    if (foreachBody == null) return;
    // With key name key and value name item, a call on $users gives "foreach($users as $key =>
    // $item){...}"; the key is always bound because the result is written as $result[$key] =
    // $item.
    final String template = String.format("foreach(%s as $%s => $%s){%s}",
                                          arguments[0].getText(),
                                          pair.getFirst(),
                                          pair.getSecond(),
                                          foreachBody);
    final ForeachStatement foreach = PhpPsiElementFactory.createFromText(project, ForeachStatement.class, template);

    replaceCallWithStatement(project, arrayFilterCall, resultArrayName, foreach);
  }

  /**
   * Returns early when no statement was built, and does nothing when the call is not inside a
   * Statement. Otherwise the call becomes a reference to the result variable, and the initializer,
   * each additional statement in the given order, and finally the loop are inserted ahead of the
   * enclosing statement, so the result is filled before that statement reads it.
   */
  public static void replaceCallWithStatement(@NotNull final Project project,
                                              @NotNull final FunctionReference functionCall,
                                              @NotNull String resultArrayName,
                                              @Nullable PsiElement statement,
                                              final PsiElement... additionalStatements) {
    if (statement == null) return;

    final Statement parentStatement = PhpPsiUtil.getParentOfClass(functionCall, Statement.class);
    if (parentStatement != null) {
      PhpLangUtil.addCopiedCommentsBeforeElement(parentStatement);

      functionCall.replace(PhpPsiElementFactory.createVariable(project, resultArrayName, true));

      // A control statement or else found before any group statement means the enclosing statement
      // is a braceless branch body. It is wrapped in braces so the inserted statements stay inside
      // that branch rather than running unconditionally.
      final PsiElement oneLineParentControlStatement = PhpPsiUtil
        .getParentByCondition(parentStatement, Conditions.or(ControlStatement.INSTANCEOF, Else.INSTANCEOF), GroupStatement.INSTANCEOF);
      Statement anchorBackReference;
      if (oneLineParentControlStatement != null) {
        anchorBackReference = PhpRefactoringUtil.wrapWithBraces(project, parentStatement);
      }
      else {
        anchorBackReference = parentStatement;
      }
      PsiElement parent = anchorBackReference.getParent();
      // newNode always points at the last inserted element, so each addAfter chains onto the
      // previous one and the order is kept.
      PsiElement newNode = parent.addBefore(PhpPsiElementFactory.createStatement(project, "$" + resultArrayName + " = [];"), anchorBackReference);
      for (PsiElement additionalStatement : additionalStatements) {
        newNode = parent.addAfter(additionalStatement, newNode);
      }
      parent.addAfter(statement, newNode);
    }
  }

  @NotNull
  public static String getResultArrayName(@NotNull FunctionReference functionReference) {
    final Set<String> occupiedNames =
      StreamEx.of(VariableImpl.collectDeclarations(functionReference, false, null)).map(PhpNamedElement::getName).toSet();
    return generateName(ContainerUtil.getFirstItem(PhpNameSuggestionUtil.nameByReference(functionReference, PhpNameStyle.DECAPITALIZE), "x"),
                        occupiedNames);
  }

  @Nullable
  private static String getForeachBody(@Nullable GroupStatement closureBody,
                                       @NotNull String declaredArrayName,
                                       @NotNull String keyName,
                                       @NotNull String valueName,
                                       @Nullable String functionName,
                                       @Nullable String flagArgument) {
    final List<PsiElement> statements = closureBody != null
                                        ? ContainerUtil.filter(closureBody.getStatements(), Statement.INSTANCEOF)
                                        : ContainerUtil.emptyList();
    String bodyText = "";
    String conditionValue = null;
    if (functionName != null) {
      if (keyFlagUsed(flagArgument)) {
        conditionValue = functionName + "( $" + keyName + ")";
      }
      else {
        if (bothFlagUsed(flagArgument)) {
          conditionValue = functionName + "( $" + keyName + ", $" + valueName + ")";
        }
        else {
          conditionValue = functionName + "( $" + valueName + ")";
        }
      }
    }
    else {
      // Math.max guards the empty case: with no statements the limit is 0, the last item is null
      // and the condition stays null.
      bodyText = StreamEx.of(statements).limit(Math.max(0, statements.size() - 1)).map(PsiElement::getText).joining("\n");
      final PhpReturn phpReturn = ObjectUtils.tryCast(ContainerUtil.getLastItem(statements), PhpReturn.class);
      final PsiElement returnValue = phpReturn != null ? phpReturn.getArgument() : null;
      conditionValue = returnValue != null ? returnValue.getText() : null;
    }
    return conditionValue != null
           ? String.format("%s\nif(%s){$%s[$%s] = $%s;}", bodyText, conditionValue, declaredArrayName, keyName, valueName)
           : null;
  }

  @NotNull
  private static Pair<String, String> getKeyAndValueNames(@Nullable String flagArgument, @Nullable Function closure) {
    final Parameter[] parameters = closure != null ? closure.getParameters() : Parameter.EMPTY_ARRAY;
    final String firstParameterName = parameters.length > 0 ? parameters[0].getName() : null;
    final String secondParameterName = parameters.length > 1 ? parameters[1].getName() : null;

    final Set<String> usedVariableNames =
      PhpLoopCanBeConvertedToArrayMapInspection.collectUsedVariables(closure, ContainerUtil.newHashSet(firstParameterName,
                                                                                                        secondParameterName));

    String keyName;
    String valueName;
    if (keyFlagUsed(flagArgument)) {
      keyName = generateName(firstParameterName, usedVariableNames, "key", "index");
      // The first chosen name is added to the set before the second is picked, so key and value
      // get different names.
      usedVariableNames.add(keyName);
      valueName = generateName(secondParameterName, usedVariableNames, "item", "value");
      return Pair.create(keyName, valueName);
    }

    valueName = generateName(firstParameterName, usedVariableNames, "item", "value");
    usedVariableNames.add(valueName);
    keyName = generateName(secondParameterName, usedVariableNames, "key", "index");
    return Pair.create(keyName, valueName);
  }

  private static boolean keyFlagUsed(@Nullable String flagArgument) {
    return StringUtil.equals(flagArgument, "ARRAY_FILTER_USE_KEY");
  }

  private static boolean bothFlagUsed(@Nullable String flagArgument) {
    return StringUtil.equals(flagArgument, "ARRAY_FILTER_USE_BOTH");
  }

  @NotNull
  public static String generateName(@Nullable String name, @NotNull Set<String> occupiedNames, String... preferedNames) {
    if (name != null && !occupiedNames.contains(name)) {
      return name;
    }

    final String preferedUniqueName =
      StreamEx.of(preferedNames).filter(preferedName -> !occupiedNames.contains(preferedName)).findFirst().orElse(null);
    if (preferedUniqueName == null) {
      name = StreamEx.of(name, ArrayUtil.getFirstElement(preferedNames), occupiedNames.iterator().next())
        .nonNull()
        .findFirst()
        .orElse("x");
      return PhpNameUtil.unique(name, "", "", occupiedNames::contains);
    }

    return preferedUniqueName;
  }

  @Nls
  public static String getNameText() {
    return PhpBundle.message("quickfix.convert.arrayfilter.to.loop");
  }
}
