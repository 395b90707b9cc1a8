/*
 * Serves as the base for PHP inspections. It gives them the group paths, a short name taken from
 * the class's simple name and on-by-default behaviour, and it sets up their visitors. The
 * session-aware buildVisitor returns an empty visitor when the project's language level is below
 * the inspection's minimum or when the file is in the injectable PHP language. Otherwise, if a
 * custom severity applies to the current level, it passes the subclass a ProblemsHolder that
 * changes each problem's highlight type to the one stored in that level's severity field.
 * getCustomSeverities drives the severity fields, the option dropdowns and the level choice, and
 * XML serialization of the instance persists the fields.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemDescriptorBase;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.options.OptRegularComponent;
import com.intellij.configurationStore.XmlSerializer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.inspections.optionsPanels.PhpSeverityChoosersKt;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.intellij.lang.annotations.Language;
import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInspection extends LocalInspectionTool {

  /**
   * Root of every group path below; each constant appends one subgroup name to it, and
   * getGroupDisplayName returns only this root element.
   */
  public static final String[] GROUP_PATH = {PhpBundle.message("inspection.group")};
  public static final String[] GROUP_PATH_GENERAL = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.general"));
  public static final String[] GROUP_PATH_UNUSED = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.unused"));
  public static final String[] GROUP_PATH_UNDEFINED = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.undefined"));
  public static final String[] GROUP_PATH_CONTROL_FLOW = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.control.flow"));
  public static final String[] GROUP_PATH_PHPDOC = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.php.doc"));
  public static final String[] GROUP_PATH_PROBABLY_BUG = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.probably.bug"));
  public static final String[] GROUP_PATH_TYPE_COMPATIBILITY = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.type.compatibility"));
  public static final String[] GROUP_PATH_CODE_SMELL = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.code.smell"));
  public static final String[] GROUP_PATH_CODE_STYLE = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.code.style"));
  public static final String[] CODE_STYLE_NAMING_CONVENTIONS = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.naming.convention"));

  /**
   * Computed per instance at construction and returned as the short name, so a subclass's
   * inspection short name is exactly its class's simple name and changes if the class is renamed.
   */
  private final String mySimpleName = getClass().getSimpleName();
  /**
   * Field initializers run before any subclass constructor, so an override of getCustomSeverities
   * must not rely on subclass instance fields. The value is the highlight type's name, or "" when
   * the level has no custom severity. These fields are public so the serializer can persist them
   * and the option controller can read them by name.
   */
  public String PHP73_SEVERITY = getCustomSeverity(PhpLanguageLevel.PHP730);
  public String PHP8_SEVERITY = getCustomSeverity(PhpLanguageLevel.PHP800);
  public String PHP82_SEVERITY = getCustomSeverity(PhpLanguageLevel.PHP820);

  /**
   * Only these three levels have a backing field. A level returned as a key of getCustomSeverities
   * outside this set makes getOptionsPane and problem registration throw IllegalArgumentException.
   */
  @Language("jvm-field-name")
  private static String getSeverityField(PhpLanguageLevel level) {
    return switch (level) {
      case PHP730 -> "PHP73_SEVERITY";
      case PHP800 -> "PHP8_SEVERITY";
      case PHP820 -> "PHP82_SEVERITY";
      default -> throw new IllegalArgumentException(level.getPresentableName());
    };
  }

  @NotNull
  private String getCustomSeverity(PhpLanguageLevel level) {
    ProblemHighlightType value = getCustomSeverities().get(level);
    return value != null ? value.name() : "";
  }

  @Override
  @Nls
  @NotNull
  public String getGroupDisplayName() {
    return GROUP_PATH[0];
  }

  @Override
  @NonNls
  @NotNull
  public String getShortName() {
    return mySimpleName;
  }

  @Override
  public boolean isEnabledByDefault() {
    return true;
  }

  @Override
  @NotNull
  public abstract PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly);

  /**
   * Creates Tool visitor in order to visit tree to compute data flow/etc
   *
   * @param holder   --- used to send error messages to.
   * @return new Visitor for the tool
   */
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly,
                                        @NotNull LocalInspectionToolSession session) {
    // Returning the empty visitor means nothing is reported for this file at all, not even by the
    // subclass's visitor.
    if (!isLanguageLevelSupported(holder.getProject()) || holder.getFile().getLanguage().is(PhpLanguage.INJECTABLE_INSTANCE)) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    // A null level means no custom severity applies, and problems keep whatever highlight type the
    // subclass gave them.
    PhpLanguageLevel phpLanguageLevelWithCustomSeverity = getLanguageLevelWithCustomSeverity(holder.getProject());
    if (phpLanguageLevelWithCustomSeverity != null) {
      ProblemsHolder delegateWithUpdatedSeverity = new ProblemsHolder(holder.getManager(), holder.getFile(), holder.isOnTheFly()) {
        @Override
        public void registerProblem(@NotNull ProblemDescriptor problemDescriptor) {
          // The severity is read from the field named by getSeverityField at every registration,
          // so the value chosen in the options dropdown decides the highlight type.
          Object severityFlagValue = getOptionController().getOption(getSeverityField(phpLanguageLevelWithCustomSeverity));
          ProblemHighlightType highlightingType = PhpSeverityChoosersKt.getProblemHighlightType(severityFlagValue.toString());

          // Problems are forwarded to the caller's holder, so this delegate never keeps problems
          // of its own and results land where the caller collects them.
          holder.registerProblem(copyDescriptorWithHighlightType(problemDescriptor, highlightingType));
        }

        @NotNull
        private ProblemDescriptorBase copyDescriptorWithHighlightType(@NotNull ProblemDescriptor problemDescriptor,
                                                                 ProblemHighlightType highlightingType) {
          // Copies every descriptor property except the highlight type, which is replaced, so the
          // range, fixes and tooltip reported by the subclass stay as they were.
          return new ProblemDescriptorBase(problemDescriptor.getStartElement(),
                                           problemDescriptor.getEndElement(),
                                           problemDescriptor.getDescriptionTemplate(),
                                           (LocalQuickFix[])problemDescriptor.getFixes(),
                                           highlightingType,
                                           problemDescriptor.isAfterEndOfLine(),
                                           problemDescriptor.getTextRangeInElement(),
                                           problemDescriptor.showTooltip(),
                                           holder.isOnTheFly());
        }
      };
      // The superclass passes the delegate on to the subclass's two-argument buildVisitor, so
      // subclass code registers into the delegate without knowing it.
      return super.buildVisitor(delegateWithUpdatedSeverity, isOnTheFly, session);
    }

    return super.buildVisitor(holder, isOnTheFly, session);
  }

  private PhpLanguageLevel getLanguageLevelWithCustomSeverity(Project project) {
    PhpLanguageLevel current = PhpLanguageLevel.current(project);
    PhpLanguageLevel[] levels = PhpLanguageLevel.values();
    Map<PhpLanguageLevel, ProblemHighlightType> severities = getCustomSeverities();
    // reverse order to prefer the newest version
    for (int i = levels.length - 1; i >= 0; --i) {
      // Example: on a PHP 8.1 project with severities {PHP800}, the loop passes over the newer
      // levels that 8.1 is not at least and returns PHP800. On a 7.4 project no key qualifies, so
      // the method returns null.
      if (current.isAtLeast(levels[i]) && severities.containsKey(levels[i])) {
        return levels[i];
      }
    }
    return null;
  }

  /**
   * A null minimum means the inspection runs at every language level.
   */
  protected boolean isLanguageLevelSupported(@NotNull Project project) {
    PhpLanguageLevel minLevel = getMinimumSupportedLanguageLevel();
    return minLevel == null || PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().isAtLeast(minLevel);
  }

  @Nullable
  protected PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return null;
  }

  // Override to add severity options to the inspection
  @Nullable
  protected ProblemHighlightType getPhp8CustomSeverity() {
    return null;
  }

  /**
   * By default the map has at most one entry, keyed by PHP800. Subclasses can override it to add
   * more levels, limited to those getSeverityField knows.
   */
  public Map<PhpLanguageLevel, ProblemHighlightType> getCustomSeverities() {
    ProblemHighlightType severity = getPhp8CustomSeverity();
    if (severity != null) {
      return Map.of(PhpLanguageLevel.PHP800, severity);
    }
    return Collections.emptyMap();
  }

  @Override
  @NotNull
  public OptPane getOptionsPane() {
    // Builds one dropdown per severity level, bound to that level's field and labelled with the
    // level's presentable name. With no custom severities, the inherited pane is used.
    final Map<PhpLanguageLevel, ProblemHighlightType> severities = getCustomSeverities();
    if (!severities.isEmpty()) {
      List<OptRegularComponent> options =
        ContainerUtil.map(severities.keySet(),
                          (level) -> PhpSeverityChoosersKt.phpSeverityDropDown(getSeverityField(level),
                                                         PhpBundle.message("inspection.option.label.php.severity", level.getPresentableName())));

      return new OptPane(options);
    }
    return super.getOptionsPane();
  }

  @Override
  public void readSettings(@NotNull Element node) throws InvalidDataException {
    // Fills this instance's fields, including the severity strings, from the stored XML.
    XmlSerializer.deserializeInto(node, this);
  }

  @Override
  public void writeSettings(@NotNull Element node) throws WriteExternalException {
    XmlSerializer.serializeObjectInto(this, node);
  }

  /**
   * Does nothing here.
   */
  public void resetOptions() {
  }

  /**
   * Tree walk that stops descending once a subclass sets foundRef to true; sibling elements
   * visited afterwards return immediately, and callers read the outcome through isReferenceFound
   * after the walk.
   */
  abstract static class PhpReferenceSearchVisitor extends PhpRecursiveElementVisitor {
    protected final Ref<Boolean> foundRef = new Ref<>(Boolean.FALSE);

    public boolean isReferenceFound() {
      return foundRef.get();
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
      if (!foundRef.get()) {
        super.visitElement(element);
      }
    }
  }

}
