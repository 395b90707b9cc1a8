/*
 * Represents a directed edge of a PHP diagram, from a source node to a target node, labelled with
 * one relationship. Value-style equality lets the diagram treat edges rebuilt from the same nodes
 * and relationship as the same edge.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramRelationshipInfo;
import com.intellij.psi.PsiElement;

import java.util.Objects;

/**
 * An edge of a PHP diagram: one of the PhpUmlRelationships from a class to another. Edges between equal nodes of one
 * relationship are equal.
 */
public class PhpUmlEdge implements DiagramEdge<PsiElement> {
  private final DiagramNode<PsiElement> mySource;
  private final DiagramNode<PsiElement> myTarget;
  private final DiagramRelationshipInfo myRelationship;

  public PhpUmlEdge(DiagramNode<PsiElement> source, DiagramNode<PsiElement> target, DiagramRelationshipInfo relationship) {
    mySource = source;
    myTarget = target;
    myRelationship = relationship;
  }

  @Override
  public DiagramNode<PsiElement> getSource() {
    return mySource;
  }

  @Override
  public DiagramNode<PsiElement> getTarget() {
    return myTarget;
  }

  @Override
  public DiagramRelationshipInfo getRelationship() {
    return myRelationship;
  }

  @Override
  public boolean equals(Object o) {
    // Relationships are compared by identity, so edges match only when they share the same
    // DiagramRelationshipInfo object, such as a PhpUmlRelationships constant; the nodes use their
    // own equals.
    return o instanceof PhpUmlEdge edge &&
           mySource.equals(edge.mySource) && myTarget.equals(edge.myTarget) && myRelationship == edge.myRelationship;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal edges always get equal hash
    // codes.
    return Objects.hash(mySource, myTarget, myRelationship);
  }
}
