// Stand-in for the platform's CoverageEngine: a language's coverage support: which run configurations it takes, the suites
// it makes, the annotator of its data and the files it applies to. Engines are registered under com.intellij.coverageEngine.
package com.intellij.coverage;

import com.intellij.coverage.view.CoverageViewExtension;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CoverageEngine {
  public static final ExtensionPointName<CoverageEngine> EP_NAME = ExtensionPointName.create("com.intellij.coverageEngine");

  public abstract boolean isApplicableTo(@NotNull RunConfigurationBase conf);

  public abstract @NotNull CoverageEnabledConfiguration createCoverageEnabledConfiguration(@NotNull RunConfigurationBase conf);

  public abstract @Nullable CoverageSuite createCoverageSuite(@NotNull String name, @NotNull Project project, @NotNull CoverageRunner runner,
                                                              @NotNull CoverageFileProvider fileProvider, long timestamp);

  public abstract @Nullable CoverageSuite createCoverageSuite(@NotNull String name, @NotNull Project project, @NotNull CoverageRunner runner,
                                                              @NotNull CoverageFileProvider fileProvider, long timestamp,
                                                              @NotNull CoverageEnabledConfiguration config);

  public abstract @Nullable CoverageSuite createEmptyCoverageSuite(@NotNull CoverageRunner coverageRunner);

  public abstract @NotNull CoverageAnnotator getCoverageAnnotator(@NotNull Project project);

  public abstract boolean coverageEditorHighlightingApplicableTo(@NotNull PsiFile psiFile);

  public abstract boolean acceptedByFilters(@NotNull PsiFile psiFile, @NotNull CoverageSuitesBundle suite);

  public abstract @Nullable String getQualifiedName(@NotNull File outputFile, @NotNull PsiFile sourceFile);

  public abstract @NotNull Set<String> getQualifiedNames(@NotNull PsiFile sourceFile);

  public abstract @Nullable List<Integer> collectSrcLinesForUntouchedFile(@NotNull File classFile, @NotNull CoverageSuitesBundle suite);

  public abstract String getPresentableText();

  public abstract boolean coverageProjectViewStatisticsApplicableTo(VirtualFile fileOrDir);

  public abstract CoverageViewExtension createCoverageViewExtension(Project project, CoverageSuitesBundle suiteBundle);
}
