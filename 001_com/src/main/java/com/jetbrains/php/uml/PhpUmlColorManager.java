package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramColorManager;

/**
 * PHP diagrams: the colours of a PHP diagram's nodes and edges. Only the diagram window asks it, and that window is the host's.
 */
public class PhpUmlColorManager implements DiagramColorManager {
}
