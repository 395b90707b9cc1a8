/*
 * Visitor over PHP reference-graph elements in which each specific visit method falls back to a
 * more general one. Fields and methods go through visitRefMember, and members, classes,
 * parameters, functions, constants and global variables all end in the inherited visitElement, so
 * a subclass can hook in at whichever level it needs. Files and namespaces do nothing by default
 * and never reach visitElement.
 */
package com.jetbrains.php.lang.inspections.reference.visitors;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefVisitor;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMember;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefConstant;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefField;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFileImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunction;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefGlobalVariable;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefNamespaceImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefParameter;

import org.jetbrains.annotations.Nullable;

public class PhpRefVisitor extends RefVisitor {
  /**
   * Null-tolerant entry point: a null element is ignored, and any other element picks the visit
   * method through its own accept.
   */
  public void apply(@Nullable RefElement refElement) {
    if (refElement != null) {
      refElement.accept(this);
    }
  }

  public void visitRefClass(PhpRefClass refClass) {
    visitElement(refClass);
  }

  public void visitRefParameter(PhpRefParameter refParameter) {
    visitElement(refParameter);
  }

  public void visitRefFunction(PhpRefFunction refFunction) {
    visitElement(refFunction);
  }

  public void visitRefConstant(PhpRefConstant refConstant) {
    visitElement(refConstant);
  }

  public void visitRefGlobalVariable(PhpRefGlobalVariable refGlobalVariable) {
    visitElement(refGlobalVariable);
  }

  public void visitRefField(PhpRefField refField) {
    visitRefMember(refField);
  }

  public void visitRefMethod(PhpRefMethod refMethod) {
    visitRefMember(refMethod);
  }

  /**
   * Shared step for fields and methods; overriding it covers both kinds before they reach
   * visitElement.
   */
  public void visitRefMember(PhpRefClassMember refClassMember) {
    visitElement(refClassMember);
  }

  /**
   * Empty on purpose here, so files and namespaces are not passed to visitElement unless a
   * subclass overrides these methods.
   */
  public void visitRefFile(PhpRefFileImpl refFile) {
  }

  public void visitRefNamespace(PhpRefNamespaceImpl refNamespace) {
  }
}
