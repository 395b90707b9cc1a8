/*
 * Abstract base for intentions on field references: the action is offered only when the reference
 * resolves to `PhpClassImpl.MyRenamableFakePsiElement`. Subclasses supply the edit and the family
 * name.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpUndefinedInConstructorIntentionBase extends PsiUpdateModCommandAction<FieldReference> {
	public PhpUndefinedInConstructorIntentionBase() {
		super(FieldReference.class);
	}

	@Override
	protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull FieldReference reference) {
		// If `resolve` returns null, the `instanceof` test fails and the action is hidden.
		final PsiElement element = reference.resolve();

		if (element instanceof PhpClassImpl.MyRenamableFakePsiElement) {
			return Presentation.of(getFamilyName());
		}
		return null;
	}
}
