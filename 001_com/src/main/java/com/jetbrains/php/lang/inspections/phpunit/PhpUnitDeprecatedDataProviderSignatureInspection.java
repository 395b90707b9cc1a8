/*
 * Checks PHPUnit data provider methods that PhpUnitDataProviderInspectionBase hands to the doCheck
 * hook, and requires them to take no parameters and to be public and static. buildVisitor enables
 * the check only when the index holds the PHPUnit Attributes Test class. A provider with
 * parameters gets a problem with no fix. A provider missing public or static gets a quick fix that
 * adds the missing modifiers and previews the result as a text diff.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakePublicIntention;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitDeprecatedDataProviderSignatureInspection extends PhpUnitDataProviderInspectionBase {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // Returning the empty visitor skips the whole file, so no provider is checked on projects
    // without the attribute class.
    if (!atLeastPhpUnit10(holder.getProject())) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    return super.buildVisitor(holder, isOnTheFly);
  }

  public static boolean atLeastPhpUnit10(Project project) {
    // The version is inferred from the Test attribute class being present in the index, not from
    // configured PHPUnit settings; any indexed declaration with that FQN counts.
    return !PhpIndex.getInstance(project).getAnyByFQN("\\PHPUnit\\Framework\\Attributes\\Test").isEmpty();
  }

  @Override
  protected void doCheck(@NotNull PsiElement elementToHighlight,
                         Pair<String, String> classFqnAndMethodName,
                         Pair<PhpClass, Method> classAndMethod,
                         @NotNull ProblemsHolder holder) {
    Method method = classAndMethod.getSecond();
    // Without a resolved provider method there is nothing to check.
    if (method == null) {
      return;
    }

    // The parameter check runs first and returns, so a provider that needs arguments is not also
    // reported for its modifiers.
    if (method.getParameter(0) != null) {
      holder.registerProblem(elementToHighlight, PhpBundle.message("inspection.message.data.provider.method.should.not.require.arguments"));
      return;
    }

    boolean isPublic = method.getAccess().isPublic();
    boolean isStatic = method.isStatic();
    if (isPublic && isStatic) {
      return;
    }

    String suffix = getSuffix(isPublic, isStatic);

    holder.registerProblem(elementToHighlight,
                           PhpBundle.message("inspection.message.data.provider.method.should.be", suffix),
                           new PhpUpdateDataProviderSignatureQuickFix(method, isPublic, isStatic));
  }

  private static @NotNull String getSuffix(boolean isPublic, boolean isStatic) {
    // Maps the missing modifiers to message text: with neither present it gives the localized
    // public-and-static phrase, with only static present it gives 'public', and with only public
    // present it gives 'static'. The public-and-static case never reaches this method from
    // doCheck.
    return !isPublic && !isStatic ? PhpBundle.message("public.and.static") : !isPublic ? "'public'" : "'static'";
  }

  /**
   * The flags record which modifiers the method already had when reported, so invoke applies only
   * the missing ones.
   */
  private static class PhpUpdateDataProviderSignatureQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private final boolean myIsPublic;
    private final boolean myIsStatic;

    private PhpUpdateDataProviderSignatureQuickFix(Method method, boolean isPublic, boolean isStatic) {
      super(method);
      myIsPublic = isPublic;
      myIsStatic = isStatic;
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile psiFile,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      if (startElement instanceof Method method) {
        // Stops if the file cannot be prepared for writing.
        if (!FileModificationService.getInstance().preparePsiElementForWrite(method)) {
          return;
        }

        if (!myIsStatic) {
          // Static conversion runs first, and its returned Method is the one the visibility change
          // then acts on.
          method = makeStatic(project, method);
        }

        if (!myIsPublic) {
          new PhpMakePublicIntention().doChangeAccess(project, null, method);
        }
      }
    }

    private static Method makeStatic(@NotNull final Project project, Method method) {
      // This opens its own write action because startInWriteAction returns false, so invoke itself
      // runs outside one.
      return WriteAction.compute(() -> PhpMakeStaticProcessor.doMakeStaticMethod(project, method));
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
      Method method = ObjectUtils.tryCast(getStartElement(), Method.class);
      if (method == null) {
        return IntentionPreviewInfo.EMPTY;
      }
      // The preview is a text diff over just the modifier and function head. The new side always
      // shows public static with the original abstractness, whichever modifiers were actually
      // missing.
      String memberSuffix = " function " + method.getName();
      String oldModifier = method.getModifier() + memberSuffix;
      String newModifier = PhpModifier.instance(PhpModifier.Access.PUBLIC, method.getModifier().getAbstractness(), PhpModifier.State.STATIC) + memberSuffix;
      return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, method.getContainingFile().getName(), oldModifier, newModifier);
    }

    @Override
    public @NotNull String getText() {
      PsiElement element = myStartElement.getElement();
      // Falls back to the family name when the pointed-to element is gone or is not a Method.
      return (element instanceof Method)
             ? PhpBundle.message("intention.name.change.method.to", ((Method)element).getName(), getSuffix(myIsPublic, myIsStatic))
             : getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.make.data.provider.method.public.static");
    }
  }
}
