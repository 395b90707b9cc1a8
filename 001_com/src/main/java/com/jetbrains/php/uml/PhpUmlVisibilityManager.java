package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramVisibilityManager;

/**
 * PHP diagrams: which visibility levels of a class's members its diagram shows. Only the diagram window asks it, and that window is the host's.
 */
public class PhpUmlVisibilityManager implements DiagramVisibilityManager {
}
