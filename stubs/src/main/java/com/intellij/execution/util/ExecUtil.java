// Stand-in for the platform's ExecUtil: commands run with administrator rights (through sudo) and executable temporary scripts.
package com.intellij.execution.util;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ExecUtil {
  private ExecUtil() {
  }

  /** The command run through sudo (which asks for the password with the prompt when it has no terminal), in the same folder and environment. */
  public static @NotNull GeneralCommandLine sudoCommand(@NotNull GeneralCommandLine commandLine, @NotNull String prompt) throws ExecutionException {
    List<String> command = new ArrayList<>();
    // Always sudo in this stub; the platform picks a tool per OS, such as osascript on macOS.
    command.add("sudo");
    command.add("-p");
    command.add(prompt + ": ");
    command.add(commandLine.getExePath());
    command.addAll(commandLine.getParametersList().getList());
    GeneralCommandLine sudo = new GeneralCommandLine(command).withWorkDirectory(commandLine.getWorkDirectory());
    sudo.withEnvironment(commandLine.getEnvironment());
    return sudo;
  }

  /** A new temporary file with the text, executable by its owner. */
  public static @NotNull File createTempExecutableScript(@NotNull String prefix, @NotNull String suffix, @NotNull String content)
    throws IOException, ExecutionException {
    File file = File.createTempFile(prefix, suffix);
    file.deleteOnExit();
    Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    if (!file.setExecutable(true, true)) throw new ExecutionException("Cannot make " + file + " executable");
    return file;
  }
}
