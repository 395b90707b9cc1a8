/*
 * Backs the action that generates stubs for methods a PHP class has not implemented yet. It skips
 * methods the class already implements, hides magic methods forbidden in enums, reuses each
 * method's own doc comment unchanged, and supplies implement-specific hint and dialog text.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Map;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpImplementMethodsHandler extends PhpOverrideImplementMethodsHandlerBase {

  @Override
  protected boolean canOverrideOrImplement(PhpClass baseClass, Method method) {
    // An already implemented method is never offered; only unimplemented ones reach the inherited
    // check.
    if (!PhpCodeUtil.isImplemented(baseClass, method)) {
      return super.canOverrideOrImplement(baseClass, method);
    }
    return false;
  }

  @Override
  public @NotNull Map<String, Method> getMethodsToOverride(@NotNull Project project, PhpClass me) {
    Map<String, Method> methods = super.getMethodsToOverride(project, me);
    if (me.isEnum()) {
      // enums must not offer magic methods that are forbidden for them
      return EntryStream.of(methods).filterKeys(n -> !PhpAnnotatorVisitor.isForbiddenMagicMethodNameForEnum(n)).toMap();
    }
    return methods;
  }

  @Override
  protected @Nullable PhpDocComment createChildPhpDocComment(@NotNull Method method) {
    // Returns the source method's doc comment itself rather than building one, and may be null.
    return method.getDocComment();
  }

  @Override
  protected @Nls String getNoCandidatesHintMessage() {
    return PhpBundle.message("no.candidate.methods.to.implement");
  }

  @Override
  protected @Nls String getDialogTitle() {
    return PhpBundle.message("choose.methods.to.implement1");
  }
}
