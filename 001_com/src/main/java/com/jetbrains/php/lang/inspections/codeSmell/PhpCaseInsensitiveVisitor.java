/*
 * Base visitor that finds references to functions, methods, classes and namespaces written with
 * different letter case than their declarations. Each reference is resolved, and when the written
 * and declared names are equal only ignoring case, the hit goes to a processor or hook that
 * subclasses supply. Class references also pass their resolved element on to
 * visitClassReferenceInUseStatement. Namespace hits whose text matches an import alias are
 * skipped, and the rest go to processNamespaceReference. The static helpers trim and restore the
 * leading and trailing backslashes around such names.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class PhpCaseInsensitiveVisitor extends PhpElementVisitor {

  public void visitFunctionOrMethod(FunctionReference functionReference, PhpCaseInsensitiveProcessor processor) {
    // A reference without a name cannot be compared, so nothing is reported. Resolution must also
    // yield a Function, and any other result is ignored.
    String referenceName = functionReference.getName();
    if (referenceName == null) {
      return;
    }
    PsiElement resolvedElement = functionReference.resolve();
    if (resolvedElement instanceof Function) {
      String resolvedElementName = ((Function)resolvedElement).getName();
      if (equalsCaseInsensitive(referenceName, resolvedElementName)) {
        processor.process(functionReference, resolvedElementName);
      }
    }
  }

  /**
   * Returns whatever resolve produced even when nothing is reported, so the caller can still check
   * use statements with it.
   */
  private PsiElement visitClassReference(ClassReference classReference, PhpCaseInsensitiveProcessor processor) {
    PsiElement resolvedElement = classReference.resolve();
    if (resolvedElement instanceof PhpClass) {
      String referenceName = classReference.getName();
      if (referenceName == null) {
        return resolvedElement;
      }
      String resolvedElementName = ((PhpClass)resolvedElement).getName();
      if (equalsCaseInsensitive(referenceName, resolvedElementName)) {
        processor.process(classReference, resolvedElementName);
      }
    }

    return resolvedElement;
  }


  @Override
  public void visitPhpFunctionCall(FunctionReference functionReference) {
    super.visitPhpFunctionCall(functionReference);
    visitFunctionOrMethod(functionReference, getFunctionMethodProcessor());
  }

  @Override
  public void visitPhpMethodReference(MethodReference methodReference) {
    super.visitPhpMethodReference(methodReference);
    visitFunctionOrMethod(methodReference, getFunctionMethodProcessor());
  }

  @Override
  public void visitPhpClassReference(ClassReference classReference) {
    super.visitPhpClassReference(classReference);

    PsiElement resolvedElement = visitClassReference(classReference, getClassReferenceProcessor());
    visitClassReferenceInUseStatement(classReference, resolvedElement);
  }

  protected abstract PhpCaseInsensitiveProcessor getFunctionMethodProcessor();

  protected abstract PhpCaseInsensitiveProcessor getClassReferenceProcessor();

  protected abstract void visitClassReferenceInUseStatement(ClassReference classReference, PsiElement resolvedElement);

  @Override
  public void visitPhpNamespaceReference(PhpNamespaceReference namespaceReference) {
    super.visitPhpNamespaceReference(namespaceReference);

    PsiReference[] references = namespaceReference.getReferences();
    if (references.length == 0) {
      return;
    }
    // Only the last reference is resolved, and its namespace FQN is compared with the reference's
    // full written name.
    PsiElement psiElement = references[references.length - 1].resolve();
    String referenceName = namespaceReference.getFullName();

    if (psiElement instanceof PhpNamespace) {
      String resolvedName = ((PhpNamespace)psiElement).getFQN();
      // Both sides are trimmed of one boundary backslash at each end first, so written \app\Models
      // against FQN \App\Models compares app\Models with App\Models, which differ only in case and
      // are reported.
      if (equalsCaseInsensitive(cutFirstAndLastDelimeter(referenceName), cutFirstAndLastDelimeter(resolvedName))) {
        // Import aliases are not reported, even if they differ only in case
        Set<String> usedNames = new HashSet<>();
        PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(namespaceReference);
        if (scopeForUseOperator != null) {
          List<PhpUseList> list = PhpCodeInsightUtil.collectImports(scopeForUseOperator);
          for (PhpUseList useList : list) {
            for (PhpUse declaration : useList.getDeclarations()) {
              String aliasName = declaration.getAliasName();
              if (aliasName == null) {
                continue;
              }
              usedNames.add(cutFirstAndLastDelimeter(aliasName));
            }
          }
        }
        // The raw text is trimmed the same way before the lookup, so boundary backslashes do not
        // stop an alias match.
        if (!usedNames.contains(cutFirstAndLastDelimeter(namespaceReference.getText()))) {
          processNamespaceReference(namespaceReference, referenceName, resolvedName);
        }
      }
    }
  }

  public boolean equalsCaseInsensitive(@NotNull String referenceName, String resolvedElementName) {
    // True only when the names differ but match ignoring case. For example, StrLen against strlen
    // gives true, identical names give false, and a null resolved name gives false because
    // equalsIgnoreCase returns false for null.
    return !referenceName.equals(resolvedElementName) && referenceName.equalsIgnoreCase(resolvedElementName);
  }

  public static String cutFirstAndLastDelimeter(String namespaceReferenceName) {
    // Strips at most one backslash from each end, so \A\B\ becomes A\B. For a lone backslash, the
    // first strip leaves an empty string, and the isEmpty check stops a second substring on it.
    String answer = namespaceReferenceName;
    if (namespaceReferenceName.startsWith("\\")) {
      answer = answer.substring(1);
    }
    if (namespaceReferenceName.endsWith("\\") && !answer.isEmpty()) {
      answer = answer.substring(0, answer.length() - 1);
    }
    return answer;
  }

  public static void replaceReferenceWithDelimeter(@NotNull Project project,
                                                   PhpPsiElement reference,
                                                   String namespaceReference,
                                                   String resolvedElementName) {
    // Rebuilds the name with the written reference's boundary backslashes, adding each one only if
    // the resolved name lacks it. For example, written \app\ with resolved App gives \App\.
    String replacementName = "";
    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
    Document document = reference.getContainingFile().getViewProvider().getDocument();
    if (namespaceReference.startsWith("\\") && !resolvedElementName.startsWith("\\")) {
      replacementName += "\\";
    }
    replacementName += resolvedElementName;
    if (namespaceReference.endsWith("\\") && !resolvedElementName.endsWith("\\")) {
      replacementName += "\\";
    }
    // The text is edited directly in the document and then committed so the PSI reflects it.
    // Without a document, nothing changes.
    if (document != null) {
      document.replaceString(reference.getTextRange().getStartOffset(), reference.getTextRange().getEndOffset(), replacementName);
      documentManager.commitDocument(document);
    }
  }

  public abstract void processNamespaceReference(PhpNamespaceReference reference, String referenceName, String resolvedElementName);
}
