/*
 * Static helpers for Composer work in the IDE: finding composer.phar and composer.json,
 * downloading the phar, creating a composer.json from a template, building argument lists for
 * Composer subcommands, resolving and refreshing the vendor directory, and building popups,
 * messages and readable paths. The command builders return only the subcommand and its options,
 * not the program to run. Vendor lookup resolves a path against composer.json's parent with
 * findVendorDir, then hands it to refreshAndFindFileByPath, which tries the VFS cache before any
 * refresh. COMPOSER_CONFIG_EXECUTOR is built once, when the class loads, by createExecutorService.
 */
package com.jetbrains.php.composer;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.ide.DataManager;
import com.intellij.ide.IdeBundle;
import com.intellij.ide.actions.CreateFileFromTemplateAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.trustedProjects.TrustedProjectsDialog;
import com.intellij.notification.NotificationGroup;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.util.MinimizeButton;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.SystemProperties;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.EDT;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.addDependency.ComposerPackage;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerUtils {
    @NonNls public static final String COMPOSER_PHAR_NAME = "composer.phar";
    @NonNls public static final String COMPOSER_LINUX_NAME = "composer";
    @NonNls public static final String DOWNLOAD_URL = "https://getcomposer.org/composer-stable.phar";
    @NonNls public static final String CONFIG_DEFAULT_FILENAME = "composer.json";
    @NonNls public static final String LOCK_FILE_NAME = "composer.lock";
    @NonNls public static final String VENDOR_DIR_DEFAULT_NAME = "vendor";
    @NonNls public static final String AUTOLOAD = "autoload";
    @NonNls public static final String AUTOLOAD_DEV = "autoload-dev";
    @NonNls private static final String[] STABILITY_VERSIONS = {"dev", "alpha", "beta", "RC", "stable"};
    /**
     * One bounded pool shared by callers. Its thread limit comes from the named registry key and
     * falls back to the processor-based default in createExecutorService when the key gives zero
     * or less.
     */
    public static final ExecutorService COMPOSER_CONFIG_EXECUTOR = createExecutorService("Composer Json Listener",
                                                                                         "php.composer.config.listener.max.threads");
    private static final Logger LOG = Logger.getInstance(ComposerUtils.class);
    /**
     * Orders files by how many '/'-separated segments their path has, so a/composer.phar sorts
     * before a/b/composer.phar. Null sorts before any file, and equal depths compare as 0.
     * Subtraction cannot overflow here because segment counts are small.
     */
    private static final Comparator<VirtualFile> PATH_LENGTH_COMPARATOR = (o1, o2) -> {
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        int size1 = StringUtil.split(o1.getPath(), "/").size();
        int size2 = StringUtil.split(o2.getPath(), "/").size();
        return size1 - size2;
    };

    private ComposerUtils() {
    }

    /**
     * Builds a browse listener whose chooser accepts a single file and no jars. Its text goes
     * straight into the field as the whole text.
     */
    public static ComponentWithBrowseButton.BrowseFolderActionListener<JTextField> createPharBrowserListener(
      final TextFieldWithBrowseButton field, final @Nullable Component component) {
        final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                .withTitle(PhpBundle.message("framework.composer.path.dialog.path.to.composer"))
                .withDescription(PhpBundle.message("framework.composer.path.dialog.specify.composer.phar"));
        return new ComponentWithBrowseButton.BrowseFolderActionListener<JTextField>(field, null, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {
            @Override
            protected @Nullable VirtualFile getInitialFile() {
                String text = field.getText();
                // Only an empty field gets a suggested start: the shallowest composer.phar in the
                // project. If the field has text, or nothing is found, the default start file is
                // used.
                if (StringUtil.isEmpty(text)) {
                    final VirtualFile file = ComposerUtils.findFileInProject(component, COMPOSER_PHAR_NAME);
                    return file != null ? file : super.getInitialFile();
                }
                return super.getInitialFile();
            }
        };
    }

    public static @Nullable VirtualFile findFileInProject(final @Nullable Component component, final String fileName) {
        // The project comes from the component's data context. A null component gives a null
        // project, so the lookup below returns null.
        Project project = component == null ? null : DataManager.getInstance().getDataContext(component).getData(CommonDataKeys.PROJECT);
        return findFileInProject(project, fileName);
    }

    /**
     * Looks the name up in the filename index over project scope only, so library and excluded
     * files are not searched. Returns null when there is no project or no match.
     */
    public static VirtualFile findFileInProject(final @Nullable Project project, final String fileName) {
        if (project != null) {
            final GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
            Collection<VirtualFile> files = FilenameIndex.getVirtualFilesByName(fileName, scope);
            if (files.isEmpty()) {
                return null;
            }
            // Takes the match with the fewest path segments. Among equal depths, Collections.min
            // keeps whichever the collection yields first.
            return Collections.min(files, PATH_LENGTH_COMPARATOR);
        }
        return null;
    }

    /**
     * Downloads the stable phar from DOWNLOAD_URL as composer.phar into toDir.
     * PhpConfigurationUtil handles the download and reports its result.
     */
    public static @Nullable VirtualFile downloadPhar(@Nullable Project project, JComponent parent, @Nullable String toDir) {
        return PhpConfigurationUtil.downloadFile(project, parent, toDir, DOWNLOAD_URL, COMPOSER_PHAR_NAME);
    }

    /**
     * Creates composer.json in the given directory from the internal template, fills template
     * values and opens the new file. The directory's name becomes package_name and the current OS
     * user becomes the author.
     */
    public static void initConfig(final VirtualFile parentDirForConfig, final Project project, final Object requestor) {
        final FileTemplate template =
                FileTemplateManager.getInstance(project).getInternalTemplate(CONFIG_DEFAULT_FILENAME);
        final String projectName = parentDirForConfig.getName();
        Map<String, String> defaultValues =
                Map.of("package_name", projectName, "stability",
                    "stable", "license", "proprietary",
                    "email", "email@example.com",
                    "author", SystemProperties.getUserName()
                );
        template.setLiveTemplateEnabled(true);

        final PsiDirectory directory = PsiManager.getInstance(project).findDirectory(parentDirForConfig);
        // If the directory has no PSI counterpart, nothing is created and no error is raised.
        if (directory != null) {
            final PsiFile file =
                    CreateFileFromTemplateAction.createFileFromTemplate(CONFIG_DEFAULT_FILENAME, template, directory, null,
                          true, defaultValues);
            if (file != null) {
                final VirtualFile virtualFile = file.getVirtualFile();
                if (virtualFile != null) {
                    FileEditorManager.getInstance(file.getProject()).openFile(virtualFile, true);
                    // Records the new file as the project's Composer config only when no config
                    // path is set yet, so an existing setting is never replaced. The true argument
                    // is passed as the library update status.
                    if (StringUtil.isEmpty(ComposerDataService.getInstance(project).getConfigPath())) {
                        ComposerDataService.getInstance(project).setConfigPathAndLibraryUpdateStatus(virtualFile.getPath(), true);
                    }
                }
            }
        }
    }

    /**
     * Example: ("acme/lib", "^1.2") gives ["require", "acme/lib:^1.2"]. A null or empty version
     * gives ["require", "acme/lib"], which lets Composer choose the constraint. The returned list
     * is fixed-size.
     */
    public static @NonNls List<String> getInstallationCommand(@NotNull String packageName, String version) {
        String installationTarget;
        if (StringUtil.isEmpty(version)) {
            installationTarget = packageName;
        }
        else {
            installationTarget = packageName + ":" + version;
        }
        return Arrays.asList("require", installationTarget);
    }

    /**
     * Argument order is name, target path, then the version if one is given, then a stability flag
     * if needed. Callers supply a null version to let the package's own versions decide the
     * stability.
     */
    public static @NonNls List<String> getCreateProjectCommand(@NotNull ComposerPackage aPackage,
                                                          String version,
                                                          String newProjectPath) {
        @NonNls List<String> commands = new ArrayList<>();
        commands.add("create-project");
        commands.add(aPackage.getName());
        commands.add(newProjectPath);
        if (version != null) {
            commands.add(version);
        }

        final ComposerStability stability;
        // With no version, the loop keeps the most stable stability seen among the package's
        // versions. It stops as soon as it reaches the overall most stable level, because nothing
        // can beat that. For example, versions classed dev, beta, then stable end the loop at
        // stable. If the package lists no versions, stability stays null and no flag is added.
        if (version == null) {
            ComposerStability stabilityFound = null;
            for (String v : aPackage.getVersions()) {
                final ComposerStability s = ComposerStability.getStability(v);
                if (stabilityFound == null || s.isMoreStableThan(stabilityFound)) {
                    stabilityFound = s;
                }

                if (ComposerStability.getMostStable() == stabilityFound) {
                    break;
                }
            }

            stability = stabilityFound;
        }
        else {
            stability = ComposerStability.getStability(version);
        }

        if (stability != null && stability.needsToBeSpecified()) {
            // The id is appended with no space after -s, and only for stabilities that report they
            // must be specified.
            commands.add("-s" + stability.getId());
        }
        return commands;
    }

    public static @NonNls List<String> getUpdatePackageCommand(@NotNull String packageName) {
        // --no-progress keeps progress output out of the captured command output.
        return Arrays.asList("update", packageName, "--no-progress");
    }

    public static List<String> getUpdateSimulationCommand() {
        // --dry-run makes Composer report what an update would change without changing any files.
        return Arrays.asList("update", "--dry-run");
    }

    public static @NonNls List<String> getRemovePackageCommand(@NotNull String packageName) {
        return Arrays.asList("remove", packageName, "--no-progress");
    }

    /**
     * Builds, but does not show, a popup with the message above a read-only, word-wrapped text
     * area holding the output. Its size is remembered per project under a fixed dimension key and
     * cannot shrink below 600 by 300 scaled pixels. The cancel button is a minimize button, so the
     * caller decides when to show it.
     */
    public static @NotNull JBPopup createOutputPopup(String output, @NotNull @Nls String message, @Nls(capitalization = Nls.Capitalization.Title)String title,
                                                     Project project) {
        final JPanel mainPanel = new JPanel(new BorderLayout());
        JBLabel label = new JBLabel(message);
        mainPanel.add(label, BorderLayout.NORTH);
        JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setBackground(JBColor.WHITE);
        textArea.setText(output);
        final JBScrollPane scrollPane = new JBScrollPane(textArea);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        JBPopup window = JBPopupFactory.getInstance().createComponentPopupBuilder(mainPanel, mainPanel)
                    .setTitle(title)
                    .setMovable(true)
                    .setResizable(true)
                    .setDimensionServiceKey(project, "ComposerAddDependencyOutputPopupDimensionServiceKey", true)
                    .setMinSize(new Dimension(JBUIScale.scale(600), JBUIScale.scale(300)))
                    .setCancelButton(new MinimizeButton(PhpBundle.message("framework.composer.add.dependency.hide.tooltip")))
                    .createPopup();
        return window;
    }

    /**
     * relativePath is resolved against the directory holding composer.json. For example,
     * /p/composer.json with "vendor" gives /p/vendor. Returns null for a null argument, a file
     * with no parent, or a path the VFS cannot find.
     */
    public static @Nullable VirtualFile findVendorDir(@Nullable VirtualFile composerJson, @Nullable String relativePath) {
        if (composerJson == null || relativePath == null) {
            return null;
        }
        final VirtualFile parent = composerJson.getParent();
        if (parent == null) {
            return null;
        }
        final File file = new File(parent.getPath());
        File target = new File(file, relativePath);

        return refreshAndFindFileByPath(target.getAbsolutePath());
    }

    /**
     * Tries the cached VFS lookup first, because it is cheap and does not refresh.
     */
    public static @Nullable VirtualFile refreshAndFindFileByPath(final @NotNull String path) {

        final VirtualFile localFile = LocalFileSystem.getInstance().findFileByPath(path);
        if (localFile != null) {
            return localFile;
        }

        final Application application = ApplicationManager.getApplication();

        // A refresh runs only on the EDT or when the thread holds no read access. A background
        // thread inside a read action gets no refresh, so it may get null for files the VFS has
        // not yet seen.
        if (EDT.isCurrentThreadEdt() || !application.isReadAccessAllowed()) {
            // need to make VFS refresh (otherwise it might not find the file)
            final VirtualFile refreshedFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
            if (refreshedFile != null) {
                return refreshedFile;
            }
        }
        // In unit test mode, the path is tried again in TempFileSystem when the local file system
        // did not return a file.
        if (application.isUnitTestMode()) {
                return TempFileSystem.getInstance().refreshAndFindFileByPath(path);
        }

        return null;
    }

    /**
     * The refresh is recursive, and isAsynchronous chooses between the background and blocking
     * forms. A null directory returns at once and requestsFinished is then never run, so callers
     * must not wait on it in that case.
     */
    public static void refreshVendorDirectory(@Nullable VirtualFile vendorDirectory, boolean isAsynchronous, @Nullable Runnable requestsFinished) {
        if (vendorDirectory == null) {
            return;
        }
        vendorDirectory.refresh(isAsynchronous, true, requestsFinished);
    }

    /**
     * getVendorAndBinDirs gives the vendor dir first and the bin dir second; only the vendor dir
     * is refreshed, asynchronously and with no callback. A null result, or a vendor dir that
     * cannot be found, does nothing.
     */
    public static void refreshVendorDir(@NotNull VirtualFile configFile) {

        Pair<String, String> dirs = ComposerConfigUtils.getVendorAndBinDirs(configFile);
        if (dirs == null) {
            return;
        }

        final VirtualFile vendorDir = findVendorDir(configFile, dirs.first);
        refreshVendorDirectory(vendorDir, true, null);
    }

    @Nullable
    public static String getPresentablePath(final VirtualFile composerJson, @NotNull Project project) {
        if (composerJson == null || project.isDisposed()) {
            return null;
        }
        final ProjectRootManager projectRootManager = ProjectRootManager.getInstance(project);
        final VirtualFile[] roots = projectRootManager.getContentRoots();

        final String path = ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
            // The index lookup runs only outside dumb mode and inside a read action. Otherwise it
            // returns null and the URL prefix scan below is used.
            if (!DumbService.isDumb(project)) {
                ProjectFileIndex fileIndex = projectRootManager.getFileIndex();
                final VirtualFile contentRoot = fileIndex.getContentRootForFile(composerJson);
                if (contentRoot != null) {
                    return getPresentablePath(composerJson, contentRoot, roots);
                }
            }
            return null;
        });
        if (path != null) {
            return path;
        }

        for (VirtualFile root : roots) {
            if (composerJson.getUrl().startsWith(root.getUrl())) {
                return getPresentablePath(composerJson, root, roots);
            }
        }
        return composerJson.getCanonicalPath();
    }

    /**
     * Starts with "./". The root's name is added only when the project has more than one content
     * root, so that roots can be told apart. For example, root "app" and relative path
     * "sub/composer.json" give "./app/sub/composer.json" with two roots, and "./sub/composer.json"
     * with one.
     */
    private static @NotNull String getPresentablePath(final @NotNull VirtualFile composerJson, final @NotNull VirtualFile contentRoot,
                                              final VirtualFile @NotNull [] roots) {
        String relativePath = VfsUtilCore.getRelativePath(composerJson, contentRoot, '/');

        final StringBuilder pathPresentationBuilder = new StringBuilder();
        pathPresentationBuilder.append(".").append("/");
        if (roots.length > 1) {
            pathPresentationBuilder.append(contentRoot.getName()).append("/");
        }
        pathPresentationBuilder.append(relativePath);
        return pathPresentationBuilder.toString();
    }

    /**
     * A null, empty or whitespace-only value writes nothing and leaves any existing attribute with
     * that name unchanged.
     */
    public static void writeAttribute(@NotNull Element element, @NotNull String name, @Nullable String value) {
        if (!StringUtil.isEmptyOrSpaces(value)) {
            element.setAttribute(new Attribute(name, value));
        }
    }

    /**
     * Returns message fragments as text and link pairs. The first pair has a null link, so it
     * shows as plain text. The second shows "settings", which opens the Composer configurable when
     * clicked.
     */
    public static @NotNull ArrayList<Pair<String, ? extends HyperlinkInfo>> createUnmappedMessage(String path, String parameterName) {
        final ArrayList<Pair<String, ? extends HyperlinkInfo>> message = new ArrayList<>();
        message.add(Pair.create(parameterName + " \"" + path + "\" is not mapped to a path for interpreter. Configure mappings in ", null));
        message.add(Pair.create("settings", new HyperlinkInfo() {

            @Override
            public void navigate(@NotNull Project project) {
                PhpUiUtil.editConfigurable(project, new ComposerConfigurable(project, true, false));
            }

            @Override
            public boolean includeInOccurenceNavigation() {
                return false;
            }
        }));
        return message;
    }

    @Contract(pure = true)
    public static @NotNull List<String> getRunScriptCommand(@NotNull String scriptName, List<String> commandLineOptions) {
        List<String> command = new ArrayList<>();
        command.add("run-script");
        command.add(scriptName);
        command.addAll(commandLineOptions);
        return command;
    }

    @Contract(pure = true)
    public static @NotNull List<String> getShowAllPackagesCommand() {
        // Asks Composer for the names of all available packages, not only installed ones, in JSON
        // so the output can be parsed.
        return Arrays.asList("show", "--format=json", "-a", "--name-only");
    }

    @Contract(pure = true)
    public static @NotNull List<String> getShowPackageDetailsCommand(String packageName) {
        // -a includes available package data, not only what is installed locally.
        return Arrays.asList("show", packageName, "-a");
    }

    @Contract(pure = true)
    public static @NotNull List<String> getValidateCommand() {
        // Validates composer.json but skips the checks on publishing readiness and on the lock
        // file.
        return Arrays.asList("validate", "--no-check-publish", "--no-check-lock");
    }

    public static String getComposerGroupDisplayId() {
        return NotificationGroup.createIdWithTitle("Composer", PhpBundle.message("framework.composer"));
    }

    /**
     * Returns true when the trust confirmation returns false. The dialog uses the generic
     * untrusted-project title and buttons with Composer-specific text.
     */
    public static boolean isProjectUntrusted(Project project) {
        return !TrustedProjectsDialog.confirmLoadingUntrustedProject(project, IdeBundle.message("untrusted.project.general.dialog.title"),
                PhpBundle.message("untrusted.composer.dialog.text"),
                IdeBundle.message("untrusted.project.dialog.trust.button"),
                IdeBundle.message("untrusted.project.dialog.distrust.button"));
    }

    /**
     * A missing key, or a registry value of zero or less, falls back to the processor count minus
     * two, and never less than one. For example, 8 processors give 6 threads, and 2 processors
     * give 1.
     */
    public static @NotNull ExecutorService createExecutorService(@NotNull final String name, @Nullable final String threadsMaxCountRegistryKey) {
        int maxNumberOfThreads = 0;
        if (threadsMaxCountRegistryKey != null) {
            maxNumberOfThreads = Registry.intValue(threadsMaxCountRegistryKey, maxNumberOfThreads);
        }
        if (maxNumberOfThreads <= 0) {
            maxNumberOfThreads = Math.max(Runtime.getRuntime().availableProcessors() - 2, 1);
        }
        return AppExecutorUtil.createBoundedApplicationPoolExecutor(name, maxNumberOfThreads);
    }
}
