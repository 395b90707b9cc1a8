/*
 * Offers a quick fix that changes the PHP version constraint in the project's Composer config,
 * under its "require" object, to a target language level. The static getInstance factory reads a
 * cached per-file gist that says whether the constraint is a single concrete version with an
 * inclusive upper bound. If it is, the factory returns the fix that rewrites the string literal
 * directly. Otherwise it returns a manual variant that opens the file and starts an inline
 * template, but only on the fly; in batch mode it returns null. Both variants find the property
 * through getComposerPhpLevelProperty rather than the problem descriptor, and the preview diffs a
 * copy of the file.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.template.TemplateBuilderImpl;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.util.EditorHelper;
import com.intellij.json.JsonFileType;
import com.intellij.json.psi.JsonElementGenerator;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonPsiUtil;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.gist.GistManager;
import com.intellij.util.gist.PsiFileGist;
import com.intellij.util.io.BooleanDataDescriptor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.composer.LanguageLevelComposerParser.ParsedComposerLanguageLevel;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.config.composer.LanguageLevelComposerParser.parseSingleLanguageLevel;

public class PhpSwitchComposerLanguageLevelQuickFix implements LocalQuickFix {
  /**
   * Shown to the user as the family name, so each target level gets its own wording.
   */
  @Nls
  protected final String myMessage;
  protected final PhpLanguageLevel myTargetLevel;

  protected PhpSwitchComposerLanguageLevelQuickFix(PhpLanguageLevel targetLevel, @Nls String message) {
    myTargetLevel = targetLevel;
    myMessage = message;
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return myMessage;
  }


  /**
   * Replaces the literal in place, and does nothing when the current value cannot be parsed as a
   * single language level; the manual subclass overrides this to edit through a template instead.
   */
  protected void doFix(@NotNull JsonProperty phpRequireProperty, @NotNull JsonStringLiteral phpRequirePropertyValue) {
    JsonStringLiteral value = createUpdatedVersionLiteral(phpRequireProperty, phpRequirePropertyValue);
    if (value == null) {
      return;
    }

    phpRequirePropertyValue.replace(value);
  }

  @Nullable
  private JsonStringLiteral createUpdatedVersionLiteral(@NotNull JsonProperty phpRequireProperty,
                                                        @NotNull JsonStringLiteral phpRequirePropertyValue) {
    String propertyValue = phpRequirePropertyValue.getValue();
    // A null result here makes both doFix and the preview fall back to doing nothing.
    ParsedComposerLanguageLevel parsedLanguageLevel = parseSingleLanguageLevel(propertyValue);
    if (parsedLanguageLevel == null) return null;

    JsonElementGenerator elementGenerator = new JsonElementGenerator(phpRequireProperty.getProject());
    // Keeps the parsed prefix and appends only the target's presentable name, so with prefix P and
    // target name N the new literal reads P followed by N.
    return elementGenerator.createStringLiteral(parsedLanguageLevel.getPrefix() + myTargetLevel.getPresentableName());
  }

  @Nullable
  public static JsonProperty findPhpProperty(PsiFile psiFile) {
    // Also covers a null file, since instanceof is false for null, which
    // getComposerPhpLevelProperty relies on when findFile returns nothing.
    if (!(psiFile instanceof JsonFile)) return null;

    // Only a file whose first child is a JSON object is searched; arrays or other roots yield
    // null.
    JsonObject topLevelValue = ObjectUtils.tryCast(psiFile.getFirstChild(), JsonObject.class);
    if (topLevelValue == null) return null;

    JsonProperty requireProperty = findPropertyByAnyName(topLevelValue, "require");
    JsonObject requireValue = requireProperty != null ? ObjectUtils.tryCast(requireProperty.getValue(), JsonObject.class) : null;
    if (requireValue == null) return null;

    // Returns the first name from PHP_PROPERTIES_NAMES that exists in the require object.
    return findPropertyByAnyName(requireValue, ComposerConfigUtils.PHP_PROPERTIES_NAMES);
  }

  @Nullable
  private static JsonProperty findPropertyByAnyName(JsonObject parent, String... propertyNames) {
    // The order of propertyNames sets priority: names are tried left to right and the first
    // non-null property wins.
    return (JsonProperty)StreamEx.of(propertyNames).map(parent::findProperty).findFirst(Objects::nonNull).orElse(null);
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The property is looked up again from the project's config file instead of the descriptor, so
    // the fix acts on whatever the file holds now.
    JsonProperty phpRequireProperty = getComposerPhpLevelProperty(project);
    if (phpRequireProperty == null) return;

    JsonValue phpRequirePropertyValue = phpRequireProperty.getValue();
    // A non-string value such as a number or object is left untouched.
    JsonStringLiteral x = ObjectUtils.tryCast(phpRequirePropertyValue, JsonStringLiteral.class);
    if (x == null) {
      return;
    }

    doFix(phpRequireProperty, x);
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    JsonProperty phpRequireProperty = getComposerPhpLevelProperty(project);
    if (phpRequireProperty == null) return IntentionPreviewInfo.EMPTY;

    JsonValue phpRequirePropertyValue = phpRequireProperty.getValue();
    JsonStringLiteral x = ObjectUtils.tryCast(phpRequirePropertyValue, JsonStringLiteral.class);
    if (x == null) {
      return IntentionPreviewInfo.EMPTY;
    }

    JsonStringLiteral value = createUpdatedVersionLiteral(phpRequireProperty, x);
    if (value == null) return IntentionPreviewInfo.EMPTY;

    // Takes the whole property text (key and value) so the diff shows the full line rather than
    // only the literal.
    String oldText = x.getParent().getText();

    // Works on a copy of the file so that the preview never changes the real PSI tree;
    // findSameElementInCopy maps the literal into that copy.
    PsiFile xCopy = (PsiFile)x.getContainingFile().copy();
    JsonStringLiteral xCopied = PsiTreeUtil.findSameElementInCopy(x, xCopy);
    PsiElement replaced = xCopied.replace(value);
    String newText = replaced.getParent().getText();

    return new IntentionPreviewInfo.CustomDiff(JsonFileType.INSTANCE, x.getContainingFile().getName(), oldText, newText);
  }

  @Nullable
  public static JsonProperty getComposerPhpLevelProperty(@NotNull Project project) {
    // Null when the project has no Composer config file registered.
    VirtualFile composerFile = ComposerDataService.getInstance(project).getConfigFile();
    if (composerFile == null) return null;
    PsiFile composerPsiFile = PsiManager.getInstance(project).findFile(composerFile);

    // The result of findFile may be null; findPhpProperty returns null for it.
    JsonProperty jsonProperty = findPhpProperty(composerPsiFile);
    if (jsonProperty == null) {
      return null;
    }
    return jsonProperty;
  }

  @NotNull
  private static LocalQuickFix getManualInstance(@NotNull PhpLanguageLevel target) {
    return new PhpSwitchComposerLanguageLevelManuallyQuickFix(
      target,
      PhpBundle.message("inspection.language.level.quick.fix.switch.language.level.in.composer.manually.0", target.getPresentableName())
    );
  }

  @NotNull
  private static LocalQuickFix getInstance(@NotNull PhpLanguageLevel target) {
    return new PhpSwitchComposerLanguageLevelQuickFix(
      target,
      PhpBundle.message("inspection.language.level.quick.fix.switch.language.level.in.composer.0", target.getPresentableName()));
  }

  /**
   * Identifies the stored gist data; it is used together with the version number passed at
   * creation.
   */
  private static final String GIST_ID = "PhpComposerLanguageLevelVersionCanBeReplaced";

  /**
   * True when the php requirement in the project's composer.json is a single concrete version
   * with an inclusive higher bound, so it can be rewritten directly.
   */
  private static boolean composerLanguageLevelCanBeSafelyReplaced(@NotNull Project project) {
    VirtualFile virtualFileConfig = ComposerDataService.getInstance(project).getConfigFile();
    PsiFile composerJsonFile = virtualFileConfig == null ? null : PsiManager.getInstance(project).findFile(virtualFileConfig);
    // Boolean.TRUE.equals treats missing gist data as false.
    return composerJsonFile != null && Boolean.TRUE.equals(COMPOSER_LANGUAGE_LEVEL_VERSION_CAN_BE_REPLACED.getFileData(composerJsonFile));
  }

  /**
   * Picks the direct rewrite when it is possible, the manual template in the editor otherwise, and
   * null in batch mode, where no editor is available.
   */
  public static @Nullable LocalQuickFix getInstance(@NotNull Project project,
                                                    @NotNull PhpLanguageLevel preferableLanguageLevel,
                                                    boolean isOnTheFly) {
    if (composerLanguageLevelCanBeSafelyReplaced(project)) {
      return getInstance(preferableLanguageLevel);
    }

    if (isOnTheFly) {
      return getManualInstance(preferableLanguageLevel);
    }

    return null;
  }

  /**
   * Lets the user type the new version instead of rewriting it, for constraints that the automatic
   * fix cannot rewrite.
   */
  private static class PhpSwitchComposerLanguageLevelManuallyQuickFix extends PhpSwitchComposerLanguageLevelQuickFix {

    protected PhpSwitchComposerLanguageLevelManuallyQuickFix(PhpLanguageLevel targetLevel, @Nls String message) {
      super(targetLevel, message);
    }

    @Override
    protected void doFix(@NotNull JsonProperty phpRequireProperty, @NotNull JsonStringLiteral phpRequirePropertyValue) {
      // Opens the Composer file first; if no editor can be opened, nothing happens.
      Editor editor = EditorHelper.openInEditor(phpRequireProperty);
      if (editor == null) return;

      // Since startInWriteAction returns false, the editor is opened outside a write action and
      // only the template start is wrapped in one here.
      WriteAction.run(() -> runLiveTemplateOnPhpProperty(phpRequireProperty, phpRequirePropertyValue, editor));
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      // No diff is possible because the final text is whatever the user types, so the preview only
      // describes the action.
      return new IntentionPreviewInfo.Html(PhpBundle.message("opens.composer.json.to.change.php.property"));
    }

    private void runLiveTemplateOnPhpProperty(JsonProperty phpRequireProperty,
                                              JsonStringLiteral phpRequirePropertyValue,
                                              Editor editor) {
      String propertyValue = phpRequirePropertyValue.getText();
      // The text includes its quotes, so a length of 2 or less means an empty string with nothing
      // to edit.
      if (propertyValue.length() <= 2) return;

      TemplateBuilderImpl builder = new TemplateBuilderImpl(phpRequireProperty);
      // Trims one character from each end, the quotes: for text ">=7.4" in quotes (length 7) the
      // range is 1 to 6, covering >=7.4.
      TextRange rangeWithoutQuotesAssumeOneChar = TextRange.create(1, propertyValue.length() - 1);
      ConstantNode expression = getExpression(propertyValue);
      builder.replaceElement(phpRequirePropertyValue, rangeWithoutQuotesAssumeOneChar, expression);
      TemplateManager manager = TemplateManager.getInstance(phpRequireProperty.getProject());
      manager.startTemplate(editor, builder.buildInlineTemplate());
    }

    private @NotNull ConstantNode getExpression(String propertyValue) {
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        return new ConstantNode(myTargetLevel.getPresentableName()); //deterministic for making it easier to test
      }

      // The template starts with the current unquoted value and offers the target version as a
      // lookup choice.
      ConstantNode expression =
        new ConstantNode(JsonPsiUtil.stripQuotes(propertyValue))
          .withLookupStrings(myTargetLevel.getPresentableName());
      return expression;
    }
  }

  /**
   * Computed once per PSI file and cached, and recomputed when the file changes; raising the
   * version number discards previously stored values.
   */
  private static final PsiFileGist<Boolean> COMPOSER_LANGUAGE_LEVEL_VERSION_CAN_BE_REPLACED = GistManager.getInstance().newPsiFileGist(
    GIST_ID,
    1,
    BooleanDataDescriptor.INSTANCE,
    (PsiFile file) -> {
      JsonProperty property = findPhpProperty(file);
      if (property == null) {
        return false;
      }
      JsonValue value = property.getValue();
      JsonStringLiteral string = ObjectUtils.tryCast(value, JsonStringLiteral.class);
      if (string == null) {
        return false;
      }
      String text = string.getValue();
      ParsedComposerLanguageLevel singleLanguageLevel = parseSingleLanguageLevel(text);
      if (singleLanguageLevel == null) {
        return false;
      }

      // Both conditions must hold: a concrete version and an inclusive upper bound; any other form
      // sends callers to the manual variant or to no fix.
      return singleLanguageLevel.isConcreteVersionSpecified() && singleLanguageLevel.isInclusiveHigher();
    }
  );
}
