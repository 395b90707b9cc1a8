/*
 * Inserts the short name of the class chosen by PhpClassFQNMacro.findClass. The same lookup rules
 * apply, so it is empty in exactly the same places.
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpClassNameMacro extends PhpMacroBase
{
	public PhpClassNameMacro() {
		super("phpClassName", "phpClassName()");
	}

	@Override
	@Nullable
	protected Result calculateResult(@NotNull Expression[] params, ExpressionContext context, boolean quick)
	{
		final PhpClass phpClass = PhpClassFQNMacro.findClass(context);
		return phpClass != null ? new TextResult(phpClass.getName()) : null;
	}

	@Override
	@NotNull
	public String getDefaultValue()
	{
		// Shown while no class is resolved; it overrides PhpMacroBase's "$a".
		return "name";
	}
}
