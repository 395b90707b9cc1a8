/*
 * Shared base for the PHP live-template macros. It limits them to PHP template contexts, gives
 * them a default value of "$a" and exposes a helper that finds the PSI leaf at the template's
 * start offset.
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.macro.MacroBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.liveTemplates.PhpTemplateContextType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class PhpMacroBase extends MacroBase
{
	public PhpMacroBase(String name, String description) {
		super(name, description);
	}

	@Override
	@NotNull
	public String getDefaultValue()
	{
		return "$a";
	}

	/**
	 * Maps the editor's document to its committed PSI file and takes the element at the
	 * expression's start offset. Without an editor or PSI file it returns null.
	 */
	@SuppressWarnings("WeakerAccess")
	@Nullable
	public static PsiElement findElementAtCaret(@NotNull ExpressionContext context)
	{
		final Editor editor = context.getEditor();
		if(editor != null)
		{
			final int offset = context.getStartOffset();
			PsiFile file = PsiDocumentManager.getInstance(context.getProject()).getPsiFile(editor.getDocument());
			return file == null ? null : file.findElementAt(offset);
		}
		return null;
	}

	/**
	 * Subclasses are offered only inside PhpTemplateContextType contexts.
	 */
	@Override
	public boolean isAcceptableInContext(TemplateContextType context)
	{
		return context instanceof PhpTemplateContextType;
	}
}
