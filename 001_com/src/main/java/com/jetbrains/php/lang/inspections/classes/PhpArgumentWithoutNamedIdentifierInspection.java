/*
 * Reports positional arguments in a PHP 8 call and offers quick fixes that write the matching
 * parameter name in front of them. The visitor finds the last argument without a name, resolves
 * the candidate callees and walks back toward the first argument, stopping at the first one it
 * cannot name. An argument is named only when every candidate maps it to a non-variadic parameter
 * with the same name. Both quick fixes run doAddNamedArguments, which names every positional
 * argument from the chosen one through the last positional one.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArgumentWithoutNamedIdentifierInspection extends PhpInspection {
  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Named arguments exist only from PHP 8.0, so the inspection is not offered below that level.
    return PhpLanguageLevel.PHP800;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpParameterList(ParameterList list) {
        List<PsiElement> arguments = Arrays.asList(list.getParameters());
        // lastIndexOf gives -1 when the list is empty or every argument already has a name
        // identifier.
        int indexOfLastPositionalArgument = getIndexOfLastPositionalArgument(arguments);
        if (indexOfLastPositionalArgument < 0) {
          //all arguments have names or no arguments
          return;
        }
        // Holds one parameter list per resolved candidate; it is empty when the call resolves to
        // nothing or only to @method doc declarations.
        List<List<Parameter>> parameters = resolveParameters(list);
        if (parameters.isEmpty()) {
          return;
        }
        // Walks backward so each reported argument can be named together with all later positional
        // ones; for foo(1, 2, c: 3) it first reports index 1 with the single-name fix, then index
        // 0 with the fix that names indexes 0 and 1.
        for (int i = indexOfLastPositionalArgument; i >= 0; i--) {
          List<Parameter> mappedParameters = getMappedParameters(parameters, arguments, i);
          Parameter parameter = getApplicableParameter(mappedParameters);
          LocalQuickFix quickFix = getQuickFix(indexOfLastPositionalArgument, i, parameter);
          // Once an argument cannot be named, no earlier argument is reported, since naming that
          // earlier one would also require naming this one.
          if (quickFix == null) {
            //then for the first argument left without quickfix there will be no quickfix
            break;
          }
          // A variadic target in any candidate ends the whole visit, not just this argument,
          // because positions before a variadic cannot be safely turned into names.
          if (ContainerUtil.exists(mappedParameters, Parameter::isVariadic)) {
            return;
          }
          holder.registerProblem(
            arguments.get(i),
            PhpBundle.message("inspection.message.argument.without.name.identifier"),
            quickFix
          );
        }
      }
    };
  }

  public static @NotNull List<Parameter> getMappedParameters(List<List<Parameter>> parameters,
                                                             List<PsiElement> arguments,
                                                             int i) {
    // The result has one entry per candidate, in candidate order, and an entry is null when that
    // candidate has no parameter for position i.
    return ContainerUtil.map(parameters, item -> PhpParamsInspection.getMappedParam(arguments, item, i));
  }

  public static @Nullable Parameter getApplicableParameter(List<Parameter> mappedParameters) {
    // Needs every candidate to map the argument and all of them to agree on one name; if two
    // candidates map index 0 to $x and $y, the result is null.
    if (mappedParameters.contains(null)
        || ContainerUtil.map2Set(mappedParameters, Parameter::getName).size() != 1
    ) {
      return null;
    }
    return ContainerUtil.getFirstItem(mappedParameters);
  }

  public static @Nullable LocalQuickFix getQuickFix(int indexOfLastPositionalArgument, int i, Parameter parameter) {
    // The last positional argument gets a fix labelled with its parameter name, and any earlier
    // argument gets the shared fix that names the whole run.
    return parameter == null || parameter.isVariadic()
           ? null
           : i == indexOfLastPositionalArgument
             ? new PhpAddNameToLastArgumentQuickFix(parameter.getName())
             : PhpAddNameToAllArgumentsStartingFromCurrentQuickFix.INSTANCE;
  }

  public static @NotNull List<List<Parameter>> resolveParameters(ParameterList list) {
    // tryCast yields null when the list's parent is not a ParameterListOwner.
    ParameterListOwner parameterListOwner = ObjectUtils.tryCast(list.getParent(), ParameterListOwner.class);
    return PhpAnnotatorVisitor.resolveFunctions(parameterListOwner).stream()
      .filter(f -> !(f instanceof PhpDocMethod))
      .map(f -> Arrays.asList(f.getParameters()))
      .collect(Collectors.toList());
  }

  public static int getIndexOfLastPositionalArgument(List<PsiElement> arguments) {
    return ContainerUtil.lastIndexOf(arguments, argument -> ParameterListImpl.getNameIdentifier(argument) == null);
  }

  public static void doAddNamedArguments(@NotNull Project project, PsiElement argument) {
    // Assumes the argument is a direct child of an argument list whose parent is a
    // ParameterListOwner, and names are taken from the first resolved function only.
    ParameterList parameterList = (ParameterList)argument.getParent();
    Function function = ContainerUtil.getFirstItem(PhpAnnotatorVisitor.resolveFunctions((ParameterListOwner)parameterList.getParent()));
    assert function != null;
    List<Parameter> parameters = Arrays.asList(function.getParameters());
    List<PsiElement> arguments = Arrays.asList(parameterList.getParameters());
    // The range runs from the chosen argument to the last positional one; when called from the
    // last argument both ends are the same index.
    int startIndex = PhpCodeInsightUtil.getParameterIndex(argument);
    int endIndex = getIndexOfLastPositionalArgument(arguments);
    // All names are looked up before any PSI edit, so mapping sees the unedited argument list, and
    // requireNonNull throws if an index has no parameter.
    List<String> parameterNames = IntStream.rangeClosed(startIndex, endIndex)
      .mapToObj(index -> PhpParamsInspection.getMappedParam(arguments, parameters, index))
      .map(p -> Objects.requireNonNull(p).getName())
      .toList();
    for (int i = startIndex; i <= endIndex; i++) {
      // The colon is inserted before the argument and the name before the colon, producing "name:
      // argument".
      PsiElement colon = parameterList.addBefore(PhpPsiElementFactory.createColon(project), arguments.get(i));
      parameterList.addBefore(PhpPsiElementFactory.createNamedArgumentNameIdentifier(project, parameterNames.get(i - startIndex)), colon);
    }
  }

  /**
   * Inherits applyFix, so it runs the same range logic, but it is only created for the last
   * positional argument, where the range covers that argument alone.
   */
  private static class PhpAddNameToLastArgumentQuickFix extends PhpAddNameToAllArgumentsStartingFromCurrentQuickFix {

    private final String myName;

    private PhpAddNameToLastArgumentQuickFix(String name) {myName = name;}

    @Override
    public @IntentionName @NotNull String getName() {
      return PhpBundle.message("intention.name.add.name.identifier", myName);
    }
  }

  public static class PhpAddNameToAllArgumentsStartingFromCurrentQuickFix extends PsiUpdateModCommandQuickFix {

    /**
     * Stateless, so one shared instance serves every earlier argument.
     */
    private static final PhpAddNameToAllArgumentsStartingFromCurrentQuickFix INSTANCE =
      new PhpAddNameToAllArgumentsStartingFromCurrentQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.name.identifiers.to.all.arguments.starting.from.current");
    }

    @Override
    protected void applyFix(@NotNull Project project,
                            @NotNull PsiElement element,
                            @NotNull ModPsiUpdater updater) {
      doAddNamedArguments(project, element);
    }
  }
}
