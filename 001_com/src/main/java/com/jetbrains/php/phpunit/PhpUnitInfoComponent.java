/*
 * Finds the test directories that a PHPUnit XML configuration declares, and shows them in a styled
 * document. getPhpUnitDirectories reads every testsuites/testsuite/directory tag and expands each
 * pattern. The expansion starts from the configuration file's parent directory, or from an
 * absolute prefix up to the first asterisk, and resolves "*" segments one level at a time. The
 * list shown comes from myDirectories, set through setConfigurations. printConfigurationsInfo
 * writes it out as paths relative to the configuration directory. Reading and storing settings is
 * passed on to PhpUnitDirectoriesManager.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurationInfoComponent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitInfoComponent extends PhpTestFrameworkConfigurationInfoComponent<String> {
  @NotNull
  public static final String TESTSUITES_TAG = "testsuites";
  @NotNull
  public static final String TESTSUITE_TAG = "testsuite";
  @NotNull
  public static final String DIRECTORY_TAG = "directory";
  @NotNull
  private static final String PATH_PART_OF_TEST_ROOT = "test";
  /**
   * Starts empty and is replaced as a whole by setConfigurations, which stores the given list
   * reference as it is.
   */
  @NotNull
  private List<String> myDirectories = Collections.emptyList();

  public PhpUnitInfoComponent(@NotNull Project project, @Nullable PhpTestFrameworkBaseConfigurableForm<?> advancedPanelDelegate) {
    super(project, advancedPanelDelegate);
  }

  @NotNull
  @Override
  protected @Nls String getConfigurationsHeaderText() {
    return PhpBundle.message("phpunit.config.label");
  }

  @Override
  protected void printConfigurationsInfo(@NotNull StyledDocument doc,
                                         @NotNull Style boldStyle,
                                         @NotNull String configDirectoryPath) throws BadLocationException {
    // Empty entries are skipped. Each other entry prints the label, a space, the path in bold and
    // a blank line.
    for (String directory : myDirectories) {
      if (StringUtil.isNotEmpty(directory)) {
        doc.insertString(doc.getLength(), PhpBundle.message("phpunit.config.directory.label"), null);
        doc.insertString(doc.getLength(), " ", null);
        // The path is made relative to configDirectoryPath with '/' separators.
        doc.insertString(doc.getLength(), FileUtil.getRelativePath(configDirectoryPath, directory, '/'), boldStyle);
        doc.insertString(doc.getLength(), "\n\n", null);
      }
    }
  }

  @Override
  @NotNull
  public List<String> getDefaultConfigurations() {
    return PhpUnitDirectoriesManager.getInstance(myProject).getDefaultDirectories();
  }

  @Override
  @NotNull
  public List<String> getConfigurations() {
    return myDirectories;
  }

  @NotNull
  @Override
  public List<String> getConfigurationsFromSettings() {
    return PhpUnitDirectoriesManager.getInstance(myProject).getDirectories();
  }

  @Override
  protected String getConfigurationPath(@NotNull String configuration) {
    return configuration;
  }

  @Override
  public void setConfigurationsToSettings(@NotNull List<String> configurations) {
    PhpUnitDirectoriesManager.getInstance(myProject).updateDirectories(configurations);
  }

  @Override
  public void setConfigurations(@NotNull List<String> configurations) {
    myDirectories = configurations;
  }

  @Override
  public List<String> analyzeConfigurationFile(@NotNull String configurationPath) {
    return getPhpUnitDirectories(myProject, configurationPath);
  }

  @NotNull
  public static List<String> getPhpUnitDirectories(@NotNull Project project, @NotNull String path) {
    // A missing file or a non-XML file gives an empty list, as does an XML file with no root tag.
    final PsiFile file = PhpRunUtil.findPsiFile(project, path);

    if (file != null && file.getFileType() == XmlFileType.INSTANCE) {
      XmlTag root = ((XmlFile)file).getRootTag();

      if (root != null) {
        String directoryPath = PathUtil.getParentPath(path);
        // Only the first testsuites tag is read. nonNull turns a missing tag into an empty stream.
        // distinct drops paths that several patterns resolve to.
        List<String> result = StreamEx.of(root.findFirstSubTag(TESTSUITES_TAG))
          .nonNull()
          .flatArray(tag -> tag.findSubTags(TESTSUITE_TAG))
          .flatArray(tag -> tag.findSubTags(DIRECTORY_TAG))
          .map(XmlTag::getValue)
          .map(XmlTagValue::getTrimmedText)
          .flatMap(pattern -> getTestDirectories(directoryPath, pattern))
          .distinct()
          .toList();
        return result;
      }
    }

    return Collections.emptyList();
  }

  @NotNull
  private static StreamEx<String> getTestDirectories(@NotNull String configurationDirectory, @NotNull String pathPattern) {
    String pathBeforeAsterisk = FileUtil.isAbsolutePlatformIndependent(pathPattern) ? StringUtil.substringBefore(pathPattern, "*") : null;
    String pathToTraverse = pathBeforeAsterisk != null ? StringUtil.substringAfter(pathPattern, pathBeforeAsterisk) : pathPattern;
    VirtualFile testRoot = PhpRunUtil.findDirectory(ObjectUtils.notNull(pathBeforeAsterisk, configurationDirectory));

    // A root that cannot be found contributes no directories.
    if (testRoot == null) {
      return StreamEx.empty();
    }

    // Nothing left to traverse means the root itself is the result; for example, an empty relative
    // pattern yields the configuration directory.
    if (StringUtil.isEmpty(pathToTraverse)) {
      return StreamEx.of(testRoot.getPath());
    }

    return StreamEx.of(getTestDirectories(testRoot, pathToTraverse)).map(VirtualFile::getPath);
  }

  @NotNull
  private static Collection<VirtualFile> getTestDirectories(@NotNull VirtualFile root, @NotNull String pathToTraverse) {
    // Works breadth-first: for each path segment, every directory in the queue is drained and
    // replaced by its matches, so the queue always holds the current level.
    Queue<VirtualFile> testDirectories = new ArrayDeque<>();
    testDirectories.add(root);

    for (String path : FileUtil.splitPath(pathToTraverse)) {
      List<VirtualFile> currentDirectories = new ArrayList<>();

      while (!testDirectories.isEmpty()) {
        VirtualFile file = testDirectories.poll();

        // A "*" segment takes every child as it stands. Any other segment must resolve to an
        // existing directory, or that branch is dropped.
        if (path.equals("*")) {
          ContainerUtil.addAll(currentDirectories, file.getChildren());
        }
        else {
          VirtualFile relativeDirectory = file.findFileByRelativePath(path);
          if (relativeDirectory != null && relativeDirectory.isDirectory()) {
            currentDirectories.add(relativeDirectory);
          }
        }
      }

      testDirectories.addAll(currentDirectories);
      if (StringUtil.startsWithIgnoreCase(path, PATH_PART_OF_TEST_ROOT)) {
        break;
      }
    }

    // If some segment matched nothing, the queue is empty and the pattern yields no directories.
    return testDirectories;
  }
}
