/*
 * Converts a PHP instance method into a static one and rewrites its call sites to match.
 * findUsages collects the method's references, and preprocessUsages checks that the affected files
 * are writable and gathers conflicts. performRefactoring then rewrites every call first, while the
 * original method is still in the tree, and only after that replaces the method. The rewrite
 * appends an object parameter and/or one parameter per selected field, updates the PHPDoc, adds
 * the static modifier and redirects `$this` and field accesses to those parameters. Static helpers
 * expose the same steps with default settings, or with no change to the parameters.
 */
package com.jetbrains.php.refactoring.makeStatic;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageSearcher;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the refactoring for one method using settings chosen beforehand; the static members also
 * serve callers that have no processor instance.
 */
public class PhpMakeStaticProcessor extends BaseRefactoringProcessor {
  /**
   * Decides whether the object and/or selected fields become parameters, and what those parameters
   * are named; refactorUsages and fixDoc also read the original method's class from it.
   */
  @NotNull
  private final PhpMakeStaticSettings mySettings;
  /**
   * The method as it is before the refactoring; it is replaced in the tree only at the end of
   * performRefactoring.
   */
  @NotNull
  private final Method myMethod;

  protected PhpMakeStaticProcessor(@NotNull final Project project,
                                   @NotNull final Method method,
                                   @NotNull final PhpMakeStaticSettings settings) {
    super(project);
    myMethod = method;
    mySettings = settings;
  }

  @NotNull
  public static Method doMakeStatic(@NotNull Project project, @NotNull final Method input, @NotNull final PhpMakeStaticSettings settings) {
    // When the object is passed, the new parameter is typed with the containing class. For class
    // Foo and object name "instance" the text is "Foo $instance". Without a class the parameter is
    // untyped.
    if (settings.isPassedByObject()) {
      final PhpClass clazz = input.getContainingClass();

      final Parameter parameter = clazz == null
                                  ? PhpPsiElementFactory.createParameter(project, settings.getObjectName())
                                  : PhpPsiElementFactory.createComplexParameter(project, clazz.getName() + " $" + settings.getObjectName());
      PhpChangeSignatureProcessor.appendParameterToParameterList(input, parameter);
    }

    if (settings.isPassedByFields()) {
      // Each selected field adds a trailing parameter named by its info, in the order the settings
      // return them.
      for (PhpMakeStaticParameterInfo info : settings.getSelectedParameterInfos()) {
        PhpChangeSignatureProcessor.appendParameterToParameterList(input, PhpPsiElementFactory.createParameter(project, info.name));
      }
    }

    // Runs on the input before the static modifier is added, so the appended parameters are
    // already present when the PHPDoc is adjusted.
    fixDoc(project, input, settings);

    // May return the input itself, changed in place, or a new detached method built from its text;
    // everything below works on whichever is returned.
    final Method output = makeStaticMethod(project, input);

    final List<FieldReference> fieldReferences = new ArrayList<>();

    // Field references are only collected here and rewritten after the walk. The check on the
    // class reference runs before super visits the children, so it still sees the original
    // receiver before the variable visitor below rewrites `$this`.
    output.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        PhpExpression classReference = fieldReference.getClassReference();
        if (classReference != null && PhpLangUtil.isClassNameSpecial(classReference.getName())) {
          fieldReferences.add(fieldReference);
        }

        super.visitPhpFieldReference(fieldReference);
      }

      @Override
      public void visitPhpVariable(Variable variable) {
        // Every `$this` becomes the object parameter, but only when the object is passed;
        // otherwise `$this` is left as it is.
        if (settings.isPassedByObject() && variable.getName().equals("this") && settings.isPassedByObject()) {
          variable.replace(PhpPsiElementFactory.createVariable(project, settings.getObjectName(), true));
        }
        super.visitPhpVariable(variable);
      }
    });

    // A field that matches a selected parameter becomes that variable, so `$this->count` with a
    // selected field named count becomes `$count`. Otherwise, if the object is passed with name
    // "instance", it becomes `$instance->count`. If neither applies, the reference is left
    // unchanged.
    for (FieldReference fieldReference : fieldReferences) {
      final String fieldReferenceName = fieldReference.getName();
      if (fieldReferenceName == null) {
        continue;
      }

      final PhpMakeStaticParameterInfo parameterInfo = findParameterInfo(fieldReferenceName, settings);

      if (parameterInfo != null) {
        fieldReference.replace(
          PhpPsiElementFactory.createVariable(fieldReference.getProject(), parameterInfo.name, true));
      }
      else if (settings.isPassedByObject()) {
        fieldReference.replace(PhpPsiElementFactory
                                 .createFieldReference(project, settings.getObjectName(), fieldReferenceName, true));
      }
    }

    return output;
  }

  @NotNull
  public static Method doMakeStaticWithDefaultSettings(@NotNull Project project, @NotNull Method method, @NotNull UsageInfo @NotNull [] usages) {
    PhpMakeStaticSettingsBatch settings = createDefaultSettings(method);
    refactorUsages(project, usages, settings, method);
    return (Method)method.replace(doMakeStatic(project, method, settings));
  }

  @NotNull
  public static PhpMakeStaticSettingsBatch createDefaultSettings(@NotNull Method method) {
    final PhpMakeStaticSettingsBatch.MakeStaticSettingsBuilder settingsBuilder =
      new PhpMakeStaticSettingsBatch.MakeStaticSettingsBuilder().setPassedByFields(false);
    if (PhpMakeStaticHandler.processInternalUsages(method).isObjectIsNeeded()) {
      // The object name must not clash with an existing parameter or with any variable used in the
      // method, so it is derived from "instance" and checked against both sets.
      final Set<String> occupiedNames = ContainerUtil.union(
        ContainerUtil.map2Set(method.getParameters(), parameter -> parameter.getName()),
        ContainerUtil.map2Set(PsiTreeUtil.collectElementsOfType(method, Variable.class), variable -> ((PhpNamedElement)variable).getName()));
      settingsBuilder.setPassedByObject(true).setObjectName(PhpNameUtil.unique("instance","","",occupiedNames::contains));
    }
    PhpMakeStaticSettingsBatch settings = settingsBuilder.build();
    // The method is stored on the settings because fixDoc and refactorUsages read the containing
    // class through settings.getMethod().
    settings.setMethod(method);
    return settings;
  }

  @NotNull
  public static Method makeStaticMethod(@NotNull Project project, @NotNull final Method input) {
    PhpPsiElement modifierList = (PhpPsiElement)PhpPsiUtil.getChildByCondition(input, PhpModifierList.class::isInstance);
    if (modifierList != null && modifierList.getTextLength() > 0) {
      PhpModifierList newModifierList =
        PhpPsiElementFactory.createFirstFromText(project, PhpModifierList.class, "class A {" + modifierList.getText() + " static function f(){}}");
      if (newModifierList != null) {
        modifierList.replace(newModifierList);
        return input;
      }
    }
    return PhpPsiElementFactory.createMethod(project, "static " + input.getText());
  }

  private static void fixDoc(@NotNull Project project, @NotNull Method input,
                              @NotNull PhpMakeStaticSettings settings) {
    PhpDocComment original = input.getDocComment();
    // Passing fields adds parameters that need @param tags, so an empty doc comment is inserted
    // first when the method has none.
    if (original == null && settings.isPassedByFields()) {
      final PhpDocComment docComment =
        PhpPsiElementFactory.createFromText(project, PhpDocComment.class, "<?php /**\n*/");
      assert docComment != null;
      PhpCodeEditUtil.insertDocCommentBeforeAndGetTextRange(input, docComment);
    }
    // Applies the change-signature PHPDoc update to the method with its appended parameters,
    // before the object's tag is retyped below.
    PhpChangeSignatureUsageProcessor.fixPhpDoc(input, false);

    PhpDocComment docComment = input.getDocComment();

    PhpClass containingClass = settings.getMethod().getContainingClass();
    if (docComment != null) {
      // The object's @param tag is replaced only when it already exists and the class is known.
      // The new tag reads "@param Foo $instance" for class Foo.
      final PhpDocParamTag tagByName = docComment.getParamTagByName(settings.getObjectName());
      if (containingClass != null) {
        final PhpDocParamTag docParamTag =
          PhpPsiElementFactory.createFromText(project, PhpDocParamTag.class, "/** @param " + containingClass.getName() + " $" + settings.getObjectName() + "\n");
        if (docParamTag != null && tagByName != null) {
          tagByName.replace(docParamTag);
        }
      }
    }
  }

  /**
   * Linear search over the selected fields by name. It returns the first match, or null when
   * nothing matches or nothing is selected.
   */
  public static PhpMakeStaticParameterInfo findParameterInfo(String fieldReferenceName, PhpMakeStaticSettings settings) {
    for (PhpMakeStaticParameterInfo info : settings.getSelectedParameterInfos()) {
      if (info.getName().equals(fieldReferenceName)) {
        return info;
      }
    }
    return null;
  }

  private static void refactorUsages(@NotNull Project project,
                                     @NotNull UsageInfo @NotNull [] usages,
                                     @NotNull PhpMakeStaticSettings settings,
                                     Method method) {
    // Each call is turned into a change-signature usage and then gets extra arguments that depend
    // on its own receiver.
    List<PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo> newUsages = new ArrayList<>();
    PhpMethodDescriptor methodDescriptor = new PhpMethodDescriptor(method);
    List<PhpParameterInfo> allParams = methodDescriptor.getParameters();
    // The "placeholder" argument text is used only to build the change info passed to
    // constructCallUsageInfo below; the arguments actually written come from the per-call lists
    // further down.
    allParams.addAll(PhpMakeStaticDialog.getAllParametersList(settings, "placeholder"));

    PhpChangeInfo phpChangeInfo = new PhpChangeInfo(methodDescriptor,
                                                    allParams.toArray(new PhpParameterInfo[0]),
                                                    methodDescriptor.getVisibility(),
                                                    methodDescriptor.getName(),
                                                    methodDescriptor.getReturnTypeText(),
                                                    new HashSet<>(),
                                                    false,
                                                    false);
    /*
    Construct new UsageInfo corresponding with PhpChangeSignatureUsageProcessor usage info structure
    with adding static call corrections
     */
    for (UsageInfo usage : usages) {
      PsiElement element = usage.getElement();
      // Only method calls are rewritten; usages of any other kind are skipped.
      if (element instanceof MethodReference) {
        newUsages.add(PhpChangeSignatureUsageSearcher.constructCallUsageInfo((MethodReference)element, phpChangeInfo, false));
      }
    }

    for (PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo newUsage : newUsages) {
      // The parameter list is fetched again for each call so that the arguments added for one
      // receiver are built fresh for each call.
      allParams = methodDescriptor.getParameters();
      PsiElement usageElement = newUsage.getElement();
      if (usageElement instanceof MethodReference) {
        MethodReference methodReference = (MethodReference)usageElement;

        // For a static-style call, `$this` is passed as the object only when classReferenceSpecial
        // holds for the containing class. Any other static call gets no extra arguments.
        if (methodReference.isStatic()) {
          final PhpClass containingClass = settings.getMethod().getContainingClass();
          if (containingClass != null && classReferenceSpecial(methodReference, containingClass)) {
            allParams.addAll(PhpMakeStaticDialog.getAllParametersList(settings, "$this"));
          }
        }
        else {
          // For an instance call the receiver's text becomes the argument, so `$foo->bar()` passes
          // `$foo` into the new parameters.
          final PhpExpression classReference = methodReference.getClassReference();
          if (classReference != null) {
            allParams.addAll(PhpMakeStaticDialog.getAllParametersList(settings, classReference.getText()));
          }
        }

        newUsage.process(new PhpChangeInfo(methodDescriptor,
                                           allParams.toArray(new PhpParameterInfo[0]),
                                           methodDescriptor.getVisibility(),
                                           methodDescriptor.getName(),
                                           methodDescriptor.getReturnTypeText(),
                                           new HashSet<>(),
                                           false,
                                           false),
                         false);

        // The arguments are updated first, then the `->` call is turned into a `::` call on the
        // class.
        makeStaticCall(project, methodReference);
      }
    }
  }

  /**
   * True when the call resolves to a class member and either the call's name is "parent" or "self"
   * or the member belongs to the given class. An unresolved call always gives false.
   */
  private static boolean classReferenceSpecial(@NotNull MethodReference methodRef, @NotNull final PhpClass clazz) {
    PsiElement resolvedElement = methodRef.resolve();
    return resolvedElement instanceof PhpClassMember &&
           ("parent".equals(methodRef.getName()) ||
            "self".equals(methodRef.getName()) ||
            clazz.equals(((PhpClassMember)resolvedElement).getContainingClass()));
  }

  @Nullable
  public static PsiReference getClassReference(PhpExpression classReference) {
    // Works only on member references such as `$obj->field`, where it returns the reference of
    // `$obj`. Any other expression, or a member reference without a class reference, gives null.
    if (classReference instanceof MemberReference) {
      PhpExpression reference = ((MemberReference)classReference).getClassReference();
      if (reference != null) {
        return reference.getReference();
      }
    }
    return null;
  }

  private static void makeStaticCall(@NotNull Project project, @NotNull final MethodReference methodReference) {
    // Calls that cannot be converted stay as they are.
    MethodReference replacement = createStaticReplacement(project, methodReference);
    if (replacement != null) {
      methodReference.replace(replacement);
    }
  }

  /**
   * Converts only the calls and the modifier. No parameters are added and the PHPDoc is not
   * touched.
   */
  public static Method doMakeStaticMethod(@NotNull Project project, Method method) {
    findReferences(method).forEach(reference -> {
      if (reference instanceof MethodReference) {
        makeStaticCall(project, (MethodReference)reference);
      }
    });
    return (Method)method.replace(makeStaticMethod(project, method));
  }

  public static MethodReference createStaticReplacement(@NotNull Project project, @NotNull final MethodReference methodReference) {
    PhpExpression classReference = methodReference.getClassReference();
    // Receivers that are themselves member accesses, such as `$a->b->m()`, or that have no
    // reference, are not converted and give null.
    if (classReference != null && !(classReference instanceof MemberReference)) {
      PsiReference reference = classReference.getReference();
      if (reference != null) {
        PsiElement resolved = methodReference.resolve();

        // The class is taken from the resolved method. If the call doesn't resolve to something
        // inside a class, no replacement is made.
        PhpClass resolve = PhpPsiUtil.getParentOfClass(resolved, PhpClass.class);

        final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(methodReference);

        if (resolve != null) {
          String name = resolve.getName();
          String aliasName = null;
          if (scopeForUseOperator != null) {
            // Looks through the use statements in scope so the call uses the name under which the
            // class is imported. If several imports match, the last one wins, and its alias is
            // preferred over its name.
            List<PhpUseList> imports = PhpCodeInsightUtil.collectImports(scopeForUseOperator);
            for (PhpUseList list : imports) {
              PhpUse[] declarations = list.getDeclarations();
              for (PhpUse declaration : declarations) {
                if (PhpLangUtil.equalsClassNames(declaration.getFQN(),
                                                 resolve.getFQN())) {
                  name = declaration.getName();
                  aliasName = declaration.getAliasName();
                }
              }
            }
          }

          // Keeps the call text that follows the first child's next non-whitespace sibling, puts
          // the class name or alias in front of it, and changes the first "->" to "::". Without
          // such a sibling, null is returned.
          PsiElement siblingIgnoreWhitespace = PhpPsiUtil.getNextSiblingIgnoreWhitespace(methodReference.getFirstChild(), false);
          if (siblingIgnoreWhitespace != null) {
            String methodCallText = methodReference.getText()
              .substring(siblingIgnoreWhitespace.getTextRange().getEndOffset() - methodReference.getTextOffset());
            String newMethodReferenceText = (aliasName == null ? name : aliasName) + methodCallText;
            newMethodReferenceText = newMethodReferenceText.replaceFirst("->", "::");
            return PhpPsiElementFactory.createMethodReference(project, newMethodReferenceText);
          }
        }
      }
    }
    return null;
  }

  @NotNull
  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo @NotNull [] usages) {
    // The usage view lists the original method as the single processed element and shows the
    // counts of references to be changed.
    return new UsageViewDescriptor() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return new PsiElement[]{myMethod};
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.make.method.static.method.converts.method.to.static");
      }

      @NotNull
      @Override
      public String getCodeReferencesText(int usagesCount, int filesCount) {
        return PhpBundle.message("refactoring.make.method.static.references.to.be.changed",
                                 UsageViewBundle.getReferencesString(usagesCount, filesCount));
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    // Each reference found becomes one usage anchored on its element. Whether an element is a
    // method call is checked only when the usages are processed.
    List<UsageInfo> result = new ArrayList<>();
    for (PsiReference reference : findReferences(myMethod)) {
      PsiElement element = reference.getElement();
      result.add(new UsageInfo(element));
    }
    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @NotNull
  public static Collection<PsiReference> findReferences(@NotNull Method method) {
    // Reference search is shared with the move-member refactoring.
    return PhpMoveMemberProcessor.findReferences(method);
  }

  @Override
  protected void performRefactoring(@NotNull UsageInfo @NotNull [] usages) {
    // Calls are rewritten while myMethod is still the original, because constructing the usage
    // infos and resolving each call rely on it. The method is replaced only afterwards.
    refactorUsages(myProject, usages, mySettings, myMethod);
    final Method newStaticMethod = doMakeStatic(myProject, myMethod, mySettings);
    myMethod.replace(newStaticMethod);
    // The PHPDoc update runs again on the result of doMakeStatic after the original has been
    // replaced.
    PhpChangeSignatureUsageProcessor.fixPhpDoc(newStaticMethod, false);
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    final UsageInfo[] usages = refUsages.get();
    // A file holding several usages is added once per usage; the read-only check takes the whole
    // collection.
    final Collection<PsiFile> affectedFiles = new ArrayList<>();
    for (UsageInfo usage : usages) {
      final PsiElement methodReference = usage.getElement();
      if (methodReference != null) {
        final PsiFile containingFile = methodReference.getContainingFile();
        affectedFiles.add(containingFile);
      }
    }
    // Returning false stops the refactoring when any affected file cannot be made writable.
    if (!CommonRefactoringUtil.checkReadOnlyStatusRecursively(myProject, affectedFiles, true)) {
      return false;
    }

    // The conflict checks cover the method's own body, each usage, the chosen settings and
    // overriding. showConflicts decides whether the refactoring goes on.
    PhpMakeStaticConflicts conflicts = new PhpMakeStaticConflicts(myMethod);
    conflicts.checkInternalReferences(myMethod, mySettings);
    conflicts.checkUsagesForConflicts(refUsages.get(), mySettings);
    conflicts.checkSettings(mySettings);
    conflicts.checkOverriding(myMethod);

    return showConflicts(conflicts.getConflicts(), usages);
  }

  @Override
  @NotNull
  protected String getCommandName() {
    // Names the command shown for the refactoring, for example in undo history.
    return PhpBundle.message("command.name.make.method.static");
  }
}
