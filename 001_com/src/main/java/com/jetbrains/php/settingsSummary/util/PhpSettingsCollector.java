/*
 * Builds a plain-text report of a project's PHP setup by appending lines to a StringBuilder that
 * the caller passes in. Each public collect method reads one settings source: the interpreter, the
 * debug listener, debug options, skipped paths, the DBGp proxy, step filters, servers, PHPUnit or
 * the selected run configuration. Most methods write a "=====NAME=====" header and then "key :
 * value" lines. The methods share no state except that builder, so the order of the caller's calls
 * decides which sections appear and in what order. The private helpers at the end fix the line
 * format: bare values, quoted values, or both sides quoted for path mappings.
 */
package com.jetbrains.php.settingsSummary.util;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.ext.LanguageCaseCollector;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.config.servers.PhpServersWorkspaceStateComponent;
import com.jetbrains.php.debug.PhpDebugSkippedPathsConfiguration;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.debug.xdebug.proxy.DBGPProxySettings;
import com.jetbrains.php.phpunit.PhpUnitLocalRunConfiguration;
import com.jetbrains.php.phpunit.PhpUnitRunConfigurationSettings;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitSettingsManager;
import com.jetbrains.php.phpunit.PhpUnitTestRunnerSettings;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.builtInWebServer.PhpBuiltInWebServerConfiguration;
import com.jetbrains.php.run.httpRequest.PhpHttpRequestRunConfiguration;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.run.remoteDebug.PhpRemoteDebugRunConfiguration;
import com.jetbrains.php.run.script.PhpScriptRunConfiguration;
import com.jetbrains.php.run.webApp.PhpWebAppRunConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless collection of static methods; every method writes only into the builder it is given.
 */
public final class PhpSettingsCollector {
    /**
     * Always writes the header, but the entries follow only when the project has an interpreter;
     * with none the section is just the header line. Remote interpreters get connection,
     * credential and mapping lines before the executable path.
     */
    public static void collectCurrentPHPInterpreter(@NotNull Project project, @NotNull StringBuilder output) {
        PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
        PhpInterpreter interpreter = facade.getInterpreter();

        output.append("=====PHP INTERPRETER=====\n");
        if (interpreter != null) {
            appendEntry("Name", interpreter.getName(), output);
            appendEntry("Remote", interpreter.isRemote(), output);
            appendEntry("Project level", interpreter.isProjectLevel(), output);
            appendEntry("Auto", interpreter.isAuto(), output);

            if (interpreter.isRemote()) {
                PhpSdkAdditionalData phpData = interpreter.getPhpSdkAdditionalData();
                // The isRemote() check above is what makes this cast valid; it needs a remote
                // interpreter's data to be a RemoteSdkAdditionalData, and anything else would
                // throw ClassCastException.
                RemoteSdkAdditionalData additionalData = ((RemoteSdkAdditionalData)phpData);

                appendEntry("Connection type",
                            additionalData.getRemoteConnectionType().getName(), output);

                // The collector turns every PhpCredentialsContribution into a case for
                // switchOnConnectionType, so the contribution matching this interpreter's
                // connection type receives the credentials object and appends its own lines to the
                // same builder.
                additionalData.switchOnConnectionType(new LanguageCaseCollector<PhpCredentialsContribution>() {
                    @Override
                    protected void processLanguageContribution(
                            PhpCredentialsContribution languageContribution, Object credentials) {
                        languageContribution.collectSettings(credentials, output);
                    }
                }.collectCases(PhpCredentialsContribution.class));

                // An empty value makes this a subheading line, "Mappings : ", under which each
                // mapping is listed as a quoted pair.
                appendEntry("Mappings", "", output);

                PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
                // When no remote interpreter manager is available, the Mappings subheading stays
                // without entries.
                if (remoteInterpreterManager != null) {
                    // The mappings are computed from the project and the interpreter data at
                    // collection time rather than read from a stored list.
                    PathMappingSettings mappingSettings = remoteInterpreterManager.createPathMappings(project,
                                                                                                     phpData);
                    for (PathMappingSettings.PathMapping pathMapping : mappingSettings.getPathMappings()) {
                        appendEscapedMappingEntry(pathMapping.getLocalRoot(), pathMapping.getRemoteRoot(), output);
                    }
                }
            }

            appendEntry("Path to PHP executable", interpreter.getPathToPhpExecutable(), output);

            // Without cached PHP info, the version, debugger and php.ini lines are left out
            // entirely; only the executable path is shown.
            PhpInfo info = facade.getPhpInfo();
            if (info != null) {
                appendEntry("Version", info.getVersion(), output);
                // One "Debug extension" line per detected debugger, so there may be several or
                // none.
                for (PhpDebuggerInfo debuggerInfo : info.getDebuggers()) {
                    appendEntry("Debug extension", debuggerInfo.toString(), output);
                }
                // Quoting makes empty or padded paths visible; a null path prints as Main php.ini
                // path : "null" because StringBuilder appends null as that text.
                appendEscapedEntry("Main php.ini path", info.getConfigurationFile(), output);
                appendEscapedEntry("Additional php.ini path", info.getAdditionalPhpIni(), output);
            }
        }
    }

    /**
     * Writes no section header, only one line; the trailing space in the key yields two spaces
     * before the colon, e.g. "Debug listening  : true".
     */
    public static void collectIsListening(@NotNull Project project, @NotNull StringBuilder output) {
        PhpDebugExternalConnectionsAccepter connectionsAccepter = PhpDebugExternalConnectionsAccepter.getInstance(project);
        appendEntry("Debug listening ", connectionsAccepter.isStarted(), output);
    }

    /**
     * Uses getState() without a null check, so it needs the debug configuration state to be
     * present; most labels come from PhpBundle, so their text depends on the IDE language.
     */
    public static void collectDebugSettings(@NotNull Project project, @NotNull StringBuilder output) {
        PhpProjectDebugConfiguration.State mainSettings = PhpProjectDebugConfiguration.getInstance(project).getState();

        output.append("=====DEBUG MAIN SETTINGS=====\n");
        appendEntry(PhpBundle.message("PhpDebugConfigurable.safe.evaluation.mode"), mainSettings.isSafeEvaluationMode(), output);
        appendEntry(PhpBundle.message("PhpDebugConfigurable.import.use.statements"), mainSettings.isImportUseStatementsFromContext(), output);
        appendEntry("Ignore external connections", mainSettings.isIgnoreConnectionsThroughUnregisteredServers(), output);
        appendEntry(PhpBundle.message("PhpDebugConfigurable.detect.path.mappings.from.deployment"),
                    mainSettings.isDetectPathMappingsFromDeploymentConfigurations(), output);
        appendEntry("Max. simultaneous connections", mainSettings.getMaxSimultaneousConnections(), output);
        appendEntry(PhpBundle.message("PhpDebugConfigurable.notify.session.stopped.without.pause"), mainSettings
                    .isNotifyIfSessionWasFinishedWithoutBeingPaused(), output);
        appendEntry(PhpBundle.message("action.PhpDebugBreakAtFirstLine.text"), mainSettings.isBreakAtFirstLine(), output);

        // All Xdebug ports go on one line joined with commas, e.g. ports 9000 and 9003 give
        // "9000,9003".
        appendEntry(PhpBundle.message("PhpDebugConfigurable.xdebug.debug.port"), StringUtil.join(mainSettings.getXDebugDebugPorts(), ","), output);
        // This key appears twice in the section; only its position, after the Xdebug port here or
        // after the Zend port below, tells which debugger it describes.
        appendEntry("Can accept external connections", mainSettings.isXDebugCanAcceptExternalConnections(), output);
        appendEntry(PhpBundle.message("PhpDebugConfigurable.xdebug.force.break.no.path.mapping"), mainSettings.isXdebugForceBreakWhenNoPathMapping(),
                    output);
        appendEntry(PhpBundle.message("PhpDebugConfigurable.xdebug.force.break.when.outside.project"),
                    mainSettings.isXdebugForceBreakWhenOutsideProject(), output);

        appendEntry(PhpBundle.message("PhpDebugConfigurable.zend.debug.port"), mainSettings.getZendDebuggerDebugPort(), output);
        appendEntry("Can accept external connections", mainSettings.isZendDebuggerCanAcceptExternalConnections(), output);
        appendEntry(PhpBundle.message("PhpDebugConfigurable.zend.settings.broadcasting.port"),
                    mainSettings.getZendDebuggerSettingsBroadcastingPort(), output);
    }

    /**
     * Unlike most collectors, this one returns without even a header when the state is null.
     */
    public static void collectDebugSkippedPaths(@NotNull Project project, @NotNull StringBuilder output) {
        PhpDebugSkippedPathsConfiguration.State skippedPaths = PhpDebugSkippedPathsConfiguration.getInstance(project).getState();
        if (skippedPaths == null) {
            return;
        }

        output.append("=====SKIPPED PATHS=====\n");
        appendEntry(PhpBundle.message("PhpDebugSkippedPathsConfigurable.notify.about.skipped.files"), skippedPaths.isNotify(), output);
        // The column title serves as a subheading with an empty value; each skipped file then
        // becomes its own key with an empty value, e.g. "/app/vendor : ".
        appendEntry(PhpBundle.message("PhpDebugSkippedPathsConfigurable.column.title"), "", output);
        for (String path : skippedPaths.getSkippedFiles()) {
            appendEntry(path, "", output);
        }
    }

    /**
     * With no proxy state, the whole section, header included, is skipped.
     */
    public static void collectDbgpProxySettings(@NotNull Project project, @NotNull StringBuilder output) {
        DBGPProxySettings.State dbgp = DBGPProxySettings.getInstance(project).getState();
        if (dbgp == null) {
            return;
        }

        output.append("=====DBGP SETTINGS=====\n");
        appendEntry(PhpBundle.message("DBGPProxyConfigurable.ide.key"), dbgp.getIdeKey(), output);
        appendEntry(PhpBundle.message("DBGPProxyConfigurable.host"), dbgp.getProxyHost(), output);
        appendEntry(PhpBundle.message("DBGPProxyConfigurable.port"), dbgp.getProxyPort(), output);
    }

    /**
     * Reads the state without a null check, so a state must exist.
     */
    public static void collectDebugStepFilters(@NotNull Project project, @NotNull StringBuilder output) {
        PhpStepFiltersConfiguration.State stepFilter = PhpStepFiltersConfiguration.getInstance(project).getState();

        output.append("=====STEP FILTERS=====\n");
        appendEntry(PhpBundle.message("PhpStepFiltersConfigurable.skip.magic.methods"), stepFilter.isSkipMagicMethods(), output);
        appendEntry(PhpBundle.message("PhpStepFiltersConfigurable.skip.constructors"), stepFilter.isSkipConstructors(), output);
        // Ignored functions and then ignored files are both listed under this one subheading, with
        // no separator between the two groups.
        appendEntry(PhpBundle.message("PhpStepFiltersConfigurable.skipped.methods"), "", output);
        stepFilter.getSerializedIgnoredFunctions().forEach(function -> appendEntry(function, "", output));
        stepFilter.getSerializedIgnoredFiles().forEach(file -> appendEntry(file, "", output));
    }

    /**
     * The header and the "Debug Servers" subheading are written even when no servers exist; each
     * server block then starts with a dashed separator line.
     */
    public static void collectDebugServers(@NotNull Project project, @NotNull StringBuilder output) {
        output.append("=====DEBUG SERVERS=====\n");
        PhpServersWorkspaceStateComponent debugServers = PhpServersWorkspaceStateComponent.getInstance(project);
        appendEntry("Debug Servers", "", output);

        for (PhpServer server : debugServers.getServers()) {
            output.append("------------------------\n");
            appendEntry("Server name", server.getName(), output);
            appendEntry(PhpBundle.message("PhpServerConfigurable.host"), server.getHost(), output);
            appendEntry(PhpBundle.message("PhpServerConfigurable.port"), server.getPort(), output);
            appendEntry(PhpBundle.message("PhpInterpreter.php.debugger.label"), server.getDebuggerId(), output);
            // Mappings are listed whatever this flag says, so a server may show mappings it does
            // not use.
            appendEntry("Use path mappings", server.isUsePathMappings(), output);
            appendEntry("Mappings", "", output);
            for (PathMappingSettings.PathMapping mapping : server.getSerializedMappings()) {
                appendEscapedMappingEntry(mapping.getLocalRoot(), mapping.getRemoteRoot(), output);
            }
        }
    }

    /**
     * Writes one block per PHPUnit settings entry, each opened by a dashed separator; with no
     * entries only the header remains.
     */
    public static void collectPhpUnitSettings(@NotNull Project project, @NotNull StringBuilder output) {
        output.append("=====PHPUNIT SETTINGS=====\n");
        List<PhpUnitSettings> settingsList = PhpUnitSettingsManager.getInstance(project).getAllSettings();
        for (PhpUnitSettings settings : settingsList) {
            output.append("-----------------------------\n");
            appendEntry("Name", settings.getPresentableName(project), output);
            // The load method is printed by its enum constant name, and only the custom loader and
            // phar methods add a path line.
            appendEntry("Loader type", settings.getLoadMethod().name(), output);
            switch (settings.getLoadMethod()) {
                case CUSTOM_LOADER:
                    appendEscapedEntry("Path to script", settings.getCustomLoaderPath(), output);
                    break;
                case PHPUNIT_PHAR:
                    appendEscapedEntry("Path to phar", settings.getPhpUnitPharPath(), output);
                    break;
                default:
                    break;
            }

            // These two paths are printed for every entry, quoted, so an unset path shows as "" or
            // "null".
            appendEscapedEntry("Default configuration file", settings.getConfigurationFilePath(), output);
            appendEscapedEntry("Default bootstrap file", settings.getBootstrapFilePath(), output);
        }
    }

    /**
     * Reports the run configuration selected in the RunManager; the header is always written, and
     * the name and type follow only when one is selected. The instanceof chain picks the first
     * matching PHP configuration kind for extra lines, and other kinds get only name and type.
     */
    public static void collectCurrentRunConfiguration(@NotNull Project project, @NotNull StringBuilder output) {
        RunManager runManager = RunManager.getInstance(project);
        RunnerAndConfigurationSettings configuration = runManager.getSelectedConfiguration();

        output.append("=====RUN CONFIGURATION=====\n");

        if (configuration != null) {
            RunConfiguration runConfiguration = configuration.getConfiguration();
            appendEntry("Configuration name", runConfiguration.getName(), output);
            appendEntry("Configuration type", runConfiguration.getType().getDisplayName(), output);

            if (runConfiguration instanceof PhpBuiltInWebServerConfiguration) {
                PhpBuiltInWebServerConfiguration.Settings settings = ((PhpBuiltInWebServerConfiguration)runConfiguration).getSettings();
                appendEntry("Host", settings.getHost(), output);
                appendEntry("Port", settings.getPort(), output);
                appendEscapedEntry("Document Root", settings.getDocumentRoot(), output);
                appendEntry("Use router script", settings.isUseRouterScript(), output);
                appendEscapedEntry("Router Script", settings.getRouterScript(), output);
                // Interpreter options are appended unquoted, while path-like fields such as the
                // document root and working directory are quoted.
                appendEntry("Interpreter options", settings.getCommandLineSettings().getParameters(), output);
                appendEscapedEntry("Working directory", settings.getWorkingDirectory(), output);
            }
            else if (runConfiguration instanceof PhpHttpRequestRunConfiguration) {
                PhpHttpRequestRunConfiguration.Settings settings = ((PhpHttpRequestRunConfiguration)runConfiguration).getSettings();
                appendEntry("Server", settings.getServerName(), output);
                appendEscapedEntry("URL", settings.getUrl(), output);
                appendEntry("HTTPS", settings.isHTTPS(), output);
                // The request method is shown by its enum constant name; the query string and body
                // are printed as is, without quotes.
                appendEntry("Request method", settings.getHttpRequestSettings().getRequestMethod().name(), output);
                appendEntry("Query String", settings.getHttpRequestSettings().getQueryString(), output);
                appendEntry("Request body", settings.getHttpRequestSettings().getRequestBody(), output);
            }
            else if (runConfiguration instanceof PhpRemoteDebugRunConfiguration) {
                PhpRemoteDebugRunConfiguration.Settings settings = ((PhpRemoteDebugRunConfiguration)runConfiguration).getSettings();

                appendEntry("Server", settings.getServerName(), output);
                // The session id is shown under the label "Ide key".
                appendEntry("Ide key", settings.getSessionId(), output);
            }
            else if (runConfiguration instanceof PhpWebAppRunConfiguration) {
                PhpWebAppRunConfiguration.Settings settings = ((PhpWebAppRunConfiguration)runConfiguration).getSettings();

                appendEntry("Server", settings.getServerName(), output);
                appendEscapedEntry("Start URL", settings.getStartUrl(), output);
                appendEntry("HTTPS", settings.isHTTPS(), output);

                // The browser line is omitted when no browser is set, rather than printed as null.
                WebBrowser browser = settings.getBrowser();
                if (browser != null) {
                    appendEntry("Browser", browser.getName(), output);
                }
            }
            else if (runConfiguration instanceof PhpUnitLocalRunConfiguration) {
                PhpUnitRunConfigurationSettings settings = ((PhpUnitLocalRunConfiguration)runConfiguration).getSettings();
                PhpUnitTestRunnerSettings runnerSettings = settings.getTestRunnerSettings();
                PhpCommandLineSettings commandLineSettings = settings.getCommandLineSettings();

                appendEntry("Test scope", runnerSettings.getScope().name(), output);
                // Only the Directory, Class and Method scopes add target lines; any other scope
                // prints only its name before the common options.
                switch (runnerSettings.getScope()) {
                    case Directory:
                        appendEscapedEntry("Directory", runnerSettings.getDirectoryPath(), output);
                        break;
                    case Class:
                        appendEntry("Class", runnerSettings.getClassName(), output);
                        appendEscapedEntry("File", runnerSettings.getFilePath(), output);
                        break;
                    case Method:
                        appendEntry("Method", runnerSettings.getMethodName(), output);
                        appendEntry("Class", runnerSettings.getClassName(), output);
                        appendEscapedEntry("File", runnerSettings.getFilePath(), output);
                        break;
                    default:
                        break;
                }
                // Both file paths are printed quoted even when unset, so readers see "" or "null"
                // instead of a missing line.
                appendEscapedEntry("Use alternative configuration file", runnerSettings.getConfigurationFilePath(), output);
                appendEscapedEntry("Use bootstrap configuration file", runnerSettings.getBootstrapFilePath(), output);

                appendEntry("Test Runner options", runnerSettings.getTestRunnerOptions(), output);
                appendEntry("Interpreter options", commandLineSettings.getParameters(), output);
                appendEscapedEntry("Working directory", commandLineSettings.getWorkingDirectory(), output);
            }
            else if (runConfiguration instanceof PhpScriptRunConfiguration) {
                PhpScriptRunConfiguration.Settings settings = ((PhpScriptRunConfiguration)runConfiguration).getSettings();
                PhpCommandLineSettings commandLineSettings = settings.getCommandLineSettings();

                // The script path is quoted, while the script arguments on the next line are
                // printed raw.
                appendEscapedEntry("File path", settings.getPath(), output);
                appendEntry("Script arguments", settings.getScriptParameters(), output);
                appendEntry("Interpreter options", commandLineSettings.getParameters(), output);
                appendEscapedEntry("Working directory", commandLineSettings.getWorkingDirectory(), output);
            }
        }
    }

    /**
     * Produces "key : value\n", e.g. ("Port", "80") gives "Port : 80\n"; a null key or value is
     * appended as the text "null".
     */
    public static void appendEntry(@Nullable String key, @Nullable String value, @NotNull StringBuilder output) {
        output.append(key).append(" : ").append(value).append("\n");
    }

    /**
     * Turns an int into text with String.valueOf and delegates, e.g. 5 becomes "Max. simultaneous
     * connections : 5".
     */
    private static void appendEntry(@Nullable String key, final int value, @NotNull StringBuilder output) {
        appendEntry(key, String.valueOf(value), output);
    }

    /**
     * Turns a boolean into the text "true" or "false" and delegates to the string form.
     */
    private static void appendEntry(@Nullable String key, final boolean value, @NotNull StringBuilder output) {
        appendEntry(key, String.valueOf(value), output);
    }

    /**
     * Quotes only the value, e.g. ("URL", "/index.php") gives URL : "/index.php" followed by a
     * newline.
     */
    public static void appendEscapedEntry(@Nullable String key, @Nullable String value, @NotNull StringBuilder output) {
        output.append(key).append(" :").append(" \"").append(value).append("\"").append("\n");
    }

    /**
     * Quotes both sides because each side is a path, e.g. "/home/app" : "/var/www" followed by a
     * newline.
     */
    private static void appendEscapedMappingEntry(@Nullable String key, @Nullable String value, @NotNull StringBuilder output) {
        output.append("\"").append(key).append("\" :").append(" \"").append(value).append("\"").append("\n");
    }
}
