/*
 * Base class for PHP run configurations that holds a settings object of type S, created by the
 * subclass, and stores it as XML through XmlSerializer. readExternal deserializes into the live
 * settings, then runs a fix-up hook and the extension readers. writeExternal serializes a copy
 * made by a round trip through XML, so fixSettingsBeforeSerialization can change that copy without
 * touching the live settings. clone deep-copies the settings the same way. The static
 * createProcessHandler validates the command and then returns either a remote handler or a local
 * killable colored handler.
 */
package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.util.io.BaseOutputReader;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.nio.charset.Charset;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRunConfiguration<S> extends LocatableConfigurationBase<S> implements PhpRunConfigurationHolder<S> {
  /**
   * Leaves out fields whose values equal their defaults; it is used for writeExternal and
   * cloneSettings, while clone passes no filter.
   */
  protected final static SkipDefaultValuesSerializationFilters FILTER = new SkipDefaultValuesSerializationFilters();

  private S mySettings;
  protected Project myProject;

  protected PhpRunConfiguration(final Project project, final ConfigurationFactory factory, final String name) {
    super(project, factory, name);
    myProject = project;
    // createSettings runs inside the constructor, so subclass implementations must not rely on
    // their own instance fields, which are not yet assigned at that point.
    mySettings = createSettings();
  }

  @NotNull
  public PhpRunConfiguration<S> getRunConfiguration() {
    return this;
  }

  @NotNull
  @Override
  public final S getSettings() {
    return mySettings;
  }

  @NotNull
  protected abstract S createSettings();

  @Override
  public void readExternal(@NotNull final Element element) throws InvalidDataException {
    super.readExternal(element);
    final S settings = getSettings();
    // Only values present in the element overwrite the current settings; fields that were skipped
    // as defaults keep the values from createSettings.
    XmlSerializer.deserializeInto(settings, element);
    fixSettingsAfterDeserialization(settings);
    PhpRunConfigurationExtensionsManager.getInstance().readExternal(this, element);
  }

  // hook for subclasses to adjust settings after they are read
  protected void fixSettingsAfterDeserialization(@NotNull S settings) {
  }

  @Override
  public void writeExternal(@NotNull final Element element) throws WriteExternalException {
    // Extension data is appended to the element after the configuration's own settings.
    doWriteExternal(element, FILTER);
    PhpRunConfigurationExtensionsManager.getInstance().writeExternal(this, element);
  }

  private void doWriteExternal(@NotNull final Element element, @Nullable final SerializationFilter filter) {
    super.writeExternal(element);
    // Working on a copy keeps fixSettingsBeforeSerialization from changing the live settings.
    final S settings = cloneSettings();
    fixSettingsBeforeSerialization(settings);
    XmlSerializer.serializeInto(settings, element, filter);
  }

  // hook for subclasses to adjust a copy of the settings before they are written
  protected void fixSettingsBeforeSerialization(@NotNull S settings) {
  }

  public ProcessHandler createProcessHandler(@NotNull final Project project, @NotNull final PhpCommandSettings command)
    throws ExecutionException {
    // These overloads default to no PTY, this configuration's showVerboseOutput(), and a command
    // line built from the command.
    return createProcessHandler(project, command, false, showVerboseOutput(), null);
  }

  public ProcessHandler createProcessHandler(@NotNull final Project project,
                                             @NotNull final PhpCommandSettings command,
                                             final boolean withPty)
    throws ExecutionException {
    return createProcessHandler(project, command, withPty, showVerboseOutput(), null);
  }

  public ProcessHandler createProcessHandler(@NotNull final Project project,
                                             @NotNull final PhpCommandSettings command,
                                             final boolean withPty,
                                             @Nullable GeneralCommandLine commandLine)
    throws ExecutionException {
    return createProcessHandler(project, command, withPty, showVerboseOutput(), commandLine);
  }

  public static ProcessHandler createProcessHandler(@NotNull final Project project,
                                                    @NotNull final PhpCommandSettings command,
                                                    final boolean withPty,
                                                    boolean showVerboseOutput,
                                                    @Nullable GeneralCommandLine commandLine)
    throws ExecutionException {
    try {
      // Validation runs first. A caller-supplied command line skips createGeneralCommandLine, so
      // withPty then does not affect how it was built.
      command.validateAndNotify(project);
      if (commandLine == null) {
        commandLine = command.createGeneralCommandLine(withPty);
      }
      if (command.isRemote()) {
        final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
        if (manager == null) {
          throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
        }
        final PhpSdkAdditionalData data = command.getAdditionalData();
        assert data != null;
        // Only the remote path uses showVerboseOutput and the command's additional path mappings.
        return manager.getRemoteProcessHandler(project, command.getAdditionalData(), commandLine, showVerboseOutput,
                                               command.getAdditionalMappings());
      }
      else {
        return new KillableColoredProcessHandler(commandLine) {
          @Override
          public Charset getCharset() {
            return EncodingProjectManager.getInstance(project).getDefaultCharset();
          }

          @Override
          @NotNull
          protected BaseOutputReader.Options readerOptions() {
            // Output of a PTY-backed process is read in blocking mode; other processes keep the
            // default reader options.
            return hasPty() ? BaseOutputReader.Options.BLOCKING : super.readerOptions();
          }
        };
      }
    }
    catch (PhpExternalExecutionException e) {
      // don't process PhpExternalExecutionException
      throw e;
    }
    catch (ExecutionException | InterruptedException e) {
      // The catch above rethrows PhpExternalExecutionException unchanged. Every other failure,
      // including interruption, is wrapped in PhpEditInterpreterExecutionException together with
      // the project.
      throw new PhpEditInterpreterExecutionException(project, e.getMessage(), e);
    }
  }

  /**
   * Subclasses override this to change the verbosity passed to remote process handlers.
   */
  protected boolean showVerboseOutput() {return true;}

  @Override
  public final RunConfiguration clone() {
    // super.clone would leave the copy sharing the same settings object. The copy therefore gets
    // fresh settings filled from XML written with no filter, so default values are copied too, and
    // readExternal also runs the fix-up hook and the extension readers on the copy.
    final PhpRunConfiguration configuration = (PhpRunConfiguration)super.clone();
    final Element tmp = new Element("tmp");
    doWriteExternal(tmp, null);
    configuration.mySettings = createSettings();
    configuration.readExternal(tmp);
    return configuration;
  }

  /**
   * The round trip uses FILTER, so fields with default values are not written and the fresh object
   * keeps the defaults that createSettings gives it.
   */
  private S cloneSettings() {
    final Element tmp = new Element("tmp");
    XmlSerializer.serializeInto(getSettings(), tmp, FILTER);
    final S settings = createSettings();
    XmlSerializer.deserializeInto(settings, tmp);
    return settings;
  }
}
