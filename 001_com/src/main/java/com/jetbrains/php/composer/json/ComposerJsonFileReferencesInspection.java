/*
 * Reports file paths in composer.json that do not resolve to a file. The visitor hands each
 * property value, or every item of an array value, to checkValue. checkValue first drops values
 * outside the sections that take files, then reports unresolved file references only when no other
 * reference of the value resolves.
 */
package com.jetbrains.php.composer.json;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;

import org.jetbrains.annotations.NotNull;

public final class ComposerJsonFileReferencesInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PsiFile file = holder.getFile();
    // Files other than composer.json get an empty visitor, so nothing in them is checked.
    if (!PhpComposerJsonUtils.insideComposerJson(file)) return PsiElementVisitor.EMPTY_VISITOR;

    return new JsonElementVisitor() {
      @Override
      public void visitProperty(@NotNull JsonProperty o) {
        JsonValue jsonValue = o.getValue();
        if (jsonValue instanceof JsonArray) {
          ((JsonArray)jsonValue).getValueList().forEach(jv -> checkValue(jv, holder));
        } else {
          checkValue(jsonValue, holder);
        }
      }
    };
  }

  private static void checkValue(JsonValue jsonValue, @NotNull ProblemsHolder holder) {
    // Values in scripts sections and in sections whose name ends in "-dir" are skipped, even when
    // they sit inside a file-supporting section.
    if (!PhpComposerJsonUtils.insideFilesSupportedSections(jsonValue) || PhpComposerJsonUtils.insideScriptsSection(jsonValue) ||
        PhpComposerJsonUtils.insideSectionWithSuffix(jsonValue, "-dir")) {
      return;
    }

    // A value resolved through any non-file reference is not reported
    boolean resolved = false;
    for (PsiReference reference : jsonValue.getReferences()) {
      if (!(reference instanceof FileReference)) {
        PsiElement target = reference.resolve();
        if (target != null) {
          resolved = true;
        }
      }
    }

    if (!resolved) {
      // References are fetched again here, and only FileReference instances that fail to resolve
      // are considered.
      for (PsiReference reference : jsonValue.getReferences()) {
        if (reference instanceof FileReference) {
          PsiElement target = reference.resolve();
          if (target == null) {
            String text = ((FileReference)reference).getText();
            // An unresolved file reference is still ignored when its text is empty, contains "::"
            // or two backslashes, or when its whole path contains '*' or '!'.
            if (!StringUtil.isEmpty(text) && !text.contains("::") && !text.contains("\\\\") &&
                !StringUtil.containsAnyChar(((FileReference)reference).getFileReferenceSet().getPathString(), "*!")) {
              holder.registerProblem(reference,
                                     PhpBundle.message("inspection.composer.file.reference.problem", reference.getCanonicalText()),
                                     ProblemHighlightType.LIKE_UNKNOWN_SYMBOL);
            }
          }
        }
      }
    }
  }
}
