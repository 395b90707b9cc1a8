package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import org.jetbrains.annotations.Nullable;

/**
 * A type provider that completes its signatures knowing how deep the index's resolution already
 * is, so it can limit its own recursion.
 */
public abstract class PhpTypeProviderEx implements PhpTypeProvider4 {
  /**
   * depth is how deep the index's resolution already went when this call is made; an
   * implementation checks it against its own limit before resolving further.
   */
  public abstract @Nullable PhpType complete(Project project, String expression, int depth);

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    // A call through the plain interface counts as the start of resolution, depth 0.
    return complete(project, expression, 0);
  }
}
