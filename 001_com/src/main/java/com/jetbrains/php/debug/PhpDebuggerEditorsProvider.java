/*
 * Configures PHP as the language of debugger expression editors: it builds expression fragments
 * through PhpPsiElementFactory and supplies the inline value helper. Files involved in evaluation
 * are tagged with the DEBUG user-data flag, which isDebugger reads back. isInteractiveConsole
 * answers the same kind of question for the console, either by path or by its own flag.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.InlineDebuggerHelper;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProviderBase;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebuggerEditorsProvider extends XDebuggerEditorsProviderBase {
  public static final Key<Boolean> PHP_INTERACTIVE_CONSOLE = Key.create("php-interactive-console");
  /**
   * Set to true on the virtual files of expression fragments and on context files found by
   * getContextElement; a file without the key counts as not a debugger file.
   */
  public static final Key<Boolean> DEBUG = Key.create("debug");

  @Override
  public @NotNull FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  @Override
  protected PsiFile createExpressionCodeFragment(@NotNull final Project project, @NotNull final String text,
                                                 final @Nullable PsiElement context, final boolean isPhysical)
  {
    final PhpExpressionCodeFragment fragment = PhpPsiElementFactory.createExpressionCodeFragment(project, text, context, true);
    // Tags the fragment's backing file so that isDebugger reports true for it.
    fragment.getContainingFile().getVirtualFile().putUserData(DEBUG, true);
    return fragment;
  }

  public static @Nullable PsiElement getContextElement(@NotNull final Project project, final @Nullable XSourcePosition position) {
    final VirtualFile contextVirtualFile = position != null ? position.getFile() : null;
    // The flag is set before the validity check, so an invalid file is still tagged even though
    // null is returned for it.
    if (contextVirtualFile != null) contextVirtualFile.putUserData(DEBUG, true);
    final int contextOffset = position != null ? position.getOffset() : -1;
    return contextVirtualFile != null && contextVirtualFile.isValid()
           ? XDebuggerUtil.getInstance().findContextElement(contextVirtualFile, contextOffset, project, false)
           : null;
  }

  public static boolean isInteractiveConsole(@NotNull final VirtualFile file) {
    // The fixed path is enough on its own; otherwise only an explicit true under
    // PHP_INTERACTIVE_CONSOLE counts, and a missing value gives false.
    if ("/PHP Console".equals(file.getPath())) return true;
    final Boolean data = file.getUserData(PHP_INTERACTIVE_CONSOLE);
    return data != null && data;
  }

  @Override
  public @NotNull InlineDebuggerHelper getInlineDebuggerHelper() {
    return PhpInlineDebuggerHelper.INSTANCE;
  }

  public static boolean isDebugger(final VirtualFile file) {
    final Boolean data = file.getUserData(DEBUG);
    return data != null && data;
  }
}
