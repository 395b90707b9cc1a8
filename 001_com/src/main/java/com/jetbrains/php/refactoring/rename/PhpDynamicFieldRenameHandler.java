/*
 * Offers rename on a field reference at the caret when the data context gives no element of its
 * own and the reference's resolved fields pass the dynamic-initialization check.
 * canExtractDynamicField decides whether the handler is available, and
 * getAdjustedDynamicFieldTarget finds the field from the reference under the caret. invoke renames
 * that field directly, or falls back to the standard element handler when no such field is found.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.inspections.PhpUndefinedFieldInspection;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDynamicFieldRenameHandler extends PsiElementRenameHandler
{
  @Override
  public boolean isAvailableOnDataContext(@NotNull final DataContext dataContext)
  {
    final PsiElement element = getElement(dataContext);
    return canExtractDynamicField(element, CommonDataKeys.EDITOR.getData(dataContext));
  }

  public static boolean canExtractDynamicField(@Nullable final PsiElement element, @Nullable final Editor editor)
  {
    // The handler applies only when the context has no element to rename and an editor is
    // available to find a reference in; otherwise it declines.
    if (element != null || editor == null) {
      return false;
    }

    FieldReference reference = ObjectUtils.tryCast(TargetElementUtil.findReference(editor), FieldReference.class);
    // A reference under the caret that is not a FieldReference is turned into null by tryCast,
    // which makes this return false.
    return reference != null && PhpUndefinedFieldInspection.allFieldsDynamicallyInitialized(reference.multiResolveStrict(Field.class));
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file, @NotNull final DataContext dataContext)
  {
    // A null result here, for example when the context already holds an element, hands the request
    // to the standard handler at the end of this method.
    final Field fieldTarget = getAdjustedDynamicFieldTarget(editor, dataContext);
    if (fieldTarget != null) {
      // In unit tests, a name supplied through DEFAULT_NAME is applied directly without a dialog;
      // if no name is supplied, the interactive path below runs.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        final String newName = DEFAULT_NAME.getData(dataContext);
        if (newName != null) {
          rename(fieldTarget, project, fieldTarget, editor, newName);

          return;
        }
      }

      // The caret is scrolled into view before the rename starts, with the field passed as both
      // the element to rename and the name-suggestion context.
      editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);

      invoke(fieldTarget, project, fieldTarget, editor);

      return;
    }

    super.invoke(project, editor, file, dataContext);
  }

  @Nullable
  public static Field getAdjustedDynamicFieldTarget(final Editor editor, final DataContext dataContext)
  {
    // A null data context is treated the same as one without an element, so the search goes
    // straight to the reference at the caret.
    final PsiElement element = dataContext != null ? PsiElementRenameHandler.getElement(dataContext) : null;

    if (element == null) {
      FieldReference reference = ObjectUtils.tryCast(TargetElementUtil.findReference(editor), FieldReference.class);
      if (reference != null) {
        Collection<Field> fields = reference.multiResolveStrict(Field.class);
        // The first resolved field is returned only when allFieldsDynamicallyInitialized accepts
        // the whole collection; otherwise the method falls through to null.
        if (PhpUndefinedFieldInspection.allFieldsDynamicallyInitialized(fields)) {
          return ContainerUtil.getFirstItem(fields);
        }
      }
    }

    return null;
  }
}
