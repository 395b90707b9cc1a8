/*
 * Offers variable names as completions inside the index of a `$GLOBALS[...]` access. Candidates
 * come from two places: the project's variable names that match the typed prefix, and the names
 * recorded by the global-array-assignment index. The combined names are deduplicated and turned
 * into lookup elements against the index value. Each element gets a lazy renderer. At render time
 * it looks up a real variable of that name; if there is none, it falls back to a variable icon and
 * the type of a recorded `$GLOBALS` assignment.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGlobalArrayAccessAssignmentIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * provides completion for $GLOBALS[""]
 */
public class PhpGlobalsArrayIndexCompletionProvider extends CompletionProvider<CompletionParameters> {
  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    // The search is strict, so it starts at the parent of the caret element and finds the
    // enclosing array access.
    ArrayAccessExpression arrayAccess = PhpPsiUtil.getParentOfClass(parameters.getPosition(), true, ArrayAccessExpression.class);
    // Only an access whose base is a plain variable qualifies. For example, `$GLOBALS['fo']`
    // passes on to the name check, while `foo()['x']` stops here.
    if (arrayAccess != null && arrayAccess.getValue() instanceof Variable variable) {
      if (PhpLangUtil.equalsVariableNames(variable.getName(), "GLOBALS")) {
        ArrayIndex arrayIndex = arrayAccess.getIndex();
        // Without an index part there is no value to shape the suggestions around, so nothing is
        // offered.
        if (arrayIndex == null) {
          return;
        }
        addGlobalVariables(variable.getProject(), arrayIndex.getValue(), result);
      }
    }
  }

  /**
   * Public and static so that other providers can reuse the same candidate list; `value` may be
   * null and is passed unchanged to `expectedValues`.
   */
  public static void addGlobalVariables(@NotNull Project project,
                                        @Nullable PsiElement value,
                                        @NotNull CompletionResultSet result) {
    PhpIndex index = PhpIndex.getInstance(project);
    PrefixMatcher prefixMatcher = result.getPrefixMatcher();
    // Inside a string index the typed prefix carries the quote character; it is unquoted so that
    // the index query matches bare variable names.
    prefixMatcher = prefixMatcher.cloneWithPrefix(StringUtil.unquoteString(prefixMatcher.getPrefix()));
    Collection<String> fromVariabless = index.getAllVariableNames(prefixMatcher);

    // Names that come from both sources appear only once because of `distinct()`. Names from the
    // assignment index are appended without the prefix filter used above.
    StreamEx<PhpExpectedFunctionScalarArgument> arguments =
      StreamEx.of(fromVariabless)
        .append(PhpGlobalArrayAccessAssignmentIndex.getAllVariableNames(project))
        .distinct()
        .map(PhpUsageContextArrayIndexCompletionProviderBase::createArgument);

    StreamEx<LookupElement> lookupElements = PhpCompletionContributor.expectedValues(value, arguments);

    lookupElements
      .map(e -> new LookupElementDecorator<LookupElement>(e) {
        @Override
        public LookupElementRenderer<? extends LookupElement> getExpensiveRenderer() {
          return createRenderer(project);
        }
      })
      .forEach(result::addElement);
  }

  @NotNull
  private static LookupElementRenderer<LookupElement> createRenderer(Project project) {
    return new LookupElementRenderer<LookupElement>() {
      @Override
      public void renderElement(LookupElement element, LookupElementPresentation presentation) {
        // Lookup strings may be quoted, so quotes are stripped before querying the index by name.
        String name = StringUtil.unquoteString(element.getLookupString());
        Collection<Variable> variablesByName = PhpIndex.getInstance(project).getVariablesByName(name);
        // When several variables share the name, only the first one found is used for
        // presentation.
        Variable variable = ContainerUtil.getFirstItem(variablesByName);
        if (variable != null) {
          PhpLookupElement lookupElement = new PhpLookupElement(variable);
          PhpNamedElement namedElement = lookupElement.getNamedElement();
          // A resolved named element gets the full PHP rendering and returns early. Otherwise the
          // raw lookup string is shown with the fallback icon and type.
          if (namedElement != null) {
            lookupElement.doRender(presentation, namedElement);
            return;
          }
        }
        presentation.setItemText(element.getLookupString());
        renderGlobalVariableFromGlobalsArray(project, presentation, name);
      }
    };
  }

  public static void renderGlobalVariableFromGlobalsArray(Project project, LookupElementPresentation presentation, String name) {
    presentation.setIcon(PhpIcons.VARIABLE);
    // Only one of the maps returned by `findAssignments` is used, namely the first in iteration
    // order.
    Int2ObjectMap<PhpType> assignmentsInAnyFile = ContainerUtil.getFirstItem(
      PhpGlobalArrayAccessAssignmentIndex.findAssignments(project, name).values()
    );
    if (assignmentsInAnyFile != null && !assignmentsInAnyFile.isEmpty()) {
      // The type shown is the one stored under the first key of that map; the `isEmpty()` check
      // above guarantees such a key exists.
      PhpType type = assignmentsInAnyFile.get(assignmentsInAnyFile.keySet().iterator().nextInt());
      if (type != null) {
        // The type text is written relative to the root namespace.
        presentation.setTypeText(type.toStringRelativized("\\"));
      }
    }
  }
}
