// Stand-in for the platform's ScriptRunnerUtil: runs an executable (with interpreter options, a script and its
// parameters) in a folder through a process handler the caller makes; finds executables on the PATH.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.util.ThrowableNotNullFunction;

import java.io.File;
import java.nio.charset.Charset;

public final class ScriptRunnerUtil {
  private ScriptRunnerUtil() {
  }

  public static OSProcessHandler execute(String exePath, String workingDirectory, VirtualFile scriptFile, String[] parameters,
                                         Charset charset,
                                         ThrowableNotNullFunction<? super GeneralCommandLine, ? extends OSProcessHandler, ? extends ExecutionException> creator)
    throws ExecutionException {
    return execute(exePath, workingDirectory, scriptFile, parameters, charset, creator, null, true);
  }

  public static OSProcessHandler execute(String exePath, String workingDirectory, VirtualFile scriptFile, String[] parameters,
                                         Charset charset,
                                         ThrowableNotNullFunction<? super GeneralCommandLine, ? extends OSProcessHandler, ? extends ExecutionException> creator,
                                         String[] interpreterOptions, boolean passParentEnvironment) throws ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine(exePath);
    if (interpreterOptions != null) commandLine.addParameters(interpreterOptions);
    // The platform adds the file's presentable URL, a local path with the system's separators;
    // getPath here keeps forward slashes, which differs on Windows.
    if (scriptFile != null) commandLine.addParameter(scriptFile.getPath());
    if (parameters != null) commandLine.addParameters(parameters);
    if (workingDirectory != null) commandLine.setWorkDirectory(workingDirectory);
    if (charset != null) commandLine.withCharset(charset);
    commandLine.withParentEnvironmentType(passParentEnvironment ? GeneralCommandLine.ParentEnvironmentType.CONSOLE
                                                                : GeneralCommandLine.ParentEnvironmentType.NONE);
    return creator.fun(commandLine);
  }

  /** Whether an executable of that name is in a folder of the PATH (or the name is a path to one). */
  public static boolean isExecutableInPath(String name) {
    if (name.contains(File.separator) || name.contains("/")) return new File(name).canExecute();
    String path = System.getenv("PATH");
    if (path == null) return false;
    for (String dir : path.split(File.pathSeparator)) {
      if (new File(dir, name).canExecute()) return true;
      if (File.separatorChar == '\\' && (new File(dir, name + ".exe").canExecute() || new File(dir, name + ".bat").canExecute())) return true;
    }
    return false;
  }
}
