/*
 * Builds find-usages handlers for PHP elements and widens the search for methods and fields.
 * Outside highlight mode, a method's overridden or implemented super methods are gathered from the
 * class hierarchy. A stored setting or a dialog then decides whether those are searched instead,
 * and a cancelled dialog yields the null handler. A field's getters and setters count as accessors
 * only if their bodies touch that field and nothing else, and the user is asked whether to include
 * them. isFindUsagesOfBaseMethod sets myBaseMethodPromptCancelled and checkSuperMethods reads it
 * straight after, so the two steps must stay in that order.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.find.FindBundle;
import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesHandlerFactory;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFindUsagesHandlerFactory extends FindUsagesHandlerFactory {

  private final Project myProject;
  /**
   * Created lazily on the first getFindMethodOptions call and reused after that.
   */
  private PhpFindUsagesOptions myFindMethodOptions;
  /**
   * Reset in checkSuperMethods before each prompt and set when the dialog ends in neither Yes nor
   * No.
   */
  private boolean myBaseMethodPromptCancelled;

  public PhpFindUsagesHandlerFactory(Project project) {
    myProject = project;
  }

  @Override
  public boolean canFindUsages(@NotNull PsiElement element) {
    // An invalid element is rejected before the provider is consulted.
    return element.isValid() && new PhpFindUsagesProvider().canFindUsagesFor(element);
  }

  @Override
  public FindUsagesHandler createFindUsagesHandler(@NotNull PsiElement element, @NotNull OperationMode operationMode) {

    // In highlight mode the super-method and accessor logic is skipped, so no dialog opens; such
    // elements fall through to the plain handler at the end.
    if (element instanceof Method && operationMode != OperationMode.HIGHLIGHT_USAGES) {

      Method[] methods = checkSuperMethods((Method)element, FindBundle.message("find.usages.dialog.title"));
      // Several entries happen only when the user picked the base methods and there are two or
      // more, e.g. a method overriding one from class A and implementing one from interface I.
      if (methods.length > 1) {
        return new PhpFindUsagesHandler(element, methods, this);
      }
      // One entry is either the clicked method itself or its single super method; either way the
      // handler is built on that method.
      if (methods.length == 1) {
        return new PhpFindUsagesHandler(methods[0], this);
      }
      // An empty array means the prompt was cancelled, and the null handler runs no search.
      return FindUsagesHandler.NULL_HANDLER;
    }

    if (element instanceof Field && operationMode != OperationMode.HIGHLIGHT_USAGES) {
      PsiElement[] accessors = findAccessors((Field)element);
      // Accessors are looked up first, so the question is only asked when the field has at least
      // one.
      if (accessors.length > 0 && shouldSearchAccessors(((Field)element).getName())) {
        return new PhpFindUsagesHandler(element, PsiElement.EMPTY_ARRAY, accessors, this);
      }
    }

    return new PhpFindUsagesHandler(element, this);
  }

  @Override
  public FindUsagesHandler createFindUsagesHandler(@NotNull PsiElement element, boolean forHighlightUsages) {
    // The boolean overload maps true to HIGHLIGHT_USAGES and false to DEFAULT.
    return createFindUsagesHandler(element, forHighlightUsages ? OperationMode.HIGHLIGHT_USAGES : OperationMode.DEFAULT);
  }

  private static PsiElement[] findAccessors(@NotNull Field field) {
    PhpAccessorsGenerator generator = new PhpAccessorsGenerator(field);
    // Generator candidates survive only if their bodies match the strict shapes checked below;
    // getters come before setters in the result.
    List<Method> getters = ContainerUtil.filter(generator.findGetters(), method -> onlyReturnsField(method, field));
    List<Method> setters = ContainerUtil.filter(generator.findSetters(), method -> onlyAssignsFieldOptionallyFluent(method, field));
    return PsiUtilCore.toPsiElementArray(ContainerUtil.concat(getters, setters));
  }

  private static boolean onlyAssignsFieldOptionallyFluent(@NotNull Method method, @NotNull Field field) {
    Parameter[] parameters = method.getParameters();
    if (parameters.length != 1) return false;

    PsiElement[] statements = getStatements(method);
    // Accepts exactly one statement, the assignment, or two with a fluent return, e.g. `$this->x =
    // $x; return $this;`; `$this->x = $x; $this->y = 1;` fails because its second statement is not
    // a return.
    if (statements.length == 0 || statements.length > 2) return false;

    if (!fieldToParameterAssignment(statements[0], field, parameters[0])) return false;
    if (statements.length < 2) return true;

    PhpReturn fluentReturn = ObjectUtils.tryCast(statements[1], PhpReturn.class);
    return fluentReturn != null && PhpLangUtil.isThisReference(fluentReturn.getArgument());
  }

  private static boolean fieldToParameterAssignment(@NotNull PsiElement statement, @NotNull Field field, @NotNull Parameter parameter) {
    AssignmentExpression assignment = (AssignmentExpression)PhpPsiUtil
      .getChildByCondition(ObjectUtils.tryCast(statement, Statement.class), AssignmentExpression.INSTANCEOF);

    // Both sides are compared by identity: the value must resolve to this very parameter and the
    // target to this very field.
    return assignment != null &&
           resolveParameter(assignment.getValue()) == parameter &&
           resolveField(assignment.getVariable()) == field;
  }

  @Nullable
  private static PsiElement resolveParameter(@Nullable PhpPsiElement value) {
    // Only a bare variable resolves, so a value such as `$x + 1` gives null and the assignment is
    // rejected.
    return value instanceof Variable ? ((Variable)value).resolve() : null;
  }

  private static boolean onlyReturnsField(@NotNull Method method, Field field) {
    Parameter[] parameters = method.getParameters();
    // A getter takes no parameters and consists of one return whose argument is a reference to
    // this field; `return $this->x;` passes, `return $this->x ?? null;` does not.
    if (parameters.length > 0) return false;

    PsiElement[] statements = getStatements(method);
    PhpReturn fieldReturn = statements.length == 1 ? ObjectUtils.tryCast(statements[0], PhpReturn.class) : null;
    return fieldReturn != null && resolveField(fieldReturn.getArgument()) == field;
  }

  private static PsiElement @NotNull [] getStatements(@NotNull Method method) {
    // A method with no body group, such as an abstract one, gives an empty array, which both
    // filters reject.
    GroupStatement body = (GroupStatement)PhpPsiUtil.getChildByCondition(method, GroupStatement.INSTANCEOF);
    return body != null ? body.getStatements() : PsiElement.EMPTY_ARRAY;
  }

  @Nullable
  private static Field resolveField(@Nullable PsiElement argument) {
    FieldReference reference = ObjectUtils.tryCast(argument, FieldReference.class);
    // A reference resolving to anything other than a Field gives null, which never equals the
    // non-null field being compared.
    return reference != null ? ObjectUtils.tryCast(reference.resolve(), Field.class) : null;
  }

  protected boolean shouldSearchAccessors(@NotNull String fieldName) {
    // In unit-test mode the answer is always no, so accessors are never added there.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return false;
    }
    return MessageDialogBuilder.yesNo(PhpBundle.message("find.field.accessors.title"), PhpBundle.message("find.field.accessors.text", fieldName)).show() == Messages.YES;
  }

  private Method @NotNull [] checkSuperMethods(Method method, @Nls String actionString) {
    PhpClass containingClass = method.getContainingClass();
    // Without a containing class there is no hierarchy to walk, so only the method itself is
    // searched.
    if (containingClass == null) {
      return new Method[]{method};
    }
    Collection<Method> superMethods = new ArrayList<>();
    PhpClassHierarchyUtils.processSuperMethods(method, (superMethod, subClass, baseClass) -> {
      // Returning false stops the walk, so no further super methods are collected once the sub
      // class satisfies PhpLangUtil.isObject.
      if (subClass != null && PhpLangUtil.isObject(subClass)) {
        return false;
      }
      superMethods.add(superMethod);
      return true;
    });

    // Holds only the super methods; the clicked method is not part of this list.
    Collection<Method> allMethods = new ArrayList<>(superMethods);
    if (allMethods.isEmpty()) {
      return new Method[]{method};
    }
    String messageBuilder = createWindowMessage(method, containingClass, superMethods);

    myBaseMethodPromptCancelled = false;
    if (isFindUsagesOfBaseMethod(method.getProject(), messageBuilder, actionString)) {
      return allMethods.toArray(Method.EMPTY);
    }
    // Yes searches the super methods, Cancel gives an empty array, and No searches the clicked
    // method alone.
    return myBaseMethodPromptCancelled ? Method.EMPTY : new Method[]{method};
  }

  protected boolean isFindUsagesOfBaseMethod(@NotNull Project project, @NotNull @Nls String message, @NotNull @Nls String title) {
    PhpSmartKeysConfiguration configuration = PhpSmartKeysConfiguration.getInstance();
    // Once "don't ask again" was saved, the stored answer is returned with no dialog, and the
    // cancel flag stays false.
    if (!configuration.isPromptFindUsagesOfBaseMethod()) {
      return configuration.isFindUsagesOfBaseMethod();
    }

    int result = Messages.showYesNoCancelDialog(message, title, PhpBundle.message("find.usages.button.base.method"),
                                                PhpBundle.message("find.usages.button.current.method"), Messages.getCancelButton(), Messages.getQuestionIcon(),
                                                new DialogWrapper.DoNotAskOption.Adapter() {
                                                  @Override
                                                  public void rememberChoice(boolean isSelected, int exitCode) {
                                                    // A choice is remembered only if the checkbox was
                                                    // ticked and exit code 2, the third button, was not
                                                    // used; exit code 0 marks the base-method button.
                                                    if (isSelected) {
                                                      if (exitCode != 2) {
                                                        boolean baseMethod = (exitCode == 0);
                                                        PhpFindUsageCollector.logEventIntoStatistic(project, baseMethod);
                                                        configuration.setPromptFindUsagesOfBaseMethod(false);
                                                        configuration.setFindUsagesOfBaseMethod(baseMethod);
                                                      }
                                                    }
                                                  }
                                                });

    // Both Cancel and the current-method button give false; Cancel is recorded so the caller can
    // drop the search instead of running it on the clicked method alone.
    myBaseMethodPromptCancelled = result != Messages.YES && result != Messages.NO;
    // Exit code 0 is the first button, "base method".
    return 0 == result;
  }

  public PhpFindUsagesOptions getFindMethodOptions() {
    if (myFindMethodOptions == null) {
      myFindMethodOptions = new PhpFindUsagesOptions(myProject);
    }
    return myFindMethodOptions;
  }

  @Nls
  private static String createWindowMessage(@NotNull Method method, @NotNull PhpClass containingClass, Collection<Method> superMethods) {
    Set<String> superClasses = getSuperClassesNames(superMethods);
    // True when every super method's class is an interface, with null classes skipped; this picks
    // "implements" over "overrides" wording.
    boolean allInterfaces = StreamEx.of(superMethods).map(PhpClassMember::getContainingClass).nonNull().allMatch(PhpClass::isInterface);
    // Names come from a HashSet, so their order in the joined text is not fixed, and super methods
    // from the same class yield one name and the singular form.
    String superClassesString = StringUtil.join(superClasses, ",");
    final String key = allInterfaces ? "find.usages.prompt.dialog.implements" : "find.usages.prompt.dialog.overrides";

    // last argument selects the plural form of the message
    return PhpBundle.message(key, method.getName(), containingClass.getName(), superClassesString, superClasses.size() > 1 ? 1 : 0);
  }

  @NotNull
  private static Set<String> getSuperClassesNames(@NotNull Collection<Method> superMethods) {
    Set<String> superClasses = new HashSet<>();
    for (Method superMethod : superMethods) {
      PhpClass containingSuperClass = superMethod.getContainingClass();
      // Checked only when assertions are enabled; super methods are expected to belong to a class,
      // and a null here would fail on getName otherwise.
      assert containingSuperClass != null;
      superClasses.add(containingSuperClass.getName());
    }
    return superClasses;
  }
}
