package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramRelationshipInfo;

/**
 * The relationships a PHP diagram draws: a class extends a class, an interface extends an interface, a class
 * implements an interface, a class uses a trait.
 */
public final class PhpUmlRelationships {
  /**
   * Edges compare relationships by identity, so these constants must be reused, never recreated
   * under the same name.
   */
  public static final DiagramRelationshipInfo GENERALIZATION = new DiagramRelationshipInfo("GENERALIZATION");
  public static final DiagramRelationshipInfo INTERFACE_GENERALIZATION = new DiagramRelationshipInfo("INTERFACE_GENERALIZATION");
  public static final DiagramRelationshipInfo REALIZATION = new DiagramRelationshipInfo("REALIZATION");
  public static final DiagramRelationshipInfo INCLUDE = new DiagramRelationshipInfo("INCLUDE");

  private PhpUmlRelationships() {
  }
}
