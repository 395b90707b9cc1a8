package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramRelationshipManager;
import com.intellij.psi.PsiElement;

/**
 * PHP diagrams: the relationship drawn between two elements. Only the diagram window asks it, and that window is the host's.
 */
public class PhpUmlRelationshipManager implements DiagramRelationshipManager<PsiElement> {
}
