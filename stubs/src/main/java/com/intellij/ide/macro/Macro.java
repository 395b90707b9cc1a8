// Stand-in for the platform's (tool) Macro: a named value such as $FileDir$ that command lines of external tools and
// run configurations expand from where they are run (the "com.intellij.macro" extensions).
package com.intellij.ide.macro;

import com.intellij.openapi.actionSystem.DataContext;

public abstract class Macro {
  public abstract String getName();

  public abstract String getDescription();

  /** The value in the given context, or null where it has none. */
  public abstract String expand(DataContext dataContext);
}
