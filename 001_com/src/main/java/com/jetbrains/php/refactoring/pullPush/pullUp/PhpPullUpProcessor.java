/*
 * Pulls selected members of a PHP class up into a parent class or interface, then optionally adds
 * implementations of the moved methods to concrete subclasses. findUsages turns the target into a
 * single usage wrapping the superclass, or none when it is null. preprocessUsages checks the
 * source members and that target for conflicts and shows them. performRefactoring then moves the
 * members and, when requested, generates overriding methods through addMethodToSubclasses, which
 * walks direct subclasses, descends through interfaces, and imports the class references each
 * generated method needs.
 */
package com.jetbrains.php.refactoring.pullPush.pullUp;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseProcessor;
import com.jetbrains.php.refactoring.pullPush.pushDown.PhpPushDownProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPullUpProcessor extends PhpPullPushBaseProcessor {
  private final static Logger LOG = Logger.getInstance(PhpPushDownProcessor.class);
  private final PhpClass mySuperClass;
  private final boolean myAddMethodsImplementation;

  public PhpPullUpProcessor(@NotNull Project project,
                            @NotNull PhpClass clazz,
                            @Nullable PhpClass superClazz,
                            boolean addMethodsImplementation,
                            Collection<PhpMemberInfo> selectedMemberInfos) {
    super(project, clazz, selectedMemberInfos);
    // superClazz may be null, in which case findUsages yields no usages.
    mySuperClass = superClazz;
    myAddMethodsImplementation = addMethodsImplementation;
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptor() {
      @Override
      public PsiElement @NotNull [] getElements() {
        // No source elements are listed in the usage view; only the header and reference texts are
        // supplied.
        return PsiElement.EMPTY_ARRAY;
      }

      @Override
      public String getProcessedElementsHeader() {
        return RefactoringBundle.message("pull.members.up.title");
      }

      @Override
      @NotNull
      public String getCodeReferencesText(int usagesCount, int filesCount) {
        return RefactoringBundle.message("members.to.be.pulled.up", UsageViewBundle.getReferencesString(usagesCount, filesCount));
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    if (mySuperClass != null) {
      // The superclass is the sole usage; performRefactoring reads it back as the target class.
      return new UsageInfo[] {new UsageInfo(mySuperClass)};
    }
    return UsageInfo.EMPTY_ARRAY;
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> ref) {
    UsageInfo[] usages = ref.get();
    // Conflicts are gathered first for the selected members against the chosen superclass, then
    // for each usage's class as a target.
    final PhpPullUpConflicts conflicts = new PhpPullUpConflicts(myClass, mySelectedMemberInfos);
    conflicts.checkForConflicts(mySuperClass);
    for (UsageInfo usage : usages) {
      PhpClass clazz = (PhpClass)usage.getElement();
      LOG.assertTrue(clazz != null);
      conflicts.checkTargetClassConflicts(clazz);
    }
    // The result of showConflicts decides whether the refactoring goes on to performRefactoring.
    return showConflicts(conflicts.getConflicts(), usages);
  }

  @Override
  protected void performRefactoring(UsageInfo @NotNull [] usages) {
    List<PhpClassMember> members = getSelectedMembers();
    // Exactly one usage is expected here, namely the superclass produced by findUsages.
    LOG.assertTrue(usages.length == 1);
    PhpClass targetClass = (PhpClass)usages[0].getElement();
    LOG.assertTrue(targetClass != null);
    // The selected members are cut from the source and moved into the target; the boolean passed
    // is false when the target is an interface.
    List<PsiElement> movedMembers = PhpMoveClassMemberBase.getInstance(targetClass, true).cutAndMove(members, !targetClass.isInterface());

    if (myAddMethodsImplementation) {
      // Only Method elements among the moved members are collected for stub generation.
      List<Method> methodDeclarations = new ArrayList<>();
      for (PsiElement member : movedMembers) {
        if (member instanceof Method) {
          methodDeclarations.add((Method)member);
        }

        addMethodToSubclasses(targetClass, methodDeclarations);
      }
    }
  }

  private void addMethodToSubclasses(@NotNull PhpClass clazz, @NotNull List<Method> methods) {
    // Only direct subclasses are visited here; deeper classes are reached through the recursive
    // call for interface subclasses.
    Collection<PhpClass> subclasses = PhpClassHierarchyUtils.getDirectSubclasses(clazz);
    for (Method method : methods) {
      for (PhpClass subclass : subclasses) {
        // The overriding text is built per subclass because it depends on that subclass; doc
        // comments are copied when the method is abstract.
        String methodCode = PhpCodeUtil.createOverridingMethodText(subclass, method, PhpDocCreationOption.COPY_IF_ABSTRACT, false);
        // An interface cannot hold method implementations, so add them to the interface's subclasses instead.
        if (subclass.isInterface()) {
          addMethodToSubclasses(subclass, methods);
        }
        else if (!subclass.isAbstract() && !PhpCodeUtil.isImplemented(subclass, method)) {
          // The resolver gathers class references used by the original method so they can be
          // imported into the subclass's scope once the new code is inserted.
          PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
          referenceResolver.processElement(method);
          // A regular method is recreated from the generated text and inserted as a member of the
          // subclass.
          if (!(method instanceof PhpDocMethod)) {
            Method newMethod = PhpPsiElementFactory.createMethod(myProject, methodCode);
            PsiElement insertedMember = PhpCodeEditUtil.insertClassMember(subclass, newMethod);
            referenceResolver.importReferences(getScopeHolder(subclass), insertedMember);
          }
          else {
            // For a PhpDocMethod, its parent element is inserted before the subclass instead of a
            // member inside it.
            PsiElement element = PhpCodeEditUtil.insertDocMethodBeforeClass(subclass, method.getParent());
            referenceResolver.importReferences(getScopeHolder(subclass), element);
          }
        }
      }
    }
  }

  @NotNull
  @Override
  protected String getCommandName() {
    // The command name is the same refactoring title the pull-up handler provides.
    return PhpPullUpHandler.getRefactoringNameText();
  }
}
