/*
 * Suggests PHP variable names for the element under the template's start position. Names come
 * first from the syntactic place and then, outside dumb mode, from the element's inferred type.
 * Each name is prefixed with "$".
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupFocusDegree;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSuggestVariableNameMacro extends PhpMacroBase
{
	public PhpSuggestVariableNameMacro() {
		super("phpSuggestVariableName", "phpSuggestVariableName()");
	}

	@Override
	@Nullable
	protected Result calculateResult(Expression @NotNull [] params, ExpressionContext context, final boolean quick)
	{
		// The first name wins, so place-based names take priority over type-based ones.
		String name = ContainerUtil.getFirstItem(getNames(context));
		return name != null ? new TextResult("$" + name) : null;
	}

	@Override
	public LookupElement @Nullable [] calculateLookupItems(Expression @NotNull [] params, final ExpressionContext context)
	{
		final Collection<String> names = getNames(context);

		// Returning null instead of an empty array means no lookup list is shown.
		if(names.isEmpty())
		{
			return null;
		}

		return names.stream().map(name -> LookupElementBuilder.create("$" + name)).toArray(LookupElement[]::new);
	}

	@NotNull
	private static Collection<String> getNames(@NotNull ExpressionContext context)
	{
		PsiElement element = findElementAtCaret(context);
		if(element == null)
		{
			return Collections.emptyList();
		}

		List<String> names = new SmartList<>();

		PsiElement parent = element.getParent();
		names.addAll(PhpNameSuggestionUtil.variableNameByPlace(parent));

		// type-based suggestions need indexes
		if(parent instanceof PhpTypedElement)
		{
			// Type inference relies on indexes, which are unavailable while indexing runs. Only
			// place-based names are offered then.
			if(!DumbService.getInstance(context.getProject()).isDumb())
			{
				names.addAll(PhpNameSuggestionUtil.variableNameByType((PhpTypedElement) parent, context.getProject(), true));
			}
		}

		return names;
	}

	/**
	 * UNFOCUSED keeps the lookup open without a selected item, so typing continues uninterrupted.
	 */
	@Override
	@NotNull
	public LookupFocusDegree getLookupFocusDegree()
	{
		return LookupFocusDegree.UNFOCUSED;
	}
}
