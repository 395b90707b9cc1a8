/*
 * Walks PHP function and method calls and reports callbacks whose target function, method, field
 * or class does not resolve; callbacks are string or array arguments. Each call is routed by its
 * callee name. Standard callback functions have their first argument checked. Method and field
 * callback functions pair a class argument with a member argument. Other resolvable functions have
 * the arguments checked that are passed to parameters typed callable. Resolution goes through the
 * single PhpCallbackReferenceBase reference a string literal carries, and zero resolve results
 * mean undefined. Problems carry one of three shared quick fixes, each attached only when its
 * isApplicable check passes.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.CodeInsightUtilCore;
import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingAdapter;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandQuickFix;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCallbackFunctionUtil;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpCallbackReferenceBase.PhpClassMemberCallbackReference;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddFieldDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.intentions.PhpDeclareFieldIntention;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inspection to report callbacks that refer to undefined functions, methods, fields or classes.
 */
public final class PhpUndefinedCallbackInspection extends PhpInspection {
  /**
   * Shared fix instances reused for every reported problem; the visitor attaches each one only
   * after its isApplicable check succeeds on the reported element.
   */
  public static final PhpAddMethodFromCallbackQuickFix METHOD_FIX = new PhpAddMethodFromCallbackQuickFix();
  public static final PhpAddFunctionFromCallbackQuickFix FUNCTION_FIX = new PhpAddFunctionFromCallbackQuickFix();
  public static final PhpAddFieldFromCallbackQuickFix FIELD_FIX = new PhpAddFieldFromCallbackQuickFix();

  /**
   * Bound by field name to the first checkbox in getOptionsPane; when true, calls whose name
   * PhpCallbackFunctionUtil.isExistsCallbackFunction accepts are skipped before any argument is
   * looked at.
   */
  public boolean DONT_REPORT_EXISTS_CALLBACKS = true;
  /**
   * Bound to the second checkbox; when true, a parameter counts as callable only if its type holds
   * exactly one type and that type is callable, so a union type is not checked.
   */
  public boolean DONT_REPORT_AMBIGUITY = true;

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    // The anonymous visitor captures holder and isOnTheFly; both visit methods feed
    // checkForCallback, so plain function calls and method calls take the same path.
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        checkForCallback(reference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        checkForCallback(reference);
      }

      // The branches are tried in order and the first match wins: standard callback function,
      // method callback, field callback, any function that is not a class callback function, and
      // last the class callback function, whose argument 0 is checked only as a class name.
      private void checkForCallback(@NotNull FunctionReference reference) {
        final String functionName = reference.getName();
        // A call without a name cannot be classified by name, so it is ignored.
        if (StringUtil.isEmpty(functionName)) {
          return;
        }

        if (DONT_REPORT_EXISTS_CALLBACKS && PhpCallbackFunctionUtil.isExistsCallbackFunction(functionName)) {
          return;
        }

        final PsiElement[] arguments = reference.getParameters();
        // No arguments means nothing to inspect; this check also guarantees that arguments[0]
        // exists for every branch below.
        if (arguments.length == 0) {
          return;
        }

        if (PhpCallbackFunctionUtil.isStandardFunctionCallbackFunction(functionName)) {
          resolveFunctionCallback(arguments[0]);
        }
        else if (PhpCallbackFunctionUtil.isMethodCallbackFunction(reference, 1)) {
          // A class argument with no member argument cannot be checked as a pair, so a
          // one-argument call is skipped.
          if (arguments.length == 1) {
            return;
          }
          resolveMemberCallback(arguments[0], arguments[1], true);
        }
        else if (PhpCallbackFunctionUtil.isFieldCallbackFunction(reference, 1)) {
          if (arguments.length == 1) {
            return;
          }
          resolveMemberCallback(arguments[0], arguments[1], false);
        }
        else if (!PhpCallbackFunctionUtil.isClassCallbackFunction(reference, 0)) {
          // Cheap pre-filter: only string and array literals can be checked as callbacks here, so
          // a call with neither skips the costlier resolve() of the callee.
          boolean canHaveCallbackArguments = false;
          for (PsiElement argument : arguments) {
            if (argument instanceof StringLiteralExpression || argument instanceof ArrayCreationExpression) {
              canHaveCallbackArguments = true;
              break;
            }
          }

          if (!canHaveCallbackArguments) {
            return;
          }
          final PsiElement resolve = reference.resolve();
          if (resolve instanceof Function) {
            final Parameter[] parameters = ((Function)resolve).getParameters();
            // Taking the shorter length skips surplus arguments and parameters without arguments;
            // e.g. 3 parameters and 2 arguments checks indexes 0 and 1 only.
            final int length = Math.min(parameters.length, arguments.length);

            for (int i = 0; i < length; i++) {
              final PsiElement argument = arguments[i];
              if (isCallableParameter(parameters[i], argument, DONT_REPORT_AMBIGUITY)) {
                resolveFunctionCallback(argument);
              }
            }
          }
        }
        else if (hasUnresolvedCallbackReference(arguments[0])) {
          registerClassNotFound(arguments[0]);
        }
      }

      // Returns without a report when the argument cannot be read as a callback or its short name
      // is not a valid PHP function name, so arbitrary strings are not flagged.
      private void resolveFunctionCallback(@NotNull PsiElement argument) {
        final PhpCallbackFunctionUtil.PhpCallbackInfoHolder callback = PhpCallbackFunctionUtil.createCallback(argument);
        if (callback == null || !PhpNameUtil.isValidFunctionName(PhpLangUtil.toShortName(callback.getCallbackText()))) {
          return;
        }

        PsiElement element = callback.getCallbackElement();
        // A member callback holder carries a class element beside the member, so it is checked as
        // a method reference pair; only plain function names are reported here.
        if (callback instanceof PhpCallbackFunctionUtil.PhpMemberCallbackInfoHolder) {
          resolveMemberCallback(((PhpCallbackFunctionUtil.PhpMemberCallbackInfoHolder)callback).getClassElement(), element, true);
        }
        else if (hasUnresolvedCallbackReference(element)) {
          final String text = PhpCodeInsightUtil.toString(element, false);
          if (StringUtil.isNotEmpty(text)) {
            // When the function fix does not apply, the problem is still registered but with an
            // empty fix array.
            final LocalQuickFix[] fixes = FUNCTION_FIX.isApplicable(element)
                                          ? new PhpAddFunctionFromCallbackQuickFix[]{FUNCTION_FIX}
                                          : LocalQuickFix.EMPTY_ARRAY;
            holder.registerProblem(element, PhpBundle.message("inspection.undefined.callback.function", text), fixes);
          }
        }
      }

      // The member is tested first and the class only when the member is not an unresolved string,
      // so at most one problem is registered per class and member pair.
      private void resolveMemberCallback(@NotNull final PsiElement classRef, @NotNull final PsiElement memberRef, boolean isMethodReference) {
        if (hasUnresolvedCallbackReference(memberRef)) {
          final String text = PhpCodeInsightUtil.toString(memberRef, false);
          if (StringUtil.isEmpty(text)) {
            return;
          }
          // An empty FQN means the class itself is unknown, so the report moves to the class
          // string instead of the member; a non-string class expression with no usable type yields
          // no report.
          final String classFqn = checkClassReference(classRef);
          if (StringUtil.isEmpty(classFqn)) {
            if (classRef instanceof StringLiteralExpression) {
              registerClassNotFound(classRef);
            }
            return;
          }

          if (isMethodReference) {
            // Batch runs use a short message without the member and class names.
            final @Nls String message = isOnTheFly
                                        ? PhpBundle.message("inspection.undefined.callback.method", text, classFqn)
                                        : PhpBundle.message("method.ref.not.found");
            final LocalQuickFix[] fixes = METHOD_FIX.isApplicable(memberRef)
                                          ? new PhpAddMethodFromCallbackQuickFix[]{METHOD_FIX}
                                          : LocalQuickFix.EMPTY_ARRAY;
            holder.registerProblem(memberRef, message, fixes);
          }
          else {
            final @Nls String message = isOnTheFly
                                  ? PhpBundle.message("inspection.undefined.callback.field", text, classFqn)
                                  : PhpBundle.message("field.ref.not.found");
            holder.registerProblem(memberRef,
                                   message,
                                   getFixes(memberRef));
          }
        }
        else if (hasUnresolvedCallbackReference(classRef)) {
          registerClassNotFound(classRef);
        }
      }

      // Offers the field fix only when it applies to this member element, otherwise an empty fix
      // array.
      private LocalQuickFix[] getFixes(@NotNull PsiElement memberRef) {
        return FIELD_FIX.isApplicable(memberRef) ? new PhpAddFieldFromCallbackQuickFix[]{FIELD_FIX} : LocalQuickFix.EMPTY_ARRAY;
      }

      // The empty fix array means a missing class gets a report but no quick fix.
      private void registerClassNotFound(@NotNull PsiElement element) {
        final String text = PhpCodeInsightUtil.toString(element, false);
        if (StringUtil.isNotEmpty(text)) {
          holder.registerProblem(element,
                                 PhpBundle.message("inspection.undefined.callback.class", text),
                                 new LocalQuickFix[0]
          );
        }
      }
    };
  }

  /**
   * Returns the FQN of the class the given class reference points to, or null if it cannot be determined.
   */
  @Nullable
  public static String checkClassReference(final @NotNull PsiElement classRef) {
    // For a string, the class is the first result of the literal's single callback reference, so a
    // name resolving to several classes yields the first one's FQN. For other expressions the
    // inferred type is filtered and turned into one resolved type string, and the caller treats an
    // empty result as an unknown class.
    if (classRef instanceof StringLiteralExpression) {
      final PsiReference[] references = classRef.getReferences();
      if (references.length != 1 || !(references[0] instanceof PhpCallbackReferenceBase)) {
        return null;
      }

      final ResolveResult[] resolved = ((PhpCallbackReferenceBase)references[0]).multiResolve(false);
      if (resolved.length == 0) {
        return null;
      }

      final PsiElement classElement = resolved[0].getElement();
      return classElement instanceof PhpClass ? ((PhpClass)classElement).getFQN() : null;
    }
    else {
      final PhpType type = PhpCallbackFunctionUtil.getClassReferenceType(classRef);
      if (type != null) {
        return type.filterPrimitives()
          .filterOut(t -> "\\class-string".startsWith(t))
          .filterOut(PhpType::isResourceOrNumberType)
          .toStringResolved();
      }
    }
    return null;
  }

  /**
   * True only for a string literal whose sole reference is a PhpCallbackReferenceBase with zero
   * resolve results; non-strings, strings with zero or several references, and other reference
   * kinds all count as resolved, so they are never reported.
   */
  public static boolean hasUnresolvedCallbackReference(@NotNull PsiElement element) {
    if (!(element instanceof StringLiteralExpression)) {
      return false;
    }

    final PsiReference[] references = element.getReferences();
    if (references.length != 1 || !(references[0] instanceof PhpCallbackReferenceBase)) {
      return false;
    }

    final ResolveResult[] resolved = ((PhpCallbackReferenceBase)references[0]).multiResolve(false);
    return resolved.length == 0;
  }

  /**
   * Only literal arguments qualify; with ambiguity suppression the parameter type must be a single
   * callable type, otherwise PhpCallbackFunctionUtil.isCallable judges the whole type.
   */
  public static boolean isCallableParameter(@NotNull Parameter parameter, @NotNull PsiElement argument, boolean dontReportAmbiguity) {
    if (!(argument instanceof StringLiteralExpression || argument instanceof ArrayCreationExpression)) {
      return false;
    }

    final PhpType type = parameter.getGlobalType();
    if (dontReportAmbiguity) {
      final Set<String> types = type.getTypes();
      return types.size() == 1 && PhpType.isCallableType(types.iterator().next());
    }

    return PhpCallbackFunctionUtil.isCallable(type);
  }

  /**
   * Creates the missing method in the class the callback names, reusing the declaration fix's
   * template machinery.
   */
  public static class PhpAddMethodFromCallbackQuickFix extends PhpAddMethodDeclarationQuickFix {

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.create.method.from.callback.name");
    }

    @Override
    public void applyFix(final @NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // Builds the method off-tree first, then inserts it under a write action and starts a live
      // template on it; the method body is set up only when that template finishes without being
      // broken off.
      final PsiElement element = descriptor.getPsiElement();
      final PhpClassMemberCallbackReference ref = getOnlyReference(element);
      if (ref == null) {
        return;
      }
      final PhpClass klass = ContainerUtil.getFirstItem(ref.resolveClassReference());
      if (klass == null) {
        return;
      }
      final Method templateMethod = createMethodFromTemplate(element, ref, klass);
      // If the file cannot be made writable nothing is changed.
      if (FileModificationService.getInstance().prepareFileForWrite(klass.getContainingFile())) {
        WriteAction.run(() -> {
          final Method method = (Method)PhpCodeEditUtil.insertClassMember(klass, templateMethod);
          // Post-processing may replace the inserted PSI, so the template must run on the element
          // returned here rather than on method.
          final Method inserted = CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(method);

          PhpAddFieldDeclarationQuickFix.runTemplate(inserted, createMethodTemplate(inserted), new TemplateEditingAdapter() {
            @Override
            public void templateFinished(@NotNull Template template, boolean brokenOff) {
              if (!brokenOff) {
                PhpCodeEditUtil.setupMethodBody(project);
              }
            }
          });
        });
      }
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project,
                                                         @NotNull ProblemDescriptor descriptor) {
      // The preview only shows the new method text as a diff against an empty string, labelled
      // with the class file name; nothing is inserted.
      final PsiElement element = descriptor.getPsiElement();
      final PhpClassMemberCallbackReference ref = getOnlyReference(element);
      if (ref == null) {
        return IntentionPreviewInfo.EMPTY;
      }
      final PhpClass klass = ContainerUtil.getFirstItem(ref.resolveClassReference());
      final Method templateMethod = createMethodFromTemplate(element, ref, klass);
      return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, klass.getContainingFile().getName(), "",
                                                 templateMethod.getText());
    }
    
    /**
     * The method name comes from the reference and static-ness from how the class was referenced;
     * parameters are taken from the call site.
     */
    private @NotNull Method createMethodFromTemplate(PsiElement element,
                                                     PhpClassMemberCallbackReference ref,
                                                     PhpClass klass) {
      final String parameters = createParameters(element);
      final String methodName = ref.getClassMemberName();
      return createMethodFromTemplate(element, parameters, methodName, ref.isStaticRef(), klass);
    }

    @Override
    public boolean isApplicable(@NotNull PsiElement element) {
      // Requires a single class member callback reference, a non-empty member name and exactly one
      // resolved class before the base checks run.
      final PhpClassMemberCallbackReference ref = getOnlyReference(element);
      if (ref == null) {
        return false;
      }

      final String methodName = ref.getClassMemberName();
      if (StringUtil.isEmpty(methodName)) {
        return false;
      }
      if (ref.resolveClassReference().size() != 1) {
        return false;
      }

      return super.isApplicable(element);
    }

    @Nullable
    public static PhpClassMemberCallbackReference getOnlyReference(@NotNull PsiElement element) {
      final PsiReference[] references = element.getReferences();
      return references.length == 1 && references[0] instanceof PhpClassMemberCallbackReference
             ? (PhpClassMemberCallbackReference)references[0]
             : null;
    }

    /**
     * Builds one parameter per element of the array literal passed right after the callback
     * argument, each named by PhpNameSuggestionUtil plus its index; e.g. three elements give three
     * comma-separated names ending in 0, 1 and 2. Without such an array the result is "()".
     */
    protected @NotNull String createParameters(@NotNull PsiElement element) {
      final PsiElement arguments = PhpPsiUtil.getParentByCondition(element, false, PhpCallbackFunctionUtil.FUNCTION_ARGUMENT);

      final StringBuilder builder = new StringBuilder("(");
      if (arguments instanceof PhpPsiElement) {
        final PsiElement nextParameter = ((PhpPsiElement)arguments).getNextPsiSibling();
        // The same-parent test keeps the sibling within the same call's argument list.
        if (nextParameter != null && nextParameter.getParent() == arguments.getParent() &&
            nextParameter instanceof ArrayCreationExpression) {
          int i = 0;
          for (PsiElement value : nextParameter.getChildren()) {

            if (i > 0) {
              builder.append(",");
            }

            final PsiElement content = PhpCallbackFunctionUtil.getArrayValueContent(value);
            builder.append("$").append(PhpNameSuggestionUtil.parameterNameByElement(content)).append(i);
            i++;
          }
        }
      }
      builder.append(")");
      return builder.toString();
    }
  }

  /**
   * Adds the missing field through a ModCommand instead of editing PSI directly.
   */
  public static class PhpAddFieldFromCallbackQuickFix extends ModCommandQuickFix {

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.create.field.from.callback.name");
    }

    @Override
    public @NotNull ModCommand perform(final @NotNull Project project, final @NotNull ProblemDescriptor descriptor) {
      final PsiElement element = descriptor.getPsiElement();
      final PhpClassMemberCallbackReference ref = PhpAddMethodFromCallbackQuickFix.getOnlyReference(element);
      if (ref == null) {
        return ModCommand.nop();
      }
      // The visitor offers this fix only after isApplicable found exactly one resolved class,
      // which this call depends on.
      final PhpClass klass = ref.resolveClassReference().iterator().next();
      final String fieldName = ref.getClassMemberName();
      if (fieldName == null) {
        return ModCommand.nop();
      }
      // A class file outside the project content yields an error command instead of an edit.
      if (!ModuleUtilCore.projectContainsFile(project, klass.getContainingFile().getVirtualFile(), false)) {
        return ModCommand.error(PhpBundle.message("the.original.class.0.does.not.belong.to.the.project.and.cannot.be.modified", klass.getName()));
      }
      // Settings are read before the update; the visibility comes from code style, and the field
      // is static when the callback refers to the class statically.
      final PhpCodeStyleSettings settings = CodeStyle.getSettings(project).getCustomSettings(PhpCodeStyleSettings.class);
      return ModCommand.psiUpdate(
        klass,
        (c, updater) -> {
          final PhpModifier modifier = PhpModifier.instance(settings.FIELDS_DEFAULT_VISIBILITY, PhpModifier.Abstractness.IMPLEMENTED,
                                                            ref.isStaticRef() ? PhpModifier.State.STATIC : PhpModifier.State.DYNAMIC);

          // Inside the updater c is the editable copy of klass, so the field type and the
          // insertion both target c.
          var field = PhpPsiElementFactory.createClassField(project, modifier, false, fieldName, null,
                                                            PhpRefactoringUtil.createFieldTypeDeclaration(project, null, c));
          var inserted = (PhpPsiElement)PhpCodeEditUtil.insertClassMemberWithPhpDoc(c, field, null);

          // The template lets the user adjust the inserted field in the editor.
          PhpDeclareFieldIntention.createFieldTemplate(updater, inserted);
        }
      );
    }

    /**
     * Same gate as the method fix apart from the base checks: single reference, non-empty name,
     * exactly one class.
     */
    public boolean isApplicable(@NotNull PsiElement element) {
      final PhpClassMemberCallbackReference ref = PhpAddMethodFromCallbackQuickFix.getOnlyReference(element);
      if (ref == null) {
        return false;
      }
      final String fieldName = ref.getClassMemberName();
      if (StringUtil.isEmpty(fieldName)) {
        return false;
      }
      final Collection<PhpClass> classes = ref.resolveClassReference();
      return classes.size() == 1;
    }
  }

  /**
   * Creates a top-level function instead of a method, inheriting createParameters from the method
   * fix.
   */
  public static class PhpAddFunctionFromCallbackQuickFix extends PhpAddMethodFromCallbackQuickFix {

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.create.function.from.callback.family.name");
    }

    @Override
    public @NotNull String getName() {
      return PhpBundle.message("quickfix.create.function.from.callback.name");
    }

    @Override
    public void applyFix(final @NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The function uses the short name and is added after the nearest enclosing scope in that
      // scope's parent; without a scope nothing is inserted.
      final PsiElement element = descriptor.getPsiElement();
      final String functionFqn = PhpCallbackFunctionUtil.getCallbackString(element);
      if (StringUtil.isEmpty(functionFqn)) {
        return;
      }

      final String functionName = PhpLangUtil.toShortName(functionFqn);
      final Function function = PhpPsiElementFactory.createFunction(project,
                                                                    "function " + functionName + createParameters(element) + "{}");
      final PsiElement scope = getElementScope(element);
      if (scope != null) {
        scope.getParent().addAfter(function, scope);
      }
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project,
                                                         @NotNull ProblemDescriptor descriptor) {
      // Calls the declaration fix's base preview, skipping the method fix's own preview, which
      // needs a class.
      return super.generatePreviewBase(project, descriptor);
    }

    @Override
    public boolean startInWriteAction() {
      // applyFix edits PSI directly, so it has to run inside a write action.
      return true;
    }

    @Override
    public boolean isApplicable(@NotNull PsiElement element) {
      // The fix uses the short name, so it is offered only when the enclosing namespace matches
      // the callback's namespace, where the new function will be found.
      final String functionFqn = PhpCallbackFunctionUtil.getCallbackString(element);
      if (StringUtil.isEmpty(functionFqn)) {
        return false;
      }

      final String namespace = PhpLangUtil.getParentQualifiedName(functionFqn);
      if (!isCalledFromTheSameNamespace(element, namespace)) {
        return false;
      }

      return true;
    }

    /**
     * Outside any namespace block only a global name matches, i.e. an empty namespace or "\\".
     */
    private static boolean isCalledFromTheSameNamespace(@NotNull PsiElement element, @NotNull String namespace) {
      final PhpNamespace elementNamespace = PhpPsiUtil.getParentOfClass(element, true, PhpNamespace.class);
      if (elementNamespace == null) {
        return StringUtil.isEmpty(namespace) || StringUtil.equals(namespace, "\\");
      }

      final String originalNamespace = elementNamespace.getNamespaceName();
      return PhpLangUtil.equalsClassNames(originalNamespace, namespace);
    }

    /**
     * Scopes are tried as class, then function, then control statement, then statement, each the
     * nearest strict ancestor; e.g. a callback inside a method returns its class, so the function
     * goes after the class.
     */
    private static @Nullable PsiElement getElementScope(@NotNull PsiElement element) {
      final PsiElement clazz = PhpPsiUtil.getParentOfClass(element, true, PhpClass.class);
      if (clazz != null) {
        return clazz;
      }

      final PsiElement function = PhpPsiUtil.getParentOfClass(element, true, Function.class);
      if (function != null) {
        return function;
      }

      final PsiElement controlStatement = PhpPsiUtil.getParentOfClass(element, true, ControlStatement.class);
      if (controlStatement != null) {
        return controlStatement;
      }

      return PhpPsiUtil.getParentOfClass(element, true, Statement.class);
    }
  }

  /**
   * The checkbox ids must match the option field names exactly, since the pane binds to the fields
   * by those names.
   */
  @Override
  public @NotNull OptPane getOptionsPane() {
    return OptPane.pane(
      OptPane.checkbox("DONT_REPORT_EXISTS_CALLBACKS", PhpBundle.message("inspection.undefined.callback.dont.report.exist.checkbox")),
      OptPane.checkbox("DONT_REPORT_AMBIGUITY", PhpBundle.message("inspection.undefined.callback.dont.report.ambiguity.checkbox"))
    );
  }
}
