// Stand-in for the platform's ChangeSignatureProcessorBase: a change signature run through the registered usage processors:
// each finds its usages, then the usages before the method change are processed, the method itself, and the usages after.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.ConflictsDialogBase;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChangeSignatureProcessorBase extends BaseRefactoringProcessor {
  protected final ChangeInfo myChangeInfo;

  protected ChangeSignatureProcessorBase(Project project, ChangeInfo changeInfo) {
    super(project);
    myChangeInfo = changeInfo;
  }

  public ChangeInfo getChangeInfo() {
    return myChangeInfo;
  }

  @Override
  protected UsageInfo[] findUsages() {
    return findUsages(myChangeInfo);
  }

  /** The usages every registered usage processor finds for the change. */
  public static UsageInfo[] findUsages(ChangeInfo changeInfo) {
    List<UsageInfo> usages = new ArrayList<>();
    for (ChangeSignatureUsageProcessor processor : ChangeSignatureUsageProcessor.EP_NAME.getExtensionList()) {
      usages.addAll(Arrays.asList(processor.findUsages(changeInfo)));
    }
    return usages.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @Override
  protected boolean preprocessUsages(Ref<UsageInfo[]> refUsages) {
    for (ChangeSignatureUsageProcessor processor : ChangeSignatureUsageProcessor.EP_NAME.getExtensionList()) {
      if (!processor.setupDefaultValues(myChangeInfo, refUsages, myProject)) return false;
    }
    return super.preprocessUsages(refUsages);
  }

  protected ConflictsDialogBase prepareConflictsDialog(MultiMap<PsiElement, String> conflicts, UsageInfo[] usages) {
    return new ConflictsDialog(myProject, conflicts);
  }

  /** Adds the conflicts every registered usage processor finds for the change to the map. */
  public static void collectConflictsFromExtensions(Ref<UsageInfo[]> refUsages, MultiMap<PsiElement, String> conflicts, ChangeInfo changeInfo) {
    for (ChangeSignatureUsageProcessor processor : ChangeSignatureUsageProcessor.EP_NAME.getExtensionList()) {
      conflicts.putAllValues(processor.findConflicts(changeInfo, refUsages));
    }
  }

  @Override
  protected void performRefactoring(UsageInfo[] usages) {
    doChangeSignature(myChangeInfo, usages);
  }

  /** Changes the signature: the usages before the method changes, the method itself, then the usages after. */
  public static void doChangeSignature(ChangeInfo myChangeInfo, UsageInfo[] usages) {
    List<ChangeSignatureUsageProcessor> processors = ChangeSignatureUsageProcessor.EP_NAME.getExtensionList();
    for (UsageInfo usage : usages) {
      for (ChangeSignatureUsageProcessor processor : processors) {
        if (processor.processUsage(myChangeInfo, usage, true, usages)) break;
      }
    }
    for (ChangeSignatureUsageProcessor processor : processors) {
      if (processor.processPrimaryMethod(myChangeInfo)) break;
    }
    for (UsageInfo usage : usages) {
      for (ChangeSignatureUsageProcessor processor : processors) {
        if (processor.processUsage(myChangeInfo, usage, false, usages)) break;
      }
    }
  }

  @Override
  protected String getCommandName() {
    return "Change signature of " + myChangeInfo.getNewName();
  }
}
