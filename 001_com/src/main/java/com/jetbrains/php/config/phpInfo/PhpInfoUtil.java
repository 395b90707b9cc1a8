/*
 * Runs a PHP interpreter, either locally or through remote SDK data, and turns the output into a
 * PhpInfo paired with a PhpNonPersistedInfo. The interpreter-based entry points check the
 * executable path, collect configuration options and the debugger extension, then delegate to
 * getWholePhpInfo. That method runs getWholeRawPhpInfo and parses stdout with a SAX handler after
 * prepareOutput trims it to the XML document. The nullable entry points log failures at debug
 * level and return null, while the others propagate ExecutionException. The class keeps no mutable
 * state.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.PhpExecutionUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.swing.JComponent;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public final class PhpInfoUtil {
    private static final Logger LOG = Logger.getInstance(PhpInfoUtil.class);

    /**
     * Environment variable set on every launched command; its value comes from getInterpreterType.
     */
    private static final String IDE_INTERPRETER_TYPE = "IDE_INTERPRETER_TYPE";

    /**
     * Label that parsePhpIniOutput looks for in each line of output.
     */
    private static final String CONFIGURATION_FILE_PHP_INI = "Configuration File (php.ini) Path:";
    /**
     * Start and end markers that prepareOutput uses to cut the XML document out of any surrounding
     * process output.
     */
    private static final String XML_HEADER = "<?xml version=\"1.0\"?>";
    private static final String PHP_END_TAG = "</php>";
    /**
     * Time limit handed to PhpExecutionUtil.getProcessOutput for the interpreter run.
     */
    private static final int TIMEOUT = 30000;

    public static final String PHPINFO_HELPER_SCRIPT_NAME = "phpinfo.php";

    private PhpInfoUtil() {}

    /**
     * Parses only stdout, and stderr is ignored here. The handler yields both infos as one pair,
     * and the warning on the PhpInfo part is reset to null before it is returned. A SAX, IO or
     * handler parse failure is logged with the raw output and rethrown as ExecutionException, so
     * callers only need to handle one exception type.
     */
    @NotNull
    private static Pair<PhpInfo, PhpNonPersistedInfo> parsePhpInfo(@NotNull final ProcessOutput output) throws ExecutionException {
        // The guard avoids building a string that holds the full stdout when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Parsing validation output: " + output.getStdout());
        }
        final Pair<PhpInfo, PhpNonPersistedInfo> infos;
        try {
            XMLReader xr = XMLReaderFactory.createXMLReader();
            // the output may come from a remote host, so external entities are not resolved
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            PhpInfoHandler handler = new PhpInfoHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(new StringReader(prepareOutput(output.getStdout()))));
            infos = handler.getPhpInfos();
            infos.getFirst().setWarning(null);
        }
        catch (SAXException | IOException | PhpInfoHandler.PhpInfoParseException e) {
            LOG.warn("Failed to parse validation output: " + output.getStdout());
            throw new ExecutionException(PhpBundle.message("php.interpreter.info.failed.to.parse.validation.script"), e);
        }
        return infos;
    }

    /**
     * Cuts the output down to the XML document, then removes every newline, including any inside
     * values. For example, with "W" + header + "<php></php>Z", start is 1 and the end tag is
     * followed by "Z", so only header + "<php></php>" is kept.
     */
    @NotNull
    private static String prepareOutput(final @NotNull String output) {
        String result = output;
        final int start = result.indexOf(XML_HEADER);
        // The end-tag search begins at the header, so an earlier "</php>" is skipped. With no
        // header, start is -1 and the search begins at 0.
        final int end = result.indexOf(PHP_END_TAG, Math.max(0, start));
        // This branch is taken only when text follows the end tag. A document that ends exactly at
        // the tag, or has no end tag, goes to the next check.
        if (end >= 0 && result.length() > end + PHP_END_TAG.length()) {
            result = result.substring(Math.max(0, start), end + PHP_END_TAG.length());
        }
        else if (start > 0) {
            result = result.substring(start);
        }
        return result.replace("\n", "");
    }

    /**
     * Returns only the persisted part. Any execution failure or interruption is logged at debug
     * level and becomes null.
     */
    @Nullable
    public static PhpInfo getPhpInfo(@NotNull final Project project, @NotNull final PhpInterpreter interpreter,
                                     @Nullable final JComponent parent) {
        try {
            return getPhpInfoInternal(project, interpreter, parent).getFirst();
        }
        catch (ExecutionException | InterruptedException e) {
            LOG.debug(e);
            return null;
        }
    }

    /**
     * Same as getPhpInfo above, but returns both parts of the pair, or null on failure.
     */
    @Nullable
    public static Pair<PhpInfo, PhpNonPersistedInfo> getWholePhpInfo(@NotNull final Project project,
                                                                      @NotNull final PhpInterpreter interpreter,
                                                                      @Nullable final JComponent parent) {
        try {
            return getPhpInfoInternal(project, interpreter, parent);
        }
        catch (ExecutionException | InterruptedException e) {
            LOG.debug(e);
            return null;
        }
    }

    /**
     * Reads the executable path, options and debugger from the interpreter, then runs the
     * script-based path through getWholePhpInfo.
     */
    @NotNull
    private static Pair<PhpInfo, PhpNonPersistedInfo> getPhpInfoInternal(@NotNull final Project project,
                                                                          @NotNull final PhpInterpreter interpreter,
                                                                          @Nullable final JComponent parent) throws ExecutionException, InterruptedException {
        final String phpBinaryPath = interpreter.getPathToPhpExecutable();
        // An empty path fails at once, before any command is built.
        if (StringUtil.isEmpty(phpBinaryPath)) {
            throw new ExecutionException(PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP Interpreter"));
        }

        final List<PhpConfigurationOption> options = PhpConfigurationOption.convert(interpreter.getConfigurationOptions());
        final String debugger = interpreter.getDebuggerExtension();
        // The debugger is appended as a Zend extension option, so the interpreter runs with it
        // loaded and the reported info includes it.
        if (StringUtil.isNotEmpty(debugger)) {
            options.add(PhpConfigurationOption.createZendExtensionOption(debugger));
        }

        return getWholePhpInfo(project, phpBinaryPath, interpreter.getPhpSdkAdditionalData(), options, parent);
    }

    /**
     * Throwing variant of getPhpInfo that takes the parts directly and returns the first element
     * of the pair.
     */
    @NotNull
    public static PhpInfo getPhpInfo(@NotNull final Project project, @NotNull final String phpBinaryPath, @NotNull final PhpSdkAdditionalData data,
                                     @NotNull final List<PhpConfigurationOption> options, @Nullable final JComponent parent) throws ExecutionException, InterruptedException {
        return getWholePhpInfo(project, phpBinaryPath, data, options, parent).getFirst();
    }

    @NotNull
    public static Pair<PhpInfo, PhpNonPersistedInfo> getWholePhpInfo(@NotNull final Project project, @NotNull final String phpBinaryPath,
                                                               @NotNull final PhpSdkAdditionalData data,
                                                               @NotNull final List<PhpConfigurationOption> options,
                                                               @Nullable final JComponent parent) throws ExecutionException, InterruptedException {
        final ProcessOutput output = getWholeRawPhpInfo(project, phpBinaryPath, data, options, parent, true);
        return parsePhpInfo(output);
    }

    /**
     * Builds and runs a helper command and returns the raw output without parsing it. A non-empty
     * stderr is only logged, so the caller must judge the result from stdout.
     */
    @NotNull
    public static ProcessOutput getWholeRawPhpInfo(@NotNull final Project project, @NotNull final String phpBinaryPath,
                                                   @NotNull final PhpSdkAdditionalData data, @NotNull final List<PhpConfigurationOption> options,
                                                   @Nullable final JComponent parent, final boolean script) throws ExecutionException, InterruptedException {
        // Remote execution is chosen only by the runtime type of data. The same check decides the
        // environment value in getInterpreterType.
        final boolean isRemote = data instanceof RemoteSdkAdditionalData;
        final PhpCommandSettings command = PhpCommandSettings.createHelperCommand(project, phpBinaryPath, isRemote, null);

        command.addConfigurationOptions(options);
        // When script is true, the phpinfo.php helper supplied by the SDK's helpers manager is
        // run. Otherwise the interpreter gets the -i option.
        if (script) {
            final String scriptPath = PhpSdkHelpersManager.getHelpersManager(data).getHelperScript(project, PHPINFO_HELPER_SCRIPT_NAME, parent);
            // An empty or missing helper path fails instead of starting PHP without a script.
            if (StringUtil.isEmpty(scriptPath)) {
                throw new ExecutionException(PhpBundle.message("can.not.find.0.helper.script", PHPINFO_HELPER_SCRIPT_NAME));
            }
            LOG.debug("Loaded helper: " + scriptPath);
            command.setScript(scriptPath);
        }
        else {
            command.addOption("-i");
        }

        command.addEnv(IDE_INTERPRETER_TYPE, getInterpreterType(data));

        // The custom ini is applied only when its path is non-empty.
        if (StringUtil.isNotEmpty(data.getCustomIniPath())) {
            command.setCustomIni(data.getCustomIniPath());
        }

        final String title = PhpBundle.message("analyzing.php.sdk");
        final GeneralCommandLine commandLine = command.createGeneralCommandLine();

        final ProcessOutput output = PhpExecutionUtil.getProcessOutput(project, data, commandLine, title, parent, TIMEOUT);
        final String err = output.getStderr();
        if (StringUtil.isNotEmpty(err)) {
            LOG.debug("Error on executing '" + commandLine.toString() + "': " + err);
        }

        return output;
    }

    /**
     * Remote data yields the string form of its connection's credentials key, and anything else
     * yields "LOCAL".
     */
    @NotNull
    private static String getInterpreterType(@NotNull final PhpSdkAdditionalData data) {
        if (data instanceof RemoteSdkAdditionalData) {
            return ((RemoteSdkAdditionalData) data).getRemoteConnectionType().getCredentialsKey().toString();
        }

        return "LOCAL";
    }

    /**
     * Returns the first line containing the label, minus the label's length and trimmed. For
     * example, "Configuration File (php.ini) Path: /x/php.ini" gives "/x/php.ini".
     */
    @NotNull
    public static String parsePhpIniOutput(@NotNull final String output) throws ExecutionException {
        final String[] lines = StringUtil.splitByLines(output);
        for (String line : lines) {
            final int i = line.indexOf(CONFIGURATION_FILE_PHP_INI);
            if (i >= 0) {
                // The cut is at the label's length, not at its found index, so the label is
                // expected at the start of the line.
                return line.substring(CONFIGURATION_FILE_PHP_INI.length()).trim();
            }
        }

        // No line matched, so the whole output goes into the error message.
        throw new ExecutionException(PhpBundle.message("failed.to.parse.php.ini.output.0", output));
    }
}
