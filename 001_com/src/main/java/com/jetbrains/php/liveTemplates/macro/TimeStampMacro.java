/*
 * Inserts the current time as milliseconds since the epoch, written as a plain decimal string.
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.macro.MacroBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends MacroBase directly, so PhpMacroBase's PHP-only context check does not apply.
 */
public final class TimeStampMacro extends MacroBase
{
	public TimeStampMacro() {
		super("timestamp", "timestamp()");
	}

	@Override
	@Nullable
	protected Result calculateResult(@NotNull Expression[] params, ExpressionContext context, boolean quick)
	{
		// The value is read each time the result is calculated, so it reflects the moment of
		// expansion.
		return new TextResult(Long.toString(System.currentTimeMillis()));
	}
}
