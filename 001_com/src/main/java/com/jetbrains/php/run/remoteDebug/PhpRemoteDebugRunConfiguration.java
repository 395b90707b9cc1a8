/*
 * Remote debug run configuration that only stores a server name, a session id and a connection
 * filter setting. The debug runner reads them, and the configuration itself executes nothing.
 * checkConfiguration validates the server and the session id only when filtering is in effect. The
 * nested Settings class is serialized through its attribute-annotated getters. Filtering that was
 * never chosen explicitly counts as on whenever a server name is set.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.execution.Executor;
import com.intellij.execution.configuration.EmptyRunProfileState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.RunConfigurationWithSuppressedDefaultRunAction;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The implemented platform interface suppresses the default run action for this configuration
 * type.
 */
public class PhpRemoteDebugRunConfiguration extends PhpRunConfiguration<PhpRemoteDebugRunConfiguration.Settings>
        implements RunConfigurationWithSuppressedDefaultRunAction {

    public PhpRemoteDebugRunConfiguration(Project project, ConfigurationFactory configurationFactory, String name) {
        super(project, configurationFactory, name);
    }

    @Override
    protected @NotNull Settings createSettings() {
        return new Settings();
    }

    @Override
    public @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        return new PhpRemoteDebugRunConfigurationEditor(getProject());
    }

    @Override
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) {
        // fake method - for remote debug has been used other running which accepts remote connections and it
        // was implemented independently to PhpRunConfiguration infrastructure
        // its main idea is as following : some handler is registered and all connections which have needed session
        // id are handled with that handler corresponding to remote debug run configuration and registered server
        return EmptyRunProfileState.INSTANCE;
    }

    /**
     * With filtering off nothing is checked, because the runner's listening mode needs neither a
     * server nor a session id.
     */
    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
        final Settings settings = getSettings();
        if (settings.isFilterEnabled()) {
            PhpRunUtil.checkServerConfigurationByServerName(getProject(), settings.getServerName());
            final String sessionId = settings.getSessionId();
            // Filtering matches connections by session id, so an empty id could match nothing and
            // is rejected. A null id is rejected too.
            if (StringUtil.isEmpty(sessionId)) {
                throw new RuntimeConfigurationError(PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.session.id.cannot.be.empty"));
            }
        }
    }

    public static class Settings {
        /**
         * Null until a server is chosen. While it is null, an uninitialized filter state counts as
         * no filtering.
         */
        private String myServerName = null;
        /**
         * Empty by default, which checkConfiguration rejects once filtering is in effect.
         */
        private String mySessionId = "";
        /**
         * Starts undecided, so the effective filter depends on the server name until the state is
         * set explicitly.
         */
        private FilterConnections myFilterState = FilterConnections.NOT_INITIALIZED;

        @Attribute("server_name")
        public String getServerName() {
            return myServerName;
        }

        public void setServerName(String name) {
            myServerName = name;
        }

        @Attribute("session_id")
        public String getSessionId() {
            return mySessionId;
        }

        public void setSessionId(String id) {
            mySessionId = id;
        }

        @Attribute("filter_connections")
        public FilterConnections getFilterState() {
            return myFilterState;
        }

        public void setFilterState(FilterConnections state) {
            myFilterState = state;
        }

        /**
         * An explicit state wins. An undecided state follows the server name: with a name such as
         * "web" it gives true, and with null or "" it gives false. NOT_FILTER always gives false.
         */
        public boolean isFilterEnabled() {
            if (myFilterState == FilterConnections.FILTER) {
                return true;
            }
            return myFilterState == FilterConnections.NOT_INITIALIZED && StringUtil.isNotEmpty(getServerName());
        }
    }

    /**
     * NOT_INITIALIZED leaves the choice to the server name. FILTER and NOT_FILTER are explicit
     * choices that isFilterEnabled follows as they are.
     */
    public enum FilterConnections {
        NOT_INITIALIZED,
        FILTER,
        NOT_FILTER
    }
}
