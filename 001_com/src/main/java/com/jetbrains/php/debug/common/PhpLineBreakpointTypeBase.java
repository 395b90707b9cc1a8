/*
 * Base for PHP line breakpoint types. It returns the same editors provider for every breakpoint
 * and creates no breakpoint properties. It also supplies static helpers that scan the PSI elements
 * of one document line and classify function declarations by their containing class.
 * PhpLineBreakpointType combines these in canPutAt: the scanner runs each element through an
 * accept predicate and a prohibit predicate, and the class checks narrow which declarations are
 * prohibited.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpLineBreakpointTypeBase<P extends XBreakpointProperties> extends XLineBreakpointType<P> {
  /**
   * May be null; it is returned unchanged whatever the breakpoint or project.
   */
  private final XDebuggerEditorsProvider myEditorsProvider;

  protected PhpLineBreakpointTypeBase(@NotNull String id, @Nls @NotNull String title,
                                      @Nullable XDebuggerEditorsProvider provider) {
    super(id, title);
    myEditorsProvider = provider;
  }

  @Override
  public @Nullable XDebuggerEditorsProvider getEditorsProvider(@NotNull XLineBreakpoint<P> breakpoint, @NotNull Project project) {
    return myEditorsProvider;
  }

  @Override
  public @Nullable P createBreakpointProperties(@NotNull final VirtualFile file, final int line) {
    // Returning null means breakpoints of this type carry no properties object.
    return null;
  }

  /**
   * Iterates through the PHP elements located at the given line, skipping whitespace and comments.<br>
   * Returns the last element matching {@code accepts}.<br>
   * If an element matching {@code prohibits} is found, stops and returns null.
   */
  public static @Nullable PsiElement findPhpPsiElementByCondition(
    @NotNull VirtualFile file,
    int line,
    @NotNull Project project,
    @NotNull Predicate<PsiElement> accepts,
    @NotNull Predicate<PsiElement> prohibits) {
    final Document document = FileDocumentManager.getInstance().getDocument(file);
    // Without a document the line cannot be iterated, so no element is found.
    if (document == null) return null;
    final Ref<PsiElement> targetElement = new Ref<>(null);
    XDebuggerUtil.getInstance().iterateLine(project, document, line, element -> {
      // Returning true continues the iteration. The non-strict parent lookup also skips elements
      // nested anywhere inside a comment, not just comment tokens themselves.
      if (element instanceof PsiWhiteSpace || PhpPsiUtil.getParentOfClass(element, false, PsiComment.class) != null) {
        return true;
      }
      // Elements with no PhpPsiElement ancestor, counting the element itself, are skipped and
      // never reach either predicate.
      final PhpPsiElement parent = PhpPsiUtil.getParentOfClass(element, false, PhpPsiElement.class);
      if (parent == null) {
        return true;
      }
      // accepts is tested before prohibits, so an element matching both is stored and then cleared
      // at once.
      if (accepts.test(element)) {
        targetElement.set(element);
      }
      if (prohibits.test(element)) {
        // A prohibited element discards any earlier match and stops the scan, so the result is
        // null even when accepted elements came before it.
        targetElement.set(null);
        return false;
      }
      return true;
    });
    return targetElement.get();
  }

  /**
   * True for the identifier token whose direct parent is a Function, which is the declaration's
   * name rather than a call or usage.
   */
  static boolean isFunctionDeclaration(PsiElement element) {
    return element.getParent() instanceof Function &&
           PhpPsiUtil.isOfType(element.getNode(), PhpTokenTypes.IDENTIFIER);
  }

  /**
   * Only class members can have a containing class; plain functions, and members with no
   * containing class, are never treated as special.
   */
  private static boolean isFunctionFromSpecialClass(Function function, Predicate<PhpClass> isSpecialClass) {
    if (function instanceof PhpClassMember) {
      PhpClass containingClass = ((PhpClassMember)function).getContainingClass();
      if (containingClass == null) {
        return false;
      }
      if (isSpecialClass.test(containingClass)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each of these three checks tests one PhpClass flag (anonymous, interface or trait) on the
   * function's containing class.
   */
  static boolean isMethodOfAnonymousClass(Function function) {
    return isFunctionFromSpecialClass(function, cl -> cl.isAnonymous());
  }

  static boolean isMethodInInterface(Function function) {
    return isFunctionFromSpecialClass(function, cl -> cl.isInterface());
  }

  static boolean isMethodInTrait(Function function) {
    return isFunctionFromSpecialClass(function, cl -> cl.isTrait());
  }
}
