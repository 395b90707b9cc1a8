/*
 * Describes a run of PHP's built-in web server. Settings holds the host, port, document root,
 * router-script choice and a nested PhpCommandLineSettings. The editor copies these values to and
 * from Swing fields, and fillCommandSettings turns them into interpreter arguments. applyEditorTo
 * writes into the configuration's own Settings object, so fillCommandSettings reads the values
 * that were last applied. Env files and the working directory are not fields of Settings; they are
 * forwarded to the nested command line settings, so replacing that object with
 * setCommandLineSettings also replaces them.
 */
package com.jetbrains.php.run.builtInWebServer;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.run.PhpCommandLineRunConfiguration;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpRunConfigurationSettings;

import java.awt.GridLayout;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs PHP's built-in web server: {@code php -S host:port -t documentRoot [routerScript]}.
 */
public class PhpBuiltInWebServerConfiguration extends PhpCommandLineRunConfiguration<PhpBuiltInWebServerConfiguration.Settings> {
  /**
   * Document root and router script use null for "not set". The editor stores blank text as null,
   * and fillCommandSettings checks for null before it adds either argument.
   */
  public static class Settings implements PhpRunConfigurationSettings {
    /**
     * These defaults hold until the editor applies other values: the server starts on localhost,
     * port 80.
     */
    private String myHost = "localhost";
    private int myPort = 80;
    private String myDocumentRoot;
    /**
     * This flag only controls whether the router path is passed. myRouterScript keeps its path
     * while the flag is off, so turning the flag back on restores the path.
     */
    private boolean myUseRouterScript;
    private String myRouterScript;
    /**
     * Holds the interpreter-level options. The env-file and working-directory accessors below read
     * and write this object rather than fields of their own.
     */
    private PhpCommandLineSettings myCommandLineSettings = new PhpCommandLineSettings();

    public String getHost() {
      return myHost;
    }

    public void setHost(String host) {
      myHost = host;
    }

    public int getPort() {
      return myPort;
    }

    public void setPort(int port) {
      myPort = port;
    }

    public @Nullable String getDocumentRoot() {
      return myDocumentRoot;
    }

    public void setDocumentRoot(@Nullable String documentRoot) {
      myDocumentRoot = documentRoot;
    }

    public boolean isUseRouterScript() {
      return myUseRouterScript;
    }

    public void setUseRouterScript(boolean useRouterScript) {
      myUseRouterScript = useRouterScript;
    }

    public @Nullable String getRouterScript() {
      return myRouterScript;
    }

    public void setRouterScript(@Nullable String routerScript) {
      myRouterScript = routerScript;
    }

    public PhpCommandLineSettings getCommandLineSettings() {
      return myCommandLineSettings;
    }

    public void setCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings) {
      myCommandLineSettings = commandLineSettings;
    }

    @Override
    public @NotNull List<String> getEnvFilePaths() {
      // Delegates to the nested command line settings, so the env files are stored in one place
      // with the other interpreter options.
      return myCommandLineSettings.getEnvFiles();
    }

    @Override
    public void setEnvFilePaths(@NotNull List<String> paths) {
      myCommandLineSettings.setEnvFiles(paths);
    }

    @Override
    public @Nullable String getWorkingDirectory() {
      return myCommandLineSettings.getWorkingDirectory();
    }

    @Override
    public void setWorkingDirectory(@Nullable String workingDirectory) {
      myCommandLineSettings.setWorkingDirectory(workingDirectory);
    }
  }

  public PhpBuiltInWebServerConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  protected @NotNull Settings createSettings() {
    // A fresh Settings starts with localhost, port 80, no document root and no router script.
    return new Settings();
  }

  /**
   * The host, port, document root and router script, each in its field.
   */
  @Override
  public @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new SettingsEditor<PhpBuiltInWebServerConfiguration>() {
      private final JTextField myHost = new JTextField();
      private final JTextField myPort = new JTextField();
      private final JTextField myDocumentRoot = new JTextField();
      private final JCheckBox myUseRouterScript = new JCheckBox("Use router script");
      private final JTextField myRouterScript = new JTextField();

      @Override
      protected void resetEditorFrom(PhpBuiltInWebServerConfiguration configuration) {
        Settings settings = configuration.getSettings();
        myHost.setText(settings.getHost());
        myPort.setText(String.valueOf(settings.getPort()));
        myDocumentRoot.setText(StringUtil.notNullize(settings.getDocumentRoot()));
        myUseRouterScript.setSelected(settings.isUseRouterScript());
        myRouterScript.setText(StringUtil.notNullize(settings.getRouterScript()));
      }

      @Override
      protected void applyEditorTo(PhpBuiltInWebServerConfiguration configuration) throws ConfigurationException {
        Settings settings = configuration.getSettings();
        // The port is parsed before any other field is written, so bad input throws and leaves
        // every setting unchanged. For example, " 8080 " is trimmed and stored as 8080, while
        // "80a" fails with "The port is not a number: 80a".
        try {
          settings.setPort(Integer.parseInt(myPort.getText().trim()));
        }
        catch (NumberFormatException e) {
          throw new ConfigurationException("The port is not a number: " + myPort.getText());
        }
        settings.setHost(myHost.getText().trim());
        // Text that is blank after trimming becomes null, which fillCommandSettings reads as "pass
        // no -t argument".
        settings.setDocumentRoot(StringUtil.nullize(myDocumentRoot.getText().trim()));
        settings.setUseRouterScript(myUseRouterScript.isSelected());
        settings.setRouterScript(StringUtil.nullize(myRouterScript.getText().trim()));
      }

      @Override
      protected JComponent createEditor() {
        // The grid has two columns, with each label beside its field. The checkbox takes the label
        // column next to the router script field.
        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.add(new JLabel("Host:"));
        panel.add(myHost);
        panel.add(new JLabel("Port:"));
        panel.add(myPort);
        panel.add(new JLabel("Document root:"));
        panel.add(myDocumentRoot);
        panel.add(myUseRouterScript);
        panel.add(myRouterScript);
        return panel;
      }
    };
  }

  /**
   * The server serves the document root (the working directory where none is set) and hands each request to the router
   * script where one is used.
   */
  @Override
  public void fillCommandSettings(@NotNull Map<String, String> env, @NotNull PhpCommandSettings command) throws ExecutionException {
    Settings settings = getSettings();
    command.importCommandLineSettings(settings.getCommandLineSettings(), settings.getDocumentRoot());
    // The caller's environment map is added after the command line settings have been imported.
    command.addEnvs(env);
    command.addArgument("-S");
    // For example, host localhost and port 8000 give the argument "localhost:8000". The host is
    // passed exactly as stored.
    command.addArgument(settings.getHost() + ":" + settings.getPort());
    // When the document root is null no -t is added, and the server picks its own root.
    if (settings.getDocumentRoot() != null) {
      command.addArgument("-t");
      command.addPathArgument(settings.getDocumentRoot());
    }
    // The router script is a trailing positional argument, so it must come after -S and -t, as in
    // "-S localhost:8000 -t /www /www/router.php". If the box is checked but no path is stored,
    // nothing is added.
    if (settings.isUseRouterScript() && settings.getRouterScript() != null) {
      command.addPathArgument(settings.getRouterScript());
    }
  }
}
