// Stand-in for the platform's LocalInspectionTool: an inspection whose visitor reports problems file by file.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public abstract class LocalInspectionTool extends InspectionProfileEntry {
  public abstract PsiElementVisitor buildVisitor(ProblemsHolder holder, boolean isOnTheFly);

  public PsiElementVisitor buildVisitor(ProblemsHolder holder, boolean isOnTheFly, LocalInspectionToolSession session) {
    return buildVisitor(holder, isOnTheFly);
  }

  /** Runs the inspection's visitor over every element of the file and returns the problems it reports. */
  public List<ProblemDescriptor> processFile(PsiFile file, InspectionManager manager) {
    ProblemsHolder holder = new ProblemsHolder(manager, file, false);
    PsiElementVisitor visitor = buildVisitor(holder, false, new LocalInspectionToolSession(file));
    Deque<PsiElement> elements = new ArrayDeque<>();
    elements.push(file);
    while (!elements.isEmpty()) {
      PsiElement element = elements.pop();
      element.accept(visitor);
      for (PsiElement child = element.getLastChild(); child != null; child = child.getPrevSibling()) elements.push(child);
    }
    return holder.getResults();
  }
}
