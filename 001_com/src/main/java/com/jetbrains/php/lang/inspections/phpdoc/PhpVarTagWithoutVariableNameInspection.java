/*
 * Reports PHPDoc param-style tags that carry a type but no variable name, so their type applies to
 * no expression, and offers quick fixes for them. The visitor first drops tags that need no
 * report: `@name` tags, tags with no type, tags whose parent is not a doc comment, non-function
 * owners that already have a doc type, and var tags above a return. It registers the remaining
 * tags with the fixes chosen by `getFixes`. That choice depends on whether `isVarTag` counts the
 * tag as a var tag and on what kind of element owns the comment. The two nested quick fixes then
 * edit the tag itself: one inserts a variable name, the other swaps the tag name.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpVarTagWithoutVariableNameInspection extends PhpInspection {
  /**
   * Upper bound on the number of distinct variable names in a statement for which add-name fixes
   * are offered; a statement with five or more names gets no fix.
   */
  private static final int VARIABLE_NAMES_LIMIT = 4;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpDocParamTag(PhpDocParamTag tag) {
        // Only tags whose variable name is null or empty are considered; every check below runs
        // inside this branch.
        if (StringUtil.isEmpty(tag.getVarName())) {
          // Tags named `@name` are never reported.
          if ("@name".equals(tag.getName())) {
            return;
          }
          // Only tags that carry a type are reported.
          if (tag.getType().isEmpty()) {
            return;
          }

          // The tag's direct parent must be the doc comment; otherwise there is no owner to check
          // and nothing is reported.
          PhpDocComment docComment = ObjectUtils.tryCast(tag.getParent(), PhpDocComment.class);
          if (docComment == null) {
            return;
          }
          PsiElement owner = docComment.getOwner();
          // Function owners pass this check whatever their doc type is, so a function's existing
          // type never suppresses the report.
          if (!(owner instanceof Function) && owner instanceof PhpTypedElement && !((PhpTypedElement)owner).getDocType().isEmpty()) {
            // the owner already has a declared type
            return;
          }
          // Only var tags are exempt above a return; a nameless `@param` above a return is still
          // reported.
          if (isVarTag(docComment, tag) && owner instanceof PhpReturn) {
            // "/** @var array $result */
            //  return db($query)->fetchAll();"
            return;
          }

          // The problem is anchored on the whole tag, which is the element the quick fixes below
          // receive and cast.
          holder.registerProblem(
            tag,
            PhpBundle.message("inspection.message.doc.tag.without.variable.name.doesn.t.provide.type.information.for.any.expression"),
            getFixes(owner, tag, docComment)
          );
        }
      }
    };
  }

  /**
   * Returns at most one fix, except for statements, which get one add-name fix per distinct
   * variable; when no case fits it returns the empty array.
   */
  private static LocalQuickFix @NotNull [] getFixes(PsiElement docOwner, PhpDocParamTag tag, PhpDocComment docComment) {
    if (!isVarTag(docComment, tag)) {
      if (docOwner instanceof Field) {
        return new LocalQuickFix[]{PhpReplaceWithTagQuickFixBase.VAR_INSTANCE};
      }
      if (docOwner instanceof Function) {
        Parameter[] parameters = ((Function)docOwner).getParameters();
        // The tag's position among the comment's param tags is matched to the parameter at the
        // same position; e.g. a nameless second `@param` on `function f($a, $b)` maps to `b`.
        int paramTagIndex = docComment.getParamTags().indexOf(tag);
        if (paramTagIndex >= 0 && paramTagIndex < parameters.length) {
          String parameterName = parameters[paramTagIndex].getName();
          // The fix is offered only when no tag already names that parameter, so applying it
          // cannot create a second tag for the same name.
          if (docComment.getParamTagByName(parameterName) == null) {
            return new LocalQuickFix[]{new PhpAddVariableNameQuickFix(parameterName)};
          }
        }
      }
    } else {
      if (docOwner instanceof Function) {
        // Turning the tag into `@return` is offered only when the comment has no return tag yet.
        if (docComment.getReturnTag() == null) {
          return new LocalQuickFix[]{PhpReplaceWithTagQuickFixBase.RETURN_INSTANCE};
        }
      }

      if (docOwner instanceof Statement) {
        // Collects the names of all variables anywhere under the statement; the set drops repeats,
        // so `$x = $x + $y` yields {x, y} and two fixes.
        Set<String> variableNames = ContainerUtil.map2Set(PsiTreeUtil.findChildrenOfType(docOwner, Variable.class),
                                                          variable -> ((PhpNamedElement)variable).getName());
        if (!variableNames.isEmpty() && variableNames.size() <= VARIABLE_NAMES_LIMIT) {
          return ContainerUtil.map2Array(variableNames, new LocalQuickFix[variableNames.size()], PhpAddVariableNameQuickFix::new);
        }
      }
    }

    return LocalQuickFix.EMPTY_ARRAY;
  }


  /**
   * True for a standard var tag, or for a tag found among the comment's custom var tags.
   */
  private static boolean isVarTag(PhpDocComment docComment, PhpDocParamTag tag) {
    return PhpDocCommentImpl.isVarTag(tag)
           || VariableImpl.customVarTags(docComment).contains(tag);
  }

  /**
   * Inserts a fixed variable name into the nameless tag; one instance is created per candidate
   * name.
   */
  private static class PhpAddVariableNameQuickFix extends PsiUpdateModCommandQuickFix {
    @NlsSafe private final String myVariableName;

    private PhpAddVariableNameQuickFix(@NlsSafe String variableName) {
      myVariableName = variableName;
    }

    @Override
    public @NotNull String getName() {
      return PhpBundle.message("intention.family.name.add", myVariableName);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.variable.name");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement docTag, @NotNull ModPsiUpdater updater) {
      final PsiElement lastTagChild = docTag.getLastChild();
      // A temporary tag is parsed from `@param$name` only to obtain a `PhpDocVariable` element to
      // copy into the real tag; the assert expects that parse always to yield one.
      PhpDocVariable docVar = PsiTreeUtil.getChildOfType(PhpPsiElementFactory.createPhpDocTag(project, "@param$" + myVariableName), PhpDocVariable.class);
      assert docVar != null;
      // When the tag ends with a value element, the variable is placed before it so it follows the
      // type; otherwise it is appended at the end of the tag.
      if (PhpPsiUtil.isOfType(lastTagChild, PhpDocElementTypes.phpDocTagValue)) {
        docTag.addBefore(docVar, lastTagChild);
      } else {
        docTag.add(docVar);
      }
    }
  }

  private static class PhpReplaceWithTagQuickFixBase extends PsiUpdateModCommandQuickFix {
    private static final PhpReplaceWithTagQuickFixBase RETURN_INSTANCE = new PhpReplaceWithTagQuickFixBase("@return");
    private static final PhpReplaceWithTagQuickFixBase VAR_INSTANCE = new PhpReplaceWithTagQuickFixBase("@var");
    @NlsSafe private final String myTagName;

    private PhpReplaceWithTagQuickFixBase(@NlsSafe String tagName) {
      myTagName = tagName;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("php.replace.with", myTagName);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      PhpDocParamTag tag = (PhpDocParamTag)element;
      // Everything after the first child is kept, e.g. `@param int count` leaves ` int count`,
      // which becomes `@var int count`.
      String tagContent = tag.getText().substring(tag.getFirstChild().getTextLength());
      tag.replace(PhpPsiElementFactory.createPhpDocTag(project, myTagName + tagContent));
    }
  }
}
