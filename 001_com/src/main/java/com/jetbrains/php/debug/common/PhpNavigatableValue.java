/*
 * A PHP debugger value that can find its declaration in the open editor and the source of its
 * class type. Source lookups first hop to the UI thread, then search PSI in a non-blocking read
 * action that is coalesced per value and dropped once the session stops; results come back on the
 * UI thread. Subclasses decide which element is the target (findTargetVariable and findTargetField
 * are helpers for this) and how the type is computed, which getType caches. Inline data reuses the
 * lookup and adds a second pass that picks the usage line nearest the execution point. Type
 * navigation resolves a single non-primitive type through the PHP index, preferring a class near
 * the top frame's file.
 */
package com.jetbrains.php.debug.common;

import com.intellij.codeInsight.daemon.impl.IdentifierHighlightingComputer;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback;
import com.intellij.xdebugger.frame.XNavigatable;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.debug.TypeInfo;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNavigatableValue extends PhpValue implements PhpRuntimeVariable {
  /**
   * Stays null until the first getType call; once set it is never recomputed for this instance.
   */
  @Nullable private PhpType myCachedVariableType; // lazy initialized

  @NotNull
  @Override
  protected XValuePresentation defaultPresentation(@NotNull String value, @Nullable String type) {
    return new PhpCompactValuePresentation(value, type);
  }

  @Nullable
  protected PsiElement findTargetField(@NotNull Project project,
                                       @NotNull XSourcePosition position,
                                       @NotNull Editor editor,
                                       @NotNull String name) {
    // The editor must show the file of the current position, otherwise the position's offset would
    // point into an unrelated document, so null is returned.
    PsiFile document = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    if (document != null && document.getVirtualFile().equals(position.getFile())) {
      ASTNode element = document.getNode().findLeafElementAt(position.getOffset());
      if (element == null) {
        return null;
      }
      // Only fields of the class enclosing the execution point are searched; code outside any
      // class yields null.
      PhpClass parent = PhpPsiUtil.getParentOfClass(element.getPsi(), PhpClass.class);
      if (parent == null) {
        return null;
      }

      // Field lookup needs indexes, so in dumb mode this gives up with null instead of waiting.
      if (DumbService.isDumb(project)) return null;
      return parent.findFieldByName(name, false);
    }
    return null;
  }

  @Nullable
  public abstract Map<String, String> getLoadedChildren();

  @NotNull
  public abstract String getPresentableValue();

  protected abstract boolean isArray();

  protected abstract boolean isObject();

  protected abstract List<String> getChildren(int paramInt);

  protected abstract int getChildrenCount();

  protected abstract XDebugSession getSession();

  public abstract String getShortName();

  @NotNull
  @Override
  public synchronized PhpType getType() {
    if (myCachedVariableType == null) {
      myCachedVariableType = calculateType();
    }

    return myCachedVariableType;
  }

  @NotNull
  protected abstract PhpType calculateType();

  public abstract void processFullValue(@NotNull PhpEvaluationResultProcessor paramPhpEvaluationResultProcessor);

  @Override
  public void computeSourcePosition(@NotNull XNavigatable navigatable) {
    computeSourcePosition(navigatable, false);
  }

  /**
   * With computeNearest true, the navigatable may be called twice: first with the declaration,
   * then with the nearest usage line or null.
   */
  public void computeSourcePosition(@NotNull XNavigatable navigatable, boolean computeNearest) {
    ApplicationManager.getApplication().invokeLater(() -> {
      XDebugSession debugSession = getSession();
      // With no session or frame the navigatable is never called, unlike the missing editor or
      // position case below, which reports null.
      if (debugSession == null || debugSession.getCurrentStackFrame() == null) {
        return;
      }
      Project project = debugSession.getProject();
      XSourcePosition position = debugSession.getCurrentPosition();
      FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);

      Editor editor = fileEditorManager.getSelectedTextEditor(true);
      if (editor == null || position == null) {
        navigatable.setSourcePosition(null);
        return;
      }

      // coalesceBy(this) lets a newer request for the same value replace a pending one, and
      // expireWhen drops the work once the session has stopped.
      ReadAction
        .nonBlocking(() -> findTargetElement(project, position, editor))
        .finishOnUiThread(ModalityState.current(), targetElement -> {
          if (targetElement == null) {
            navigatable.setSourcePosition(null);
            return;
          }

          VirtualFile file = targetElement.getContainingFile().getVirtualFile();
          // First report is the declaration itself, placed at its text offset.
          navigatable.setSourcePosition(XDebuggerUtil.getInstance().createPositionByOffset(file, targetElement.getTextOffset()));

          if (computeNearest) {
            // The refined search starts only after the declaration was found and reported, so it
            // always has a non-null target.
            ReadAction
              .nonBlocking(() -> findNearestPosition(targetElement))
              .finishOnUiThread(ModalityState.current(), navigatable::setSourcePosition)
              .coalesceBy(this)
              .expireWhen(() -> debugSession.isStopped())
              .submit(AppExecutorUtil.getAppExecutorService());
          }
        })
        .coalesceBy(this)
        .expireWhen(() -> debugSession.isStopped())
        .submit(AppExecutorUtil.getAppExecutorService());
    });
  }

  @Override
  @NotNull
  public ThreeState computeInlineDebuggerData(@NotNull XInlineDebuggerDataCallback callback) {
    // Adapter forwards every position, including null, to the inline callback, so the callback can
    // receive the declaration and then the nearest usage.
    computeSourcePosition(new XNavigatable() {
      @Override
      public void setSourcePosition(@Nullable XSourcePosition sourcePosition) {
        callback.computed(sourcePosition);
      }
    }, true);

    // YES is returned at once; the data itself arrives later and asynchronously through the
    // callback.
    return ThreeState.YES;
  }

  @Nullable
  protected abstract PsiElement findTargetElement(@NotNull Project project, @NotNull XSourcePosition position, @NotNull Editor editor);

  @Nullable
  protected PsiElement findTargetVariable(@NotNull Project project,
                                          @NotNull XSourcePosition position,
                                          @NotNull Editor editor,
                                          @NotNull String name) {
    PsiFile document = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    // Same-file check as in findTargetField: a mismatched editor yields null.
    if (document != null && document.getVirtualFile().equals(position.getFile())) {
      ASTNode element = document.getNode().findLeafElementAt(position.getOffset());
      if (element == null) {
        return null;
      }

      PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(element.getPsi());
      if (scopeHolder != null) {
        // A leading "$" is trimmed, so both "$count" and "count" look up declarations of count.
        Set<? extends PhpNamedElement> variables = VariableImpl.collectDeclarationsByScope(scopeHolder, false, StringUtil.trimStart(name, "$"));
        if (!variables.isEmpty()) {
          // When several declarations exist in the scope, the first one the set yields is used.
          return variables.iterator().next();
        }
      }
    }
    return null;
  }

  @NotNull
  protected String wrapPresentableValue(@NotNull TypeInfo typeInfo, @NotNull String value) {
    // Only strings get quotes: a string value abc becomes "abc", while the number 5 stays 5; the
    // inner text is not changed.
    return typeInfo.isString() ? "\"" + value + "\"" : value;
  }

  @Nullable
  private XSourcePosition findNearestPosition(@NotNull PsiElement targetElement) {
    XDebugSession debugSession = getSession();
    if (debugSession == null) {
      return null;
    }
    XSourcePosition position = debugSession.getCurrentPosition();
    Project project = targetElement.getProject();

    FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
    Editor editor = fileEditorManager.getSelectedTextEditor(true);
    if (editor == null || position == null) {
      return null;
    }

    PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    // The selected editor must hold a valid PSI file that is the file of the current position.
    if (file == null || !file.isValid() || !file.getVirtualFile().equals(position.getFile())) {
      return null;
    }

    if (DumbService.isDumb(project)) return null;

    // Collects usage ranges of the target within this file only.
    Collection<TextRange> usages = IdentifierHighlightingComputer.getUsages(targetElement, file, false);
    int currentLine = position.getLine();
    int nearestLine = -1;
    boolean containsCurrentLine = false;
    TextRange targetRange = targetElement.getTextRange();
    // Usages overlapping the target itself are skipped; of the rest, the latest line strictly
    // before the current line is kept, and a usage on the current line is noted; later lines are
    // ignored.
    for (TextRange range : usages) {
      if (!targetRange.intersects(range)) {
        int line = editor.offsetToLogicalPosition(range.getStartOffset()).line;
        if (line > nearestLine && line < currentLine) {
          nearestLine = line;
        }
        else if (line == currentLine) {
          containsCurrentLine = true;
        }
      }
    }
    if (nearestLine > -1) {
      int resultLine = containsCurrentLine ? currentLine : nearestLine;
      return XDebuggerUtil.getInstance().createPosition(file.getVirtualFile(), resultLine);
    }

    return null;
  }

  @Override
  public boolean canNavigateToTypeSource() {
    // Navigation needs exactly one type, so a union such as int|Foo or an empty type gives false.
    Set<String> types = getType().getTypes();
    return types.size() == 1 && !PhpType.isPrimitiveType(types.iterator().next());
  }

  @SuppressWarnings("UnstableApiUsage")
  @Override
  public void computeTypeSourcePosition(@NotNull XNavigatable navigatable) {
    ApplicationManager.getApplication().invokeLater(() -> {
      Set<String> types = getType().getTypes();
      // Same checks as canNavigateToTypeSource, but here a failure reports null to the
      // navigatable.
      if (types.size() != 1) {
        navigatable.setSourcePosition(null);
        return;
      }
      final String type = types.iterator().next();
      if (PhpType.isPrimitiveType(type)) {
        navigatable.setSourcePosition(null);
        return;
      }

      XDebugSession debugSession = getSession();
      if (debugSession == null) {
        // Without a session the navigatable is not called at all.
        return;
      }
      Project project = debugSession.getProject();
      XSourcePosition topFramePosition = debugSession.getTopFramePosition();
      if (DumbService.isDumb(project)) {
        navigatable.setSourcePosition(null);
        return;
      }
      // The top frame's file, when known, is the locality hint for choosing among classes with the
      // same FQN.
      PhpClass phpClass = findClosestClass(project, PhpLangUtil.toFQN(type), topFramePosition != null ? topFramePosition.getFile() : null);
      // When no class matches, the navigatable is not called.
      if (phpClass != null) {
        VirtualFile virtualFile = phpClass.getContainingFile().getVirtualFile();
        int offset = phpClass.getTextOffset();
        navigatable.setSourcePosition(XDebuggerUtil.getInstance().createPositionByOffset(virtualFile, offset));
      }
    });
  }

  @Nullable
  private static PhpClass findClosestClass(@NotNull Project project,
                                           @NotNull String fqn,
                                           @Nullable VirtualFile currentFile) {
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    Collection<PhpClass> classes = phpIndex.getClassesByFQN(fqn);
    if (classes.isEmpty()) {
      return null;
    }
    // Without a hint file, the first class the index returned is used.
    if (currentFile == null) {
      return classes.iterator().next();
    }

    ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(project).getFileIndex();
    VirtualFile contentRoot = projectFileIndex.getContentRootForFile(currentFile);
    if (contentRoot != null) {
      // A class under the same content root as the hint file wins first; any matching class may be
      // picked.
      Optional<PhpClass> any =
        classes.stream().filter(c -> contentRoot.equals(projectFileIndex.getContentRootForFile(c.getContainingFile().getVirtualFile()
        ))).findAny();
      if (any.isPresent()) {
        return any.get();
      }
    }

    // Next fallback: a class in the same module as the hint file.
    com.intellij.openapi.module.Module module = projectFileIndex.getModuleForFile(currentFile);
    if (module != null) {
      Optional<PhpClass> any =
        classes.stream().filter(c -> module.equals(projectFileIndex.getModuleForFile(c.getContainingFile().getVirtualFile()))).findAny();
      if (any.isPresent()) {
        return any.get();
      }
    }

    // No local match: the first class the index returned.
    return classes.iterator().next();
  }
}
