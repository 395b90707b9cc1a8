/*
 * Posts a PHP interpreter's phpinfo() text to the public Xdebug wizard form and scans the returned
 * HTML line by line for the extensions directory, the ini file to update or create with the line
 * to add, and the extension download link. The analysis fills the link, directory, phpiniPath and
 * phpIniLine fields that the later steps read, so downloadAndInstall runs analysis, download,
 * install and ini update in that order. getInstance picks a Windows or Linux subclass, which
 * supplies the downloaded file name, the actions and any real install or ini-update work.
 * restartDebug can re-run the execution environment behind the current debug session.
 */
package com.jetbrains.php.debug.xdebug.install;

import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.ide.DataManager;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.ExecutionDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.intellij.xdebugger.impl.ui.XDebugSessionTab;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebuggerError;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Analyses phpinfo() output on https://xdebug.org.
 * Finds php.ini path and download link for Xdebug extension.
 */
public abstract class XdebugDownloader {

  /**
   * A notification action that expires once used and runs the whole analyse-download-install
   * chain.
   */
  protected AnAction downloadAndInstall =
    NotificationAction.createSimpleExpiring(PhpBundle.message("PhpInterpreterConfigurable.install.xdebug.extension"),
                                            () -> downloadAndInstall());

  public static final String DIRECTORY = "Extensions directory:";
  public static final String UPDATE = "Update";
  public static final String PHP_INI = "php.ini";
  public static final String DOWNLOAD = "Download";
  public static final String DATA = "data";
  public static final String SUBMIT = "submit";
  public static final String ANALYSE_MY_PHPINFO_28_29_OUTPUT = "Analyse+my+phpinfo%28%29+output";
  public static final String WIZARD = "https://xdebug.org/wizard";
  public static final String VERSION_5_6_IS_NOT_SUPPORTED = "PHP version 5.6 is not supported";

  /**
   * Matches an https URL whose last character is not punctuation such as '.' or ',', so trailing
   * sentence marks are not captured.
   */
  private static final String LINK = "https://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
  /**
   * Greedy, so on one line it spans from the first <code> to the last </code>.
   */
  private static final String INI = "<code>.*</code>";

  protected final Project myProject;
  protected final String myPhpinfo;
  protected final XDebugSession mySession;
  protected final String myPhpHomePath;

  /**
   * Stays null until a "Download" line yields a URL; download() skips the work while it is null.
   */
  private String link;
  protected String directory;
  protected String phpiniPath;
  protected String phpIniLine;
  protected @Nullable VirtualFile myDownloadedFile;

  public XdebugDownloader(@NotNull Project project, @NotNull String phpinfo, @Nullable XDebugSession session, @Nullable String phpHomePath) {
    myProject = project;
    myPhpinfo = phpinfo;
    mySession = session;
    myPhpHomePath = phpHomePath;
  }

  @SuppressWarnings("SpellCheckingInspection")
  public static XdebugDownloader getInstance(@NotNull Project project, @NotNull String phpinfo, @Nullable XDebugSession session, @Nullable String phpHomePath) {
    return SystemInfo.isWindows ? new XdebugDownloaderWindows(project, phpinfo, session, phpHomePath) :
           new XdebugDownloaderLinux(project, phpinfo, session, phpHomePath);
  }

  public void downloadAndInstall() {
    // No retry runnable is passed, so a connection failure here offers no retry.
    analyseInfoFromPhpInfo(null);
    download();
    install();
    updatePhpIni();
  }

  /**
   * Analyses phpinfo() output on https://xdebug.org and finds php.ini path and link to download Xdebug extension.
   */
  protected void analyseInfoFromPhpInfo(@Nullable Runnable unknownHostRunnable){
    List<NameValuePair> pairs = new ArrayList<>();
    pairs.add(new BasicNameValuePair(DATA, myPhpinfo));
    pairs.add(new BasicNameValuePair(SUBMIT, ANALYSE_MY_PHPINFO_28_29_OUTPUT));
    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, Consts.UTF_8);
    HttpPost httppost = new HttpPost(WIZARD);
    httppost.setEntity(entity);
    // Automatic retries are disabled, so a failed request is not re-sent; the client is closed
    // when the try block ends.
    try (CloseableHttpClient client = HttpClientBuilder.create().disableAutomaticRetries().build()) {
      CloseableHttpResponse response = client.execute(httppost);
      BufferedReader rd =
        new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));

      String line;
      while ((line = rd.readLine()) != null) {
        // Parsing stops at once, keeping only the fields found so far; the later steps in
        // downloadAndInstall still run.
        if (line.contains(VERSION_5_6_IS_NOT_SUPPORTED)){
          PhpDebuggerError.create(PhpBundle.message("php.5.6.is.not.supported")).show(myProject);
          return;
        }
        if (line.contains(DIRECTORY)) {
          // Takes the text after the label, strips its HTML tags and leading spaces; a later
          // matching line overwrites the earlier value.
          String s = StringUtil.substringAfter(line, DIRECTORY);
          if (s != null) {
            directory = StringUtil.stripHtml(s.stripLeading(), true).stripLeading();
          }
        }
        // The line is expected to contain "<br/>": the ini path comes from the part before it and
        // the line to add from the part starting at it.
        if ((line.contains(PHP_INI) || line.contains("xdebug.ini")) && (line.contains(UPDATE) || line.contains("Create"))) {
          Pattern p = Pattern.compile(INI);
          Matcher m = p.matcher(line.substring(0, line.indexOf("<br/>")));
          // If several <code> spans match, the last one wins.
          while (m.find()) {
            phpiniPath = StringUtil.stripHtml(m.group(), true);
          }
          phpIniLine = StringUtil.stripHtml(line.substring(line.indexOf("<br/>")), true).stripLeading();
        }
        // Each line containing "Download" is searched, and the last https URL found overwrites
        // link.
        if (line.contains(DOWNLOAD)) {
          Pattern p = Pattern.compile(LINK);
          Matcher m = p.matcher(line);
          while (m.find()) {
            link = m.group();
          }
        }
      }
    }
    catch (UnknownHostException uhe){
      // An unreachable host shows an error carrying the caller's retry runnable; other I/O errors
      // are rethrown unchecked.
      PhpDebuggerError.create(PhpBundle.message("connection.failed.message"), unknownHostRunnable).show(myProject);
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void download() {
      if (link != null) {
        // The file goes to getDirectory(), which defaults to the project base path, under a name
        // the subclass derives from the link.
        myDownloadedFile = PhpConfigurationUtil.downloadFile(myProject, null, getDirectory(), link, getName(link));
      }
  }

  protected String getDirectory() {
    return myProject.getBasePath();
  }

  protected abstract String getName(String fileName);

  /**
   * Empty hooks here; subclasses override them to do the real work.
   */
  protected void install(){}

  public void updatePhpIni() {
  }

  public abstract AnAction[] getActions();

  @ApiStatus.Internal
  public abstract void downloadAndInstall(@NotNull Consumer<ProcessOutput> finishedCallBack);

  /**
   * Walks session, tab, run content descriptor, component, data context and execution environment,
   * and quietly returns if any step is missing; the session must be an XDebugSessionImpl for the
   * cast to succeed.
   */
  protected void restartDebug() {
    if (mySession == null) {
      return;
    }
    XDebugSessionTab sessionTab = ((XDebugSessionImpl)mySession).getSessionTab();
    if (sessionTab == null || Disposer.isDisposed(sessionTab)) {
      return;
    }
    RunContentDescriptor runContentDescriptor = sessionTab.getRunContentDescriptor();
    if (runContentDescriptor == null) {
      return;
    }
    JComponent component = runContentDescriptor.getComponent();
    if (component == null) {
      return;
    }
    DataContext context = DataManager.getInstance().getDataContext(component);
    ExecutionEnvironment environment = ExecutionDataKeys.EXECUTION_ENVIRONMENT.getData(context);
    if (environment == null) {
      return;
    }
    ExecutionUtil.restart(environment);
  }
}
