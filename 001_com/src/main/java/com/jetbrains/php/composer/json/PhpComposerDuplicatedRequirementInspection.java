/*
 * Reports packages listed in both "require" and "require-dev" of composer.json and offers a fix
 * that removes the require-dev copy. The visitor acts only on the file's top-level object. It
 * intersects the key names of the two sections and flags the name element of each property in
 * either section whose name is in that intersection. The shared quick fix goes from the flagged
 * key to its property, finds the entry with that name in require-dev, and deletes it together with
 * one adjacent comma.
 */
package com.jetbrains.php.composer.json;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.json.JsonElementTypes;
import com.intellij.json.JsonUtil;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpComposerDuplicatedRequirementInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    PsiFile file = holder.getFile();
    // Files other than composer.json get the empty visitor, so nothing is checked there.
    if (!PhpComposerJsonUtils.insideComposerJson(file)) return PsiElementVisitor.EMPTY_VISITOR;

    JsonFile composerJson = ObjectUtils.tryCast(file, JsonFile.class);
    JsonObject topLevelObject = JsonUtil.getTopLevelObject(composerJson);
    if (topLevelObject == null) return PsiElementVisitor.EMPTY_VISITOR;

    return new JsonElementVisitor() {

      @Override
      public void visitObject(@NotNull JsonObject o) {
        // Nested objects, including the require sections themselves, are visited too; this guard
        // runs the check once per file.
        if (!o.equals(topLevelObject)) return;

        JsonObject requireSection = JsonUtil.getPropertyValueOfType(o, "require", JsonObject.class);
        JsonObject requireDevSection = JsonUtil.getPropertyValueOfType(o, "require-dev", JsonObject.class);
        // Both sections must exist and be objects; if either is missing or of another type,
        // nothing is reported.
        if (requireDevSection == null || requireSection == null) return;

        List<JsonProperty> requireProperties = requireSection.getPropertyList();
        List<JsonProperty> requireDevProperties = requireDevSection.getPropertyList();
        // Example: require {a, b} and require-dev {b, c} give the intersection {b}.
        Collection<String> intersection = ContainerUtil.intersection(
          ContainerUtil.map(requireProperties, property -> property.getName()),
          ContainerUtil.map(requireDevProperties, property -> property.getName())
        );
        if (intersection.isEmpty()) return;

        // Both copies are flagged. With b in require and in require-dev, two problems are
        // registered, and either one's fix removes the require-dev entry.
        ContainerUtil.filter(
          ContainerUtil.union(requireDevProperties, requireProperties),
          property -> intersection.contains(property.getName())
        ).forEach(this::markProblem);
      }

      // The problem is anchored on the key's name element, which is why the fix takes getParent()
      // to reach the property.
      private void markProblem(@NotNull JsonProperty property) {
        holder.registerProblem(
          property.getNameElement(),
          PhpBundle.message("inspection.json.duplicated.packages.0", property.getName()),
          RemoveRequireDevDuplicateQuickFix.INSTANCE
        );
      }
    };
  }

  private static class RemoveRequireDevDuplicateQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * One stateless instance is shared by every registered problem.
     */
    static RemoveRequireDevDuplicateQuickFix INSTANCE = new RemoveRequireDevDuplicateQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.json.duplicated.packages.fix");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement psiElement, @NotNull ModPsiUpdater updater) {
      // This works the same whether the flagged key came from require or require-dev, because the
      // entry to delete is looked up by name in require-dev.
      JsonProperty element = (JsonProperty)psiElement.getParent();
      JsonObject topLevelObject = JsonUtil.getTopLevelObject((JsonFile)element.getContainingFile());
      if (topLevelObject == null) return;

      JsonObject requireDevSection = JsonUtil.getPropertyValueOfType(topLevelObject, "require-dev", JsonObject.class);
      if (requireDevSection == null) return;

      JsonProperty duplicate = requireDevSection.findProperty(element.getName());
      if (duplicate == null) return;

      // The neighbours are read before the delete, while duplicate is still in the tree.
      PsiElement forward = PsiTreeUtil.skipWhitespacesForward(duplicate);
      PsiElement backward = PsiTreeUtil.skipWhitespacesBackward(duplicate);
      duplicate.delete();

      // Drop the separating comma so the object stays valid JSON
      if (isComma(forward)) {
        // A following comma is removed first. In {"a": 1, "b": 2}, removing "a" leaves a comma
        // before "b", so the forward one goes. For the last entry "b" there is no forward comma,
        // so the backward one goes.
        forward.delete();
      } else if (isComma(backward)) {
        backward.delete();
      }
    }

    /**
     * Despite the parameter name, this is used for both neighbours. It is true only for a leaf of
     * type COMMA and false for null.
     */
    private static boolean isComma(PsiElement forward) {
      return forward instanceof LeafPsiElement leaf && leaf.getElementType() == JsonElementTypes.COMMA;
    }
  }
}
