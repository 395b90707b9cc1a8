/*
 * Runs Laravel Pint as a reformat step on the chosen files. getOptions turns the files into paths
 * and asks the annotator proxy for the command-line options. fillArguments then adds those options
 * to the command. The configuration used is the one currently selected in the project's Pint
 * settings.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolReformatFile;
import com.jetbrains.php.tools.quality.QualityToolValidationException;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LaravelPintReformatFile extends QualityToolReformatFile {

  @Override
  public LaravelPintQualityToolType getQualityToolType() {
    return LaravelPintQualityToolType.INSTANCE;
  }

  @NotNull
  @Override
  public List<String> getOptions(@NotNull Project project, @NotNull VirtualFile[] virtualFiles) {
    // Only file system paths are passed on, in the same order as the files given.
    String[] paths = Arrays.stream(virtualFiles).map(VirtualFile::getPath).toArray(String[]::new);
    return LaravelPintAnnotatorProxy.getCommandLineOptions(project, paths);
  }

  @Override
  protected void fillArguments(List<String> options, PhpCommandSettings command, String workDirectory) {
    for (int i = 0; i < options.size(); i++) {
      // Only the first option is added as a path argument and the rest go in as plain arguments.
      // For example, options [a, b, c] give path a followed by arguments b and c, and an empty
      // list adds nothing.
      if (i == 0) {
        command.addPathArgument(options.get(i));
      } else {
        command.addArgument(options.get(i));
      }
    }
  }

  @Override
  protected QualityToolConfiguration getCurrentConfiguration(@NotNull Project project) {
    QualityToolConfiguration result = null;
    // A validation failure is only logged, so this returns null and callers must handle a missing
    // configuration.
    try {
      result = LaravelPintProjectConfiguration.getInstance(project).findSelectedConfiguration(project);
    } catch (QualityToolValidationException e) {
      LOG.warn(e.getMessage());
    }
    return result;
  }

  @Override
  protected String getName() {
    return PhpBundle.message("quality.tool.laravel.pint");
  }
}
