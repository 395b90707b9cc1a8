package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramItemOrderingManager;

/**
 * PHP diagrams: the order of a class's members in its node. Only the diagram window asks it, and that window is the host's.
 */
public class PhpUmlOrderingManager implements DiagramItemOrderingManager {
}
