/*
 * Builds the command used to run PHP for the current project, exposed to the IDE as a path macro.
 * expand takes the project from the data context and defers to getPhpCommand, which reads the
 * configured PHP home and turns it into a system-dependent command path. It falls back to the bare
 * executable name when there is no project or no configured home.
 */
package com.jetbrains.php.macro;

import com.intellij.ide.macro.Macro;
import com.intellij.ide.macro.PathMacro;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.run.PhpRunUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExecutableMacro extends Macro implements PathMacro {

    @Override
    public @NotNull String getName() {
        return "PhpExecutable";
    }

    @Override
    public @NotNull String getDescription() {
        return PhpBundle.message("php.executable.macro.description");
    }

    @Override
    public String expand(@NotNull DataContext dataContext) {
        final Project project = CommonDataKeys.PROJECT.getData(dataContext);
        return getPhpCommand(project);
    }

    /**
     * A null project comes from a data context without one, such as a macro expanded outside any
     * open project.
     */
    public static @NotNull String getPhpCommand(@Nullable Project project) {
        if (project == null) {
            return PhpProjectConfigurationFacade.PHP_EXECUTABLE;
        }
        String phpHome = PhpProjectConfigurationFacade.getInstance(project).getPhpHome();
        // An empty or null home means nothing is configured, so control skips to the bare-name
        // fallback at the end.
        if (!StringUtil.isEmpty(phpHome)) {
            VirtualFile file = PhpRunUtil.findFileOrDirectory(phpHome, false);
            // A home that resolves to a directory gets the executable name appended; any trailing
            // separator is trimmed first to avoid a doubled one, so on Unix "/usr/bin/" becomes
            // "/usr/bin" + "/" + PHP_EXECUTABLE.
            if (file != null && file.isDirectory()) {
                return StringUtil.trimEnd(FileUtil.toSystemDependentName(phpHome), File.separator) +
                       File.separator + PhpProjectConfigurationFacade.PHP_EXECUTABLE;
            }
            // Otherwise the configured value is treated as the executable itself and returned
            // as-is, even when the lookup found nothing.
            return FileUtil.toSystemDependentName(phpHome);
        }
        return PhpProjectConfigurationFacade.PHP_EXECUTABLE;
    }
}
