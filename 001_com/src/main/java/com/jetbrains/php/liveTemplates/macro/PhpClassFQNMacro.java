/*
 * Resolves the PHP class around the template's start position and inserts its fully qualified
 * name. findClass looks for the nearest non-anonymous enclosing class. If there is none, it falls
 * back to the single class declared in the PHP file. PhpClassNameMacro reuses findClass, so both
 * macros pick the same class.
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpClassFQNMacro extends PhpMacroBase
{
	public PhpClassFQNMacro() {
		super("phpQualifiedClassName", "phpQualifiedClassName()");
	}

	@Override
	@Nullable
	protected Result calculateResult(@NotNull Expression[] params, ExpressionContext context, boolean quick)
	{
		final PhpClass phpClass = findClass(context);
		// Returning null rather than an empty TextResult means the macro has no value when no
		// class is found.
		return phpClass != null ? new TextResult(phpClass.getFQN()) : null;
	}

	@Override
	@NotNull
	public String getDefaultValue()
	{
		return "FQN";
	}

	/**
	 * Returns null when there is no element at the start offset, or when the file is not a
	 * PhpFile. It also returns null when the fallback finds no unique class.
	 */
	public static PhpClass findClass(ExpressionContext context)
	{
		PsiElement element = context.getPsiElementAtStartOffset();
		if(element == null)
		{
			return null;
		}

		// Anonymous classes are skipped because they have no usable name. A caret inside one
		// resolves to the named class around it.
		PhpClass phpClass = PhpPsiUtil.getParentByCondition(element, NON_ANONYMOUS_CLASS);
		if(phpClass != null)
		{
			return phpClass;
		}
		PhpFile file = ObjectUtils.tryCast(element.getContainingFile(), PhpFile.class);
		if(file == null)
		{
			return null;
		}

		// getOnlyItem gives null unless exactly one class exists. A file declaring two classes
		// therefore yields no result.
		return ContainerUtil.getOnlyItem(PhpPsiUtil.findAllClasses(file));
	}

	private static final Condition<PsiElement> NON_ANONYMOUS_CLASS = element -> element instanceof PhpClass && !((PhpClass) element).isAnonymous();
}
