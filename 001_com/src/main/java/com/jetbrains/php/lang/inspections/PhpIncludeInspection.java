/*
 * Reports the first path segment of a PHP include that resolves to no file or directory and offers
 * one quick fix for it. The visitor walks the include's references in order and stops at the first
 * file reference that resolves to nothing. In the editor the problem is underlined on that segment
 * with a fix. The fix either prepends a slash to the string literal or creates the missing
 * directory or file in the directory the segment should live in. In batch mode only a plain
 * problem on the include's first child is registered.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.daemon.quickFix.CreateDirectoryPathFix;
import com.intellij.codeInsight.daemon.quickFix.CreateFilePathFix;
import com.intellij.codeInsight.daemon.quickFix.NewFileLocation;
import com.intellij.codeInsight.daemon.quickFix.TargetDirectory;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpFileReferenceSet;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpIncludeInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpInclude(Include include) {
        // Includes with no static part, a parse error or no file name are skipped, since their
        // segments cannot be checked reliably.
        if (include.getStaticElement() == null || include.getError() != null || include.getFileName() == null) return;
        final PsiReference[] refs = include.getReferences();
        // References are checked in path order, so for "lib/util/a.php" the segments lib, util and
        // a.php are tried in that sequence.
        for (int i = 0, refsLength = refs.length; i < refsLength; i++) {
          final FileReference ref = ObjectUtils.tryCast(refs[i], FileReference.class);
          if (ref == null || ref.multiResolve(false).length != 0) {
            continue;
          }
          // The on-the-fly branch passes i < refs.length - 1 as the directory flag: with three
          // segments, a failure at index 1 (util) gives 1 < 2, so a directory is offered, while a
          // failure at index 2 gives a file.
          if (isOnTheFly) {
            holder.registerProblem(ref.getElement(),
                                   ref.getRangeInElement(),
                                   PhpBundle.message("inspection.php.include.description2", include.getFileName()),
                                   getQuickFixes(include, ref, getTargetDirectory(include, refs, i), i < refs.length - 1));
          }
          else {
            holder.registerProblem(include.getFirstChild(), PhpBundle.message("inspection.php.include.description", include.getFileName()));
          }
          // Only the first unresolved segment is reported per include, because later segments
          // would fail as a consequence of it.
          return;
        }
      }
    };
  }


  /**
   * Picks the directory where segment i should exist: for the first segment, the directory of the
   * include's dynamic path prefix if one resolves, else the containing file's directory; otherwise
   * whatever the previous segment resolved to.
   */
  private static PsiDirectory getTargetDirectory(@NotNull Include include, PsiReference[] refs, int i) {
    final PsiDirectory currentDir = include.getContainingFile().getParent();
    if (i == 0) {
      final PsiDirectory dynamicDirectory = PhpFileReferenceSet.getDynamicPathDirectory(include.getDynamicPath(), include.getContainingFile());
      return dynamicDirectory != null ? dynamicDirectory : currentDir;
    }
    else {
      try {
        // A previous segment that resolved to a file or to nothing yields null, which leaves the
        // problem without quick fixes.
        return ObjectUtils.tryCast(refs[i - 1].resolve(), PsiDirectory.class);
      }
      catch (PsiInvalidElementAccessException e) {
        throw new RuntimeException("Error while inspecting include reference: '" + include.getText() + "' at " + currentDir.getText(), e);
      }
    }
  }

  /**
   * Returns exactly one fix, or none when no target directory is known.
   */
  private static LocalQuickFix[] getQuickFixes(final Include include,
                                               final FileReference ref,
                                               PsiDirectory dir,
                                               final boolean isDirectory) {
    if (dir == null) {
      return LocalQuickFix.EMPTY_ARRAY;
    }
    Collection<LocalQuickFix> result = new ArrayList<>();

    final NewFileLocation location = new NewFileLocation(List.of(new TargetDirectory(dir)), ref.getCanonicalText());
    final StringLiteralExpression stringLiteral = getStringLiteralExpression(ref);
    // Prepending a slash is offered only when the segment sits in a string literal, the slash was
    // skipped for this dynamic path, and the target directory already holds an item with the
    // segment's text as its name.
    if (stringLiteral != null &&
        PhpFileReferenceSet.isSlashSkipped(ref, include.getDynamicPath()) &&
        hasFile(dir, ref)) {
      result.add(LocalQuickFix.from(new AddSlashToStart(stringLiteral)));
    }
    else if (isDirectory) {
      result.add(new CreateDirectoryPathFix(ref.getElement(), location));
    }
    else {
      result.add(new CreateFilePathFix(ref.getElement(), location));
    }

    return result.toArray(LocalQuickFix[]::new);
  }

  /**
   * Compares the exact reference text against the names of the directory's files and
   * subdirectories.
   */
  private static boolean hasFile(final @NotNull PsiDirectory dir, final @NotNull FileReference ref) {
    return StreamEx.of(dir.getChildren())
      .select(PsiFileSystemItem.class)
      .anyMatch(f -> f.getName().equals(ref.getText()));
  }

  /**
   * Rewrites the literal so its contents start with "/", keeping the rest of the text unchanged.
   */
  static class AddSlashToStart extends PsiUpdateModCommandAction<StringLiteralExpression> {
    AddSlashToStart(@NotNull StringLiteralExpression element) {
      super(element);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull StringLiteralExpression stringLiteral, @NotNull ModPsiUpdater updater) {
      // The new literal keeps the single or double quoting of the old one, so escape semantics of
      // the contents do not change.
      final StringLiteralExpression replacement =
        PhpPsiElementFactory.createStringLiteralExpression(context.project(),
                                                           "/" + stringLiteral.getContents(),
                                                           stringLiteral.isSingleQuote());
      stringLiteral.replace(replacement);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("add.slash.to.the.start");
    }
  }

  private static StringLiteralExpression getStringLiteralExpression(final FileReference ref) {
    final Collection<StringLiteralExpression> stringLiterals = PsiTreeUtil.findChildrenOfType(ref.getElement(), StringLiteralExpression.class);
    // The reference range is relative to its element; shifting it by the element's text offset
    // makes it comparable with literal ranges, e.g. range 5..10 in an element at offset 100
    // becomes 105..110.
    final TextRange absoluteRefRange = ref.getRangeInElement().shiftRight(ref.getElement().getTextOffset());
    return ContainerUtil.find(stringLiterals, element -> element.getTextRange().intersects(absoluteRefRange));
  }

}
