/*
 * Checks that a web server can run PHP with a working debugger and reach the IDE, then reports the
 * results as validation messages. The caller must be on the event dispatch thread, where documents
 * are saved and the subclass checks its configuration and maps the base directory to a web URL. A
 * cancellable modal task then writes a bundled PHP script into the base directory, requests it
 * over HTTP, parses the reply and turns each finding into a message. The script is then deleted.
 * Subclasses supply the configuration check, the web path and the not-found message, and may
 * override upload, cleanup, parsing and the script name.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ResourceUtil;
import com.intellij.util.SmartList;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.io.HttpRequests;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.validation.configuration.PhpDebugConfiguration;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.ide.BuiltInServerManager;

/**
 * Base for server-specific validators; one instance is bound to one project, whose debug settings
 * are read when a single debugger is found.
 */
public abstract class PhpWebServerValidator {
  private static final Logger LOG = Logger.getInstance(PhpWebServerValidator.class);
  public static final String SCRIPT_FILE = "_intellij_phpdebug_validator.php";
  /**
   * Thirty seconds, in milliseconds, used only as the connect timeout of the script request.
   */
  private static final int RUN_HTTP_RESPONSE_TIMEOUT = 30 * 1000;
  /**
   * Octal literal (420 decimal), the usual Unix owner read-write, others read-only mode, kept for
   * subclasses.
   */
  protected static final int TEST_PERMISSIONS = 0644;

  @NlsSafe public static final String XDEBUG = "Xdebug";

  /**
   * Passed as the help link of the error reported when the server cannot reach the IDE.
   */
  public static final String PHPSTORM_TROUBLESHOOTING_PHP_DEBUGGING_HTML =
    "https://www.jetbrains.com/help/phpstorm/troubleshooting-php-debugging.html";
  @NlsSafe public static final String ZEND_DEBUGGER = "Zend Debugger"; //NON-NLS

  protected Project myProject;

  public PhpWebServerValidator(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public List<PhpInfoValidationMessage> validate(@NotNull VirtualFile baseDir, final @NotNull JComponent parentComponent) {
    // Throws unless called on the event dispatch thread, which the modal progress call below also
    // needs.
    ThreadingAssertions.assertEventDispatchThread();

    // Writes pending editor changes to disk before anything is deployed.
    FileDocumentManager.getInstance().saveAllDocuments();

    if (LOG.isDebugEnabled()) LOG.debug("Deploying validation script");

    // Null or empty means the configuration is acceptable; any other text ends validation with
    // that one failed message.
    String validationError = validateWebServerConfiguration(baseDir, parentComponent);
    if (StringUtil.isNotEmpty(validationError)) {
      return new SmartList<>(PhpInfoValidationMessage.failed(validationError, null));
    }

    // Null means the base directory has no web address, so no script could be requested.
    final String webPath = getWebPathToValidationDir(baseDir);
    if (webPath == null) {
      return new SmartList<>(PhpInfoValidationMessage.failed(
        PhpBundle.message("php.web.server.validation.failed.to.map.deployment.folder.to.web"), null));
    }

    // The default returns null, so this step passes unless a subclass adds a real connection test.
    String errorMessage = doTestConnection();
    if (StringUtil.isNotEmpty(errorMessage)) {
      return new SmartList<>(PhpInfoValidationMessage.failed(errorMessage, null));
    }

    // Filled by the worker task and read only after the synchronous progress call returns.
    final List<PhpInfoValidationMessage> messages = new ArrayList<>();
    Runnable runnable = () -> {
      // Handed to upload and cleanup; the base implementations never set it, so it stays empty
      // unless a subclass records the remote script here.
      Ref<WebServerConfig.RemotePath> script = new Ref<>();
      if (LOG.isDebugEnabled()) LOG.debug("Deploying validation script");
      // The no-argument hook decides whether to write the script; if writing fails, its message is
      // already added and this return also skips the request and the cleanup.
      if (uploadScript()) {
        if (!uploadScript(baseDir, script, messages)) {
          return;
        }
      }

      final String agentPath = joinWebPath(webPath, getScriptFile());
      if (LOG.isDebugEnabled()) LOG.debug("Retrieving test results from: " + agentPath);

      try {
        HttpRequests.request(agentPath).connectTimeout(RUN_HTTP_RESPONSE_TIMEOUT).connect(new HttpRequests.RequestProcessor<Void>() {
          @Override
          public Void process(@NotNull HttpRequests.Request request) throws IOException {
            try (BufferedReader reader = request.getReader()) {
              // Parsing may throw a validation exception, which is caught below and reported
              // instead of the findings.
              PhpWebServerEnvironmentConfiguration configuration = getConfiguration(reader);
              String serverName = configuration.getServerName();
              // Findings are added in a fixed order: server name, host reachability, Docker, ini
              // files, local OS, server OS, debugger, IDE reachability.
              messages.add(StringUtil.isEmpty(serverName) ?
                           PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.server.name.is.empty"),
                                                          PhpBundle.message("php.web.server.validation.server.name.is.empty" +
                                                                            ".description")) :
                           PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.server.name", serverName), null));
              messages.add(!configuration.hostIsAccessible
                           ? PhpInfoValidationMessage
                             .error(PhpBundle.message("php.web.server.validation.client.host.is.unreachable"),
                                    PhpBundle.message("php.web.server.validation.client.host.is.unreachable.descr"))
                           : PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.client.host.is.reachable"), null));
              messages.add(PhpInfoValidationMessage
                             .info(PhpBundle.message("php.web.server.validation.docker", configuration.myDocker ? "yes" : "no"), null));

              String phpIni = configuration.getConfigurationFile();
              // Extra ini files are shown only as the description of the ini message, and only
              // when the reported list has non-blank text.
              String allPhpIni = StringUtil.isEmptyOrSpaces(configuration.getAdditionalPhpIni())
                                 ? null
                                 : PhpBundle.message("php.web.server.validation.additional.configuration.files",
                                                     configuration.getAdditionalPhpIni());
              messages.add(StringUtil.isNotEmpty(phpIni)
                           ? PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.configuration.files", phpIni),
                                                           allPhpIni)
                           : PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.no.configuration.files"),
                                                            allPhpIni));

              messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.os", SystemInfo.getOsNameAndVersion()), null));
              messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.os.server", configuration.getOs()), null));

              // Zero extensions adds install hints, more than one is an error, and exactly one
              // validates itself against the project debug settings.
              List<PhpDebugConfiguration> debugger = configuration.getDebugConfigurations();
              if (debugger.isEmpty()) {
                PhpInfoValidator.addXDebugInstallInfo(messages);
              }
              else if (debugger.size() > 1) {
                String description = PhpBundle.message("php.web.server.validation.multi.debugger.extension.description");
                messages.add(PhpInfoValidationMessage
                               .error(PhpBundle.message("php.web.server.validation.multi.debugger.extension"), description));
              }
              else {
                PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(myProject).getState();
                debugger.get(0)
                  .validate(messages, state, new URL(agentPath).getHost(), configuration.getRemoteAddr(), configuration.myDocker,
                            myProject);
              }
              messages.add(configuration.phpstormIsReady
                           ? PhpInfoValidationMessage
                             .info(PhpBundle.message("php.web.server.validation.client.phpstorm.is.reachable"), null)
                           : PhpInfoValidationMessage
                             .error(PhpBundle.message("php.web.server.validation.client.phpstorm.is.unreachable"),
                                    PhpBundle.message("php.web.server.validation.client.phpstorm.is.unreachable.descr"),
                                    PHPSTORM_TROUBLESHOOTING_PHP_DEBUGGING_HTML));
            }
            catch (PhpWebServerValidationException e) {
              LOG.warn(e);
              // A parse failure gives two messages: the failure itself and the subclass hint about
              // mapping the directory to the URL.
              messages.add(PhpInfoValidationMessage.failed(e.getShortMessage(), e.getDescription()));
              messages.add(getMessageForNotAFileException(baseDir.getPresentableUrl(), webPath, null));
            }
            // The processor's result is unused; findings go only into the shared list.
            return null;
          }
        });
      }
      catch (HttpRequests.HttpStatusException e) {
        // An HTTP error status; its message text is matched to tell a missing script from other
        // errors.
        String responseMessage = e.getMessage();
        LOG.warn("Web server validation failed due to: '" + responseMessage + "'");
        // The request reached the server but the file was absent, so the hint points at the
        // folder-to-URL mapping.
        if (isNotAFileException(responseMessage)) {
          //find that the script file does not exist since it is successfully mapped
          //to server web root
          messages.add(getMessageForNotAFileException(baseDir.getPresentableUrl(), webPath, responseMessage));
        }
        else {
          messages.add(PhpInfoValidationMessage
                         .failed(PhpBundle.message("php.web.server.validation.failed.to.execute.script", responseMessage), null));
        }
      }
      catch (Exception e) {
        // Any other failure, such as an I/O error while connecting or reading, lands here.
        LOG.warn(e);

        // Builds an HTML description listing three likely causes: a wrong script URL, a stopped
        // server, or a non-public folder.
        HtmlBuilder builder = new HtmlBuilder();
        builder.append(PhpBundle.message("validation.script.was.created.but.it.cannot.be.executed.check.possible.reasons"));
        builder.append(HtmlChunk.br());
        builder.append(HtmlChunk.tag("ul").children(
          HtmlChunk.raw(PhpBundle.message("configured.is.incorrect", HtmlChunk.raw(PhpBundle.message("url.to.validation.script")).italic())).wrapWith("li"),
          HtmlChunk.text(PhpBundle.message("validated.web.server.is.not.running")).wrapWith("li"),
          HtmlChunk.text(PhpBundle.message("target.directory.for.validation.script.is.not.public")).wrapWith("li")
        ));

        String message = PhpBundle.message("php.web.server.validation.failed.to.execute.script", getMessage(e, false));
        messages.add(PhpInfoValidationMessage.failed(message, builder.toString()));
      }

      if (LOG.isDebugEnabled()) LOG.debug("Cleaning up");
      // Runs after success and after every handled request failure, but not after a failed upload,
      // which returns earlier.
      cleanup(baseDir, script);
    };
    String title = PhpBundle.message("php.web.server.validation.process.title");
    // Blocks the caller behind a cancellable modal dialog; false means the user cancelled, turned
    // into a cancellation exception below.
    boolean complete = ProgressManager.getInstance().runProcessWithProgressSynchronously(runnable, title, true, null, parentComponent);
    if (!complete) {
      throw new ProcessCanceledException();
    }

    return messages;
  }

  /**
   * Hook so subclasses can parse the script output differently; the default reads it for the
   * project.
   */
  @NotNull
  protected PhpWebServerEnvironmentConfiguration getConfiguration(BufferedReader reader) throws PhpWebServerValidationException {
    return PhpWebServerEnvironmentConfiguration.parse(myProject, reader);
  }

  @NotNull
  protected String getScriptFile() {
    return SCRIPT_FILE;
  }


  @Nullable
  @NlsSafe
  protected String getMessage(Throwable throwable, boolean full) {
    return throwable.getMessage();
  }

  @NonNls
  private static String joinWebPath(@NotNull String webPath, @NotNull String path) {
    String url = webPath;
    if (!url.contains(":")) {
      url = "http://" + url;
    }
    if (url.charAt(url.length() - 1) == '/') {
      url = url.substring(0, url.length() - 1);
    }
    if (!path.isEmpty() && path.charAt(0) == '/') {
      path = path.substring(1);
    }
    return signUrlIfNecessary(url + "/" + path);
  }

  @SuppressWarnings({"ConstantConditions", "SameParameterValue"})
  @NotNull
  private static String signUrlIfNecessary(@NotNull final String fullUrl) {
    final Url uri = Urls.parseEncoded(fullUrl);
    if (uri != null && BuiltInServerManager.getInstance().isOnBuiltInWebServer(uri)) {
      return BuiltInServerManager.getInstance().addAuthToken(uri).toExternalForm();
    }
    return fullUrl;
  }

  @NlsContexts.Label
  @Nullable
  protected String doTestConnection() {
    return null;
  }

  @NotNull
  protected abstract PhpInfoValidationMessage getMessageForNotAFileException(@NotNull String path,
                                                                             @NotNull String webPath,
                                                                             @Nullable String responseMessage);

  /**
   * True for a plain "not found" status (any case) or for messages ending in either of the two
   * "not a file" phrasings.
   */
  private static boolean isNotAFileException(@NotNull String responseMessage) {
    if (StringUtil.equalsIgnoreCase(responseMessage, "not found")) {
      return true;
    }
    return StringUtil.endsWith(responseMessage, "because it is a not a file.") ||
           StringUtil.endsWith(responseMessage, "because it is not a file.");
  }

  @NlsContexts.Label
  @Nullable
  protected abstract String validateWebServerConfiguration(@NotNull VirtualFile baseDir, @NotNull JComponent parentComponent);

  /**
   * Returns the web address of the base directory, or null when it cannot be mapped, which ends
   * validation early.
   */
  protected abstract String getWebPathToValidationDir(@NotNull VirtualFile baseDir);

  /**
   * Writes synchronously (wait is true) so the file exists before the HTTP request; an existing
   * file is reused and overwritten. On I/O failure adds a failed message and returns false.
   */
  protected boolean uploadScript(@NotNull VirtualFile baseDir,
                                 @NotNull Ref<WebServerConfig.RemotePath> script,
                                 @NotNull List<PhpInfoValidationMessage> messages) {
    try {
      execute(() -> {
        VirtualFile launcher = baseDir.findChild(SCRIPT_FILE);
        if (launcher == null) {
          launcher = baseDir.createChildData(PhpWebServerValidator.class, SCRIPT_FILE);
        }
        String fileContent = getLauncherText();
        VfsUtil.saveText(launcher, fileContent);
      }, true);

      return true;
    }
    catch (IOException e) {
      messages.add(PhpInfoValidationMessage.failed(StringUtil.notNullize(getMessage(e, false)), null));
      LOG.warn(e);
      return false;
    }
  }

  /**
   * The deletion is queued with wait false, so execute checks for an error before the queued
   * action runs and a failed delete is not reported here.
   */
  protected void cleanup(@NotNull VirtualFile baseDir, @NotNull Ref<WebServerConfig.RemotePath> script) {
    try {
      execute(() -> {
        VirtualFile launcher = baseDir.findChild(SCRIPT_FILE);
        if (launcher != null) {
          launcher.delete(PhpWebServerValidator.class);
        }
      }, false);
    }
    catch (IOException e) {
      LOG.warn(e);
    }
  }

  /**
   * Runs the action in a write action on the event dispatch thread. A Runnable cannot throw
   * checked exceptions, so the IOException is stored in the Ref and rethrown on the calling
   * thread; that only works when wait makes the caller block until the action finishes.
   */
  private static void execute(final ThrowableRunnable<IOException> runnable, boolean wait) throws IOException {
    final Ref<IOException> error = new Ref<>();

    Runnable r = () -> ApplicationManager.getApplication().runWriteAction(() -> {
      try {
        runnable.run();
      }
      catch (IOException ex) {
        error.set(ex);
      }
    });

    if (wait) {
      ApplicationManager.getApplication().invokeAndWait(r);
    }
    else {
      ApplicationManager.getApplication().invokeLater(r);
    }

    if (!error.isNull()) {
      throw error.get();
    }
  }

  /**
   * Loads the bundled PHP script from the class loader; a missing resource gives a
   * NullPointerException and a read error is wrapped in a RuntimeException.
   */
  public static String getLauncherText() {
    try {
      return ResourceUtil.loadText(Objects.requireNonNull(PhpWebServerValidator.class.getClassLoader().getResourceAsStream("scripts/phpdebugger-validator.php")));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returning false skips writing the script, so the request goes to whatever already sits at the
   * script URL.
   */
  protected boolean uploadScript() {
    return true;
  }
}
