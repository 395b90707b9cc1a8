/*
 * Completes string keys inside array-access brackets, such as $a['<caret>'], by collecting the
 * keys the same variable or field is used with elsewhere. addCompletions finds the literal and the
 * access and skips $GLOBALS. It adds own field names when the variable's type is convertible to
 * ArrayObject, then resolves the accessed reference and searches its references. That search runs
 * in the current file, then in the declaring file, and in the whole project scope only when
 * completion is invoked again. The three searches share a visited set, so each reference is
 * processed once. Keys come from other index accesses, assigned array literals, array_key_exists
 * calls and a field's default value, and addIndex re-escapes each key for the quote style being
 * typed.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function.PhpPreviousFunctionDfaAnalyzerProcessor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class PhpArrayIndexCompletionProvider extends CompletionProvider<CompletionParameters> {
  /**
   * Used only to test whether a variable's type can be converted to ArrayObject.
   */
  private static final PhpType ARRAY_OBJECT = new PhpType().add("\\ArrayObject");

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
    // getOriginalPosition can be null, so the position in the completion copy, mapped back through
    // getOriginalElement, is used instead.
    PsiElement position = parameters.getOriginalPosition();
    if (position == null) {
      position = parameters.getPosition().getOriginalElement();
    }

    // Completion is offered only when the caret sits inside a string literal; its quote style
    // later governs escaping.
    StringLiteralExpression literal = PhpPsiUtil.getParentOfClass(position, true, StringLiteralExpression.class);
    if (literal == null) return;

    ArrayAccessExpression array = PhpPsiUtil.getParentOfClass(position, true, ArrayAccessExpression.class);
    if (array == null) return;

    Project project = array.getProject();
    PhpIndex phpIndex = PhpIndex.getInstance(project);

    PsiElement arrayValue = array.getValue();
    // No key suggestions are made for $GLOBALS.
    if (arrayValue instanceof Variable && PhpLangUtil.equalsVariableNames(((Variable)arrayValue).getName(), "GLOBALS")) {
      return;
    }

    // Runs for every array value; the method itself acts only on variables.
    addArrayObjectFields(result, arrayValue, phpIndex);
    if (!(arrayValue instanceof PhpReference)) return;
    // An unresolved reference (null) contributes nothing beyond the ArrayObject field names
    // already added.
    PsiElement decl = ((PhpReference)arrayValue).resolve();

    if (decl != null) {
      boolean singleQuote = literal.isSingleQuote();
      // Shared by every search below; visited::add returns false for a reference already seen, so
      // overlapping scopes do not add its keys twice.
      Set<PhpPsiElement> visited = new HashSet<>();
      PsiFile currentFile = position.getContainingFile();
      if (currentFile != null) {
        searchAndProcessReferences(decl.getOriginalElement(), new LocalSearchScope(currentFile), result, array, singleQuote, visited);
      }

      PsiFile declFile = decl.getContainingFile();
      // The declaring file is searched only when it differs (by identity) from the current file,
      // which was searched just above.
      if (declFile != null && declFile != currentFile) {
        searchAndProcessReferences(decl.getOriginalElement(), new LocalSearchScope(declFile), result, array, singleQuote, visited);
      }

      // On the first invocation only the two local files are searched and a hint to press the
      // shortcut again is shown; from the second invocation on, the project search scope from
      // PhpIndex is searched as well.
      if (parameters.getInvocationCount() <= 1) {
        result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.global.variants",
                                                        PhpCompletionContributor.getCompletionActionShortcut()));
      }
      else {
        searchAndProcessReferences(decl.getOriginalElement(), phpIndex.getSearchScope(), result, array, singleQuote, visited);
      }


      // A field's initializer also supplies keys, for example a default of ['a' => 1] offers 'a'.
      if (decl instanceof Field) {
        PsiElement aeValue = ((Field)decl).getDefaultValue();
        addArrayHashVariants(result, aeValue, singleQuote);
      }
    }
  }

  private static void searchAndProcessReferences(@NotNull PsiElement element,
                                                 @NotNull SearchScope scope,
                                                 @NotNull CompletionResultSet result,
                                                 @NotNull ArrayAccessExpression array,
                                                 boolean singleQuote,
                                                 @NotNull Set<PhpPsiElement> visited) {
    // Only references that are PhpPsiElements are considered, and the parent of each reference
    // decides which kind of key source it is.
    ReferencesSearch.search(element, scope, true).findAll().stream()
      .filter(PhpPsiElement.class::isInstance)
      .map(PhpPsiElement.class::cast)
      .filter(visited::add)
      .forEach(reference -> {
        PsiElement parent = reference.getParent();

        // Excluding the access being completed keeps the key currently typed from being offered
        // back; another access such as $a['x'] contributes 'x'.
        if (parent != array && parent instanceof ArrayAccessExpression) {
          ArrayIndex index = ((ArrayAccessExpression)parent).getIndex();
          if (index != null && index.getValue() instanceof StringLiteralExpression) {
            addIndex(result, (StringLiteralExpression)index.getValue(), singleQuote);
          }
        }
        else if (parent instanceof AssignmentExpression) {
          PsiElement aeValue = ((AssignmentExpression)parent).getValue();
          addArrayHashVariants(result, aeValue, singleQuote);
        }
        else if (parent instanceof ParameterList && parent.getParent() instanceof FunctionReference) {
          addArrayKeyExistsVariants(result, (FunctionReference)parent.getParent(), (ParameterList)parent, singleQuote);
        }
      });
  }

  private static PsiElement addArrayObjectFields(CompletionResultSet result,
                                                 PsiElement arrayValue,
                                                 PhpIndex phpIndex) {
    // Adds the unquoted names of the own fields of every class named in the variable's global
    // type, and only when that type is convertible to ArrayObject.
    if (arrayValue instanceof Variable) {
      Variable value = (Variable)arrayValue;
      PhpType type = value.getGlobalType();
      if (ARRAY_OBJECT.isConvertibleFrom(type, phpIndex)) {
        for (String fqn : type.getTypes()) {
          Collection<PhpClass> classes = phpIndex.getClassesByFQN(fqn);
          for (PhpClass it : classes) {
            // Classes that come back null from the index lookup are skipped.
            if (it == null) continue;
            for (Field field : it.getOwnFields()) {
              String name = field.getName();
              result.addElement(LookupElementBuilder.create(name));
            }
          }
        }
      }
    }
    return arrayValue;
  }

  private static void addArrayHashVariants(CompletionResultSet result, PsiElement aeValue, boolean singleQuote) {
    // Only hash elements whose key is a string literal contribute; numeric or computed keys are
    // ignored.
    for (ArrayHashElement element : PhpPreviousFunctionDfaAnalyzerProcessor.unwrapMergedArrays(aeValue, true)) {
      PhpPsiElement key = element.getKey();
      if (key instanceof StringLiteralExpression) {
        addIndex(result, (StringLiteralExpression)key, singleQuote);
      }
    }
  }

  private static void addArrayKeyExistsVariants(@NotNull CompletionResultSet result,
                                                @NotNull FunctionReference functionReference,
                                                @NotNull ParameterList parameterList,
                                                boolean singleQuote) {
    String functionName = functionReference.getName();
    if (PhpLangUtil.equalsFunctionNames(functionName, "array_key_exists")) {
      PsiElement[] parameters = parameterList.getParameters();
      // Matches only the two-argument form with a literal key, so array_key_exists('k', $a)
      // contributes 'k'.
      if (parameters.length == 2 && parameters[0] instanceof StringLiteralExpression) {
        addIndex(result, (StringLiteralExpression)parameters[0], singleQuote);
      }
    }
  }

  /**
   * Empty keys are skipped. When the key's quote style differs from that of the literal being
   * completed, its contents are unescaped under the key's own quoting and re-escaped for the
   * target quoting. A key that isUnescapableText rejects is dropped rather than inserted with the
   * wrong escaping.
   */
  private static void addIndex(@NotNull CompletionResultSet result, @NotNull StringLiteralExpression key, boolean singleQuote) {
    String index = key.getContents();
    if (StringUtil.isNotEmpty(index)) {
      boolean keySingleQuote = key.isSingleQuote();
      if (keySingleQuote != singleQuote) {
        if (!PhpStringUtil.isUnescapableText(index, keySingleQuote)) {
          return;
        }
        index = PhpStringUtil.unescapeText(index, keySingleQuote);
        index = PhpStringUtil.escapeText(index, singleQuote);
      }
      result.addElement(LookupElementBuilder.create(index));
    }
  }
}
