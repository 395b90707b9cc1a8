/*
 * Defines the PHP line breakpoint type. It decides on which lines of template files, PHP files and
 * PHP scratch files a breakpoint may be placed, and it looks up existing breakpoints of this type.
 * During a session whose process is a PhpDebugProcess, it takes extra breakpoint popup actions
 * from that process. Line checks reuse the PSI line scanner and function-classification helpers of
 * the base class.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.debug.template.PhpTemplateLanguagePathMapper;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.run.PhpRunUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpLineBreakpointType extends PhpLineBreakpointTypeBase<XBreakpointProperties> {

  public static final PhpLineBreakpointType INSTANCE = new PhpLineBreakpointType();

  /**
   * Returns the instance registered under the breakpoint type extension point, failing if none is
   * registered; it does not return the INSTANCE field.
   */
  public static @NotNull PhpLineBreakpointType getInstance() {
    return XBreakpointType.EXTENSION_POINT_NAME.findExtensionOrFail(PhpLineBreakpointType.class);
  }

  public static @Nullable XLineBreakpoint<XBreakpointProperties> findBreakpointAtLine(@NotNull Project project,
                                                                                      @NotNull VirtualFile file,
                                                                                      int line) {
    // The breakpoint manager lookup runs inside a read action, so callers need not hold read
    // access themselves.
    return ReadAction.compute(() -> {
      return XDebuggerManager.getInstance(project).getBreakpointManager().findBreakpointAtLine(getInstance(), file, line);
    });
  }

  private PhpLineBreakpointType() {
    // Registers under id "php" with a PHP editors provider that every breakpoint of this type
    // receives.
    super("php", PhpBundle.message("debug.php.line.breakpoint.title"), new PhpDebuggerEditorsProvider());
  }

  @Override
  public boolean canPutAt(@NotNull VirtualFile file, int line, @NotNull Project project) {
    // Template files accept breakpoints on any line without any PSI check.
    if (PhpTemplateLanguagePathMapper.isTemplateFile(file)) {
      return true;
    }

    // Any other file must be of PHP file type or be a PHP scratch file.
    if (!FileTypeRegistry.getInstance().isFileOfType(file, PhpFileType.INSTANCE) && !PhpRunUtil.isPhpScratch(project, file)) {
      return false;
    }

    // accepts matches everything, so a line qualifies once it holds any non-whitespace,
    // non-comment PHP element. The line is rejected if it holds the name identifier of a function
    // whose parent is not an anonymous class, interface or trait. For example, "function foo() {"
    // is refused, while an interface method signature line is allowed.
    final PsiElement targetElement = findPhpPsiElementByCondition(file, line, project, element -> true,
                                                                  element -> isFunctionDeclaration(element) &&
                                                                             !isMethodOfAnonymousClass((Function)element.getParent()) &&
                                                                             !isMethodInInterface((Function)element.getParent()) &&
                                                                             !isMethodInTrait((Function)element.getParent()));

    if (targetElement != null) {
      return true;
    }

    return false;
  }

  @Override
  public String getBreakpointsDialogHelpTopic() {
    return "reference.dialogs.breakpoints";
  }

  @Override
  public List<? extends AnAction> getAdditionalPopupMenuActions(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint,
                                                                @Nullable XDebugSession currentSession) {
    // Process-specific actions are used only with a running session, a resolvable breakpoint
    // position and a PhpDebugProcess; otherwise the inherited default list is returned.
    XSourcePosition position = breakpoint.getSourcePosition();
    if (currentSession != null && position != null) {
      final XDebugProcess process = currentSession.getDebugProcess();
      if (process instanceof PhpDebugProcess) {
        return ((PhpDebugProcess<?>)process).getAdditionalBreakpointPopupMenuActions(breakpoint);
      }
    }
    return super.getAdditionalPopupMenuActions(breakpoint, currentSession);
  }
}
