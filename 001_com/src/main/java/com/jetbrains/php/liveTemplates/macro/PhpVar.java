/*
 * Registers a "phpVar" macro that computes no text, leaving the field to its inherited "$a"
 * default or to user input.
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpVar extends PhpMacroBase
{
	public PhpVar() {
		super("phpVar", "phpVar");
	}

	@Override
	@Nullable
	protected Result calculateResult(@NotNull Expression[] params, ExpressionContext context, boolean quick)
	{
		return null;
	}
}
