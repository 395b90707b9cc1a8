/*
 * Finds and describes local PHP interpreters for the IDE's SDK model. findInstalledPhpBinaries
 * gathers candidate binaries from PATH directories, Laravel Herd and, on macOS, Homebrew Cellar
 * folders into one path-sorted set, which suggestHomePaths turns into display paths.
 * isValidSdkHome and getPhpBinary defer to PhpCommandSettingsBuilder to resolve a file or folder
 * to a binary. Stored additional data is loaded by home path: remote-looking paths go to the
 * remote interpreter manager and all others to PhpSdkAdditionalData. PhpInterpreterPath turns a
 * found binary into a uniquely named, autodetected PhpInterpreter.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.AdditionalDataConfigurable;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.projectRoots.SdkModel;
import com.intellij.openapi.projectRoots.SdkModificator;
import com.intellij.openapi.projectRoots.SdkType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.remote.RemoteSdkProperties;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.URLUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.herd.PhpHerdInterpretersManager;
import com.jetbrains.php.config.interpreters.herd.PhpHerdInterpretersManagerKt;
import com.jetbrains.php.config.interpreters.remote.PhpUnknownRemoteSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor;

import icons.PhpIcons;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSdkType extends SdkType {

  private static final Logger LOG = Logger.getInstance(PhpSdkType.class);

  /**
   * Whole-name match, so a name like "php8.2" is accepted while "php8.2-fpm" is not; the dot is an
   * unescaped regex dot.
   */
  public static final Predicate<String> INTERPRETER_NAME_PREDICATE = Pattern.compile("php[0-9].[0-9]").asMatchPredicate();

  /**
   * The constructor is private, so the platform-registered instance is looked up rather than
   * created.
   */
  public static PhpSdkType getInstance() {
    return SdkType.findInstance(PhpSdkType.class);
  }

  private PhpSdkType() {
    super(getPhpInterpreter());
  }

  @Override
  public @Nullable String suggestHomePath() {
    return null;
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.LocalPHP_interpreter;
  }

  @Override
  public @NotNull Collection<String> suggestHomePaths() {
    // The set is already sorted case-insensitively by path, so suggestions keep that order.
    Set<PhpInterpreterPath> paths = findInstalledPhpBinaries();
    if (paths.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> suggestions = new ArrayList<>();
    for (PhpInterpreterPath path : paths) {
      suggestions.add(path.getFile().getPresentableUrl());
    }
    return suggestions;
  }

  @NotNull
  public static Set<PhpInterpreterPath> findInstalledPhpBinaries() {
    // Keyed on path ignoring case: a binary reached twice, or through paths differing only in
    // case, is kept once, and the first one added wins, so PATH entries take precedence over Herd
    // and then Homebrew entries.
    final Set<PhpInterpreterPath> phpInterpreters =
      new TreeSet<>(Comparator.comparing((PhpInterpreterPath phpInterpreterPath) -> phpInterpreterPath.file.getPath(),
                                         String.CASE_INSENSITIVE_ORDER));

    for (String path : StringUtil.split(System.getenv("PATH"), File.pathSeparator)) {
      // Skip Laravel herd as we add detected versions separately
      if (path.startsWith(PhpHerdInterpretersManager.getInstance().getHerdDirectory())) continue;

      final VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path);
      if (virtualFile != null) {
        final List<PhpInterpreterPath> phpInterpreterPaths =
          ContainerUtil.map(VfsUtil.getChildren(virtualFile, file -> file.getName().equals(PhpProjectConfigurationFacade.PHP_EXECUTABLE) ||
                                                                     INTERPRETER_NAME_PREDICATE.test(file.getName())),
                            file -> new PhpInterpreterPath(file.getPath(), file));
        phpInterpreters.addAll(phpInterpreterPaths);
      }
    }

    phpInterpreters.addAll(PhpHerdInterpretersManagerKt.findInstalledLaravelHerdBinaries());

    // Walks the Homebrew layout Cellar/<formula starting with php>/<version dir>/bin/<executable>,
    // dropping any level that is missing or is not a directory, for both the Intel and Apple
    // Silicon Cellar roots.
    if (SystemInfo.isMac) {
      final String[] cellarDirectories = {"/usr/local/Cellar", "/opt/homebrew/Cellar"};
      for (final String cellarDirectory : cellarDirectories) {
        final VirtualFile cellar = LocalFileSystem.getInstance().findFileByPath(cellarDirectory);
        if (cellar != null && cellar.isDirectory()) {
          final VirtualFile[] apps = cellar.getChildren();
          if (apps != null) {
            //noinspection SimplifyStreamApiCallChains
            Arrays.stream(apps)
              .filter(app -> app.getName().startsWith("php"))
              .filter(VirtualFile::isDirectory)
              .map(VirtualFile::getChildren)
              .filter(Objects::nonNull)
              .flatMap(Arrays::stream)
              .filter(VirtualFile::isDirectory)
              .map(version -> version.findChild("bin"))
              .filter(Objects::nonNull)
              .filter(VirtualFile::isDirectory)
              .map(version -> version.findChild(PhpProjectConfigurationFacade.PHP_EXECUTABLE))
              .filter(Objects::nonNull)
              .map(file -> new PhpInterpreterPath(file.getPath(), file))
              .collect(Collectors.toCollection(() -> phpInterpreters));
          }
        }
      }
    }

    return phpInterpreters;
  }

  @Override
  public boolean isValidSdkHome(@NotNull String path) {
    // A home is valid exactly when a binary can be resolved from it, whether the path names the
    // binary or its folder.
    return getPhpBinary(path) != null;
  }

  /**
   * Where to get php binary file. Accepts file or folder as {@code phpHome}.
   *
   * @param phpHome path to a folder or file
   * @return
   * {@link VirtualFile} php-binary file, or {@code null} if none was found.
   */
  @Nullable
  public static VirtualFile getPhpBinary(@Nullable String phpHome) {
    try {
      return PhpCommandSettingsBuilder.findPhpBinary(phpHome);
    }
    catch (ExecutionException e) {
      // A failed lookup is only logged at debug level and becomes null, so callers treat it as "no
      // binary" rather than an error.
      LOG.debug(e.getMessage());
      return null;
    }
  }

  @Override
  public @NotNull String suggestSdkName(@Nullable String currentSdkName, @NotNull String sdkHome) {
    // An existing name is kept unchanged; only a new SDK gets the fixed name "php".
    return currentSdkName != null ? currentSdkName : "php";
  }

  @Override
  public boolean supportsCustomCreateUI() {
    return true;
  }

  @Override
  public void showCustomCreateUI(@NotNull SdkModel sdkModel,
                                 @NotNull JComponent parentComponent,
                                 @Nullable Sdk selectedSdk,
                                 @NotNull Consumer<? super Sdk> sdkCreatedCallback) {
    // Interpreters are set up in the project settings instead, so this only warns and never calls
    // sdkCreatedCallback; no SDK is created from this path.
    Messages.showWarningDialog(
      parentComponent,
      PhpBundle.message("PhpInterpreter.configuration.in.project.settings.message"),
      PhpBundle.message("PhpInterpreter.configuration.in.project.settings.title")
    );
  }

  @Override
  public @Nullable AdditionalDataConfigurable createAdditionalDataConfigurable(@NotNull SdkModel sdkModel,
                                                                               @NotNull SdkModificator sdkModificator) {
    return null;
  }

  @Override
  public void saveAdditionalData(@NotNull SdkAdditionalData additionalData, @NotNull Element additional) {
    // Additional data of any other type is not written at all.
    if (additionalData instanceof PhpSdkAdditionalData) {
      ((PhpSdkAdditionalData)additionalData).save(additional);
    }
  }

  @Override
  public @Nullable SdkAdditionalData loadAdditionalData(@NotNull Sdk currentSdk, @NotNull Element additional) {
    // Loaded without a project, so remote loading gets a null project.
    return loadPhpAdditionalData(currentSdk, additional, null);
  }

  public @NotNull PhpSdkAdditionalData loadPhpAdditionalData(@NotNull Sdk interpreter,
                                                             @NotNull Element additional,
                                                             @Nullable Project project) {
    // Remote home paths need the remote manager to parse their data; when that manager is absent,
    // the data is still read into a placeholder type so the SDK entry can be kept.
    if (isRemoteInterpreterPath(interpreter.getHomePath())) {
      final PhpRemoteInterpreterManager interpreterManager = PhpRemoteInterpreterManager.getInstance();
      if (null != interpreterManager) {
        //noinspection ConstantConditions
        return interpreterManager.loadRemote(project, additional, interpreter);
      }
      else {
        return PhpUnknownRemoteSdkAdditionalData.loadRemote(additional);
      }
    }
    else {
      return PhpSdkAdditionalData.load(additional);
    }
  }

  /**
   * True when the platform marks the path as a remote SDK, or when it carries a URL scheme other
   * than the local file protocol; a plain path such as "/usr/bin/php", or a null or empty one, is
   * otherwise local.
   */
  private static boolean isRemoteInterpreterPath(@Nullable String homePath) {
    if (RemoteSdkProperties.isRemoteSdk(homePath)) return true;
    if (StringUtil.isNotEmpty(homePath) && URLUtil.containsScheme(homePath)) {
      String protocol = VirtualFileManager.extractProtocol(homePath);
      return !LocalFileSystem.PROTOCOL.equals(protocol);
    }
    return false;
  }

  @Override
  public @NotNull String getPresentableName() {
    return getPhpInterpreter();
  }

  @Nls
  private static String getPhpInterpreter() {
    return PhpBundle.message("PhpInterpreter.php.sdk.type");
  }

  /**
   * Pairs a found binary with the name used as the base for the interpreter name; both callers in
   * findInstalledPhpBinaries pass the file's full path as that name.
   */
  public static class PhpInterpreterPath {
    private final String name;
    private final VirtualFile file;

    public PhpInterpreterPath(@NotNull String name, @NotNull VirtualFile file) {
      this.name = name;
      this.file = file;
    }

    public @NotNull String getName() {
      return name;
    }

    public @NotNull VirtualFile getFile() {
      return file;
    }

    public @NotNull PhpInterpreter createPhpInterpreter(@Nullable Project project) {
      // Marked as autodetected, so it can be told apart from interpreters the user added by hand.
      final PhpInterpreter phpInterpreter = new PhpInterpreter(true /* autodetected */);
      final PhpInterpretersManager manager = PhpInterpretersManagerImpl.getInstance(project);
      // Starts from the binary path and lets suggestUniqueName change it when the project's
      // interpreter manager already has an interpreter with that name.
      phpInterpreter.setName(PhpNamedCloneableItemsListEditor.suggestUniqueName(name, manager::findInterpreter));
      phpInterpreter.setHomePath(file.getPresentableUrl());
      return phpInterpreter;
    }
  }
}
