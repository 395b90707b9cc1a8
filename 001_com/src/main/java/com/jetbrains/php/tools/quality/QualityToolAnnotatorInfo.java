package com.jetbrains.php.tools.quality;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What one run of a quality tool on a file needs, collected under read access before the tool runs: the file, the
 * inspection and profile it runs for, the tool's configuration (interpreter, tool path, timeout), whether it runs on
 * the fly, and the temporary copy of the file's text that an on-the-fly run gives the tool.
 */
public class QualityToolAnnotatorInfo<T extends QualityToolValidationInspection<T>> {
  private final @Nullable PsiFile myPsiFile;
  private final @Nullable VirtualFile myOriginalFile;
  private final T myInspection;
  private final InspectionProfile myProfile;
  private final Project myProject;
  private final String myInterpreterId;
  private final String myToolPath;
  private final int myTimeout;
  private final boolean myOnTheFly;
  /**
   * Null until setTempFile is called, and for runs that make no copy.
   */
  private @Nullable String myTempFile;
  private @Nullable PsiElement myContextElement;

  public QualityToolAnnotatorInfo(@Nullable PsiFile file,
                                  @NotNull T inspection,
                                  InspectionProfile profile,
                                  @NotNull Project project,
                                  @NotNull QualityToolConfiguration configuration,
                                  boolean isOnTheFly) {
    myPsiFile = file;
    // The original file's virtual file, so a copy of the file maps back to it; null when there is
    // no file, or when the original has no virtual file.
    myOriginalFile = file == null ? null : file.getOriginalFile().getVirtualFile();
    myInspection = inspection;
    myProfile = profile;
    myProject = project;
    // The configuration is read once, so changes made to it after this point do not reach this
    // run.
    myInterpreterId = configuration.getInterpreterId();
    myToolPath = configuration.getToolPath();
    myTimeout = configuration.getTimeout();
    myOnTheFly = isOnTheFly;
  }

  public @Nullable PsiFile getPsiFile() {
    return myPsiFile;
  }

  public @Nullable VirtualFile getOriginalFile() {
    return myOriginalFile;
  }

  public @Nullable String getOriginalFileName() {
    return myOriginalFile == null ? null : myOriginalFile.getName();
  }

  public @NotNull T getInspection() {
    return myInspection;
  }

  public InspectionProfile getProfile() {
    return myProfile;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public String getInterpreterId() {
    return myInterpreterId;
  }

  public String getToolPath() {
    return myToolPath;
  }

  /** In milliseconds. */
  public int getTimeout() {
    return myTimeout;
  }

  public boolean isOnTheFly() {
    return myOnTheFly;
  }

  /** The path of the temporary copy given to the tool, once it is made. */
  public @Nullable String getTempFile() {
    return myTempFile;
  }

  public void setTempFile(@Nullable String tempFile) {
    myTempFile = tempFile;
  }

  public @Nullable String getTempFilePath() {
    // Separators become '/', so getTempFileName finds the last one on Windows paths too.
    return myTempFile == null ? null : FileUtil.toSystemIndependentName(myTempFile);
  }

  public @Nullable String getTempFileName() {
    String path = getTempFilePath();
    // "C:\tmp\a.php" gives "a.php"; a path with no '/' is returned whole, since lastIndexOf gives
    // -1 and the cut starts at 0.
    return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
  }

  /** The statement being edited, for a run on the fly. */
  public void setContextElement(@Nullable PsiElement contextElement) {
    myContextElement = contextElement;
  }
}
