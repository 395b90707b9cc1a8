// Stand-in for the platform's TreeVisitor: visits tree paths and says how to go on.
package com.intellij.ui.tree;

import javax.swing.tree.TreePath;

public interface TreeVisitor {
  Action visit(TreePath path);

  enum Action {
    /** Stop visiting: the path is found. */
    INTERRUPT,
    /** Go on into the children of the path, then its siblings. */
    CONTINUE,
    /** Go on with the siblings, not into the children. */
    SKIP_CHILDREN,
    /** Go on with the parent's siblings. */
    SKIP_SIBLINGS,
  }

  /** A tree model that runs a visitor over its paths. */
  interface Acceptor {
    /**
     * Visits the model's paths depth-first; the platform answers with a promise of the interrupting path,
     * this stand-in visits at once and gives that path (null when the visitor never interrupts).
     */
    TreePath accept(TreeVisitor visitor);
  }
}
