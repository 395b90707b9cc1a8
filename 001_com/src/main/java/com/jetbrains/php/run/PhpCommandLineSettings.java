/*
 * Holds the command-line part of a PHP run configuration: interpreter settings, working directory,
 * parameters, environment variables, env files and whether the parent environment is passed on.
 * The xmlb annotations decide how it is stored under a CommandLine tag. Paired accessors separate
 * the in-memory value from its stored form for the working directory and the environment map.
 * clone builds a new instance through the setters, so their normalisation applies to the copy too.
 */
package com.jetbrains.php.run;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.intellij.util.xmlb.annotations.XCollection;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("CommandLine")
public class PhpCommandLineSettings implements Cloneable {
    private String myWorkingDirectory = null;
    /**
     * Kept non-null from construction, but setEnvFiles stores whatever list it is given.
     */
    @NotNull
    private List<String> myEnvFiles = new ArrayList<>();
    private String myParameters = null;
    @NotNull private Map<String, String> myEnvs = new HashMap<>();

    /**
     * Defaults to true, so a fresh instance passes the parent environment unless told otherwise.
     */
    private boolean myPassParentEnvs = true;
    @NotNull private PhpInterpreterSettings myInterpreterSettings = new PhpInterpreterSettings();

    /**
     * Without a surrounding tag, the interpreter settings are written directly inside the
     * CommandLine element.
     */
    @Property(surroundWithTag = false)
    @NotNull
    public PhpInterpreterSettings getInterpreterSettings() {
        return myInterpreterSettings;
    }

    public void setInterpreterSettings(@NotNull PhpInterpreterSettings interpreterSettings) {
        myInterpreterSettings = interpreterSettings;
    }

    @Transient
    @Nullable
    @NlsSafe
    public String getWorkingDirectory() {
        return myWorkingDirectory;
    }

    /**
     * Transient so the raw value is not stored; persistence goes through the serialized accessors
     * below. An empty string is stored as null.
     */
    @Transient
    public void setWorkingDirectory(@Nullable String workingDirectory) {
        myWorkingDirectory = StringUtil.nullize(workingDirectory);
    }

    /**
     * The stored attribute holds the path after PhpConfigurationUtil.serializePath, and loading
     * runs it back through deserializePath.
     */
    @Attribute("workingDirectory")
    @Nullable
    public String getSerializedWorkingDirectory() {
        return PhpConfigurationUtil.serializePath(myWorkingDirectory);
    }

    public void setSerializedWorkingDirectory(@Nullable String workingDirectory) {
        myWorkingDirectory = PhpConfigurationUtil.deserializePath(workingDirectory);
    }

    @Attribute("parameters")
    @Nullable
    @NlsSafe
    public String getParameters() {
        return myParameters;
    }

    /**
     * An empty string becomes null, so getParameters returns null for both unset and empty
     * parameters.
     */
    public void setParameters(@NotNull String parameters) {
        myParameters = StringUtil.nullize(parameters);
    }

    /**
     * Each entry is written as an env element with name and value attributes, directly inside
     * envs.
     */
    @Tag("envs")
    @MapAnnotation(surroundWithTag = false, entryTagName = "env",
            keyAttributeName = "name", valueAttributeName = "value",
            surroundKeyWithTag = false, surroundValueWithTag = false)
    @NotNull
    public Map<String, String> getSerializedEnvs() {
        return myEnvs;
    }

    /**
     * Replaces the map reference, unlike setEnvs, which keeps the existing map object.
     */
    public void setSerializedEnvs(@NotNull Map<String, String> envs) {
        myEnvs = envs;
    }

    @Transient
    @NotNull
    public Map<String, String> getEnvs() {
        return myEnvs;
    }

    /**
     * Clears and refills the current map, so a map previously returned by getEnvs stays the live
     * one and sees the new entries.
     */
    public void setEnvs(@NotNull Map<String, String> envs) {
        myEnvs.clear();
        myEnvs.putAll(envs);
    }

    @Attribute("pass_parent_envs")
    public boolean isPassParentEnvs() {
        return myPassParentEnvs;
    }

    public void setPassParentEnvs(boolean passParentEnvs) {
        myPassParentEnvs = passParentEnvs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhpCommandLineSettings that = (PhpCommandLineSettings) o;
        // The two negated ternaries are null-safe equality checks on parameters and working
        // directory.
        return myPassParentEnvs == that.myPassParentEnvs &&
               myEnvs.equals(that.myEnvs) &&
               !(myParameters != null ? !myParameters.equals(that.myParameters) : that.myParameters != null) &&
               !(myWorkingDirectory != null ? !myWorkingDirectory.equals(that.myWorkingDirectory) : that.myWorkingDirectory != null) &&
               Objects.equals(myInterpreterSettings, that.myInterpreterSettings);
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares with the usual multiply-by-31 scheme,
        // so equal instances hash equally.
        int result = myWorkingDirectory != null ? myWorkingDirectory.hashCode() : 0;
        result = 31 * result + (myParameters != null ? myParameters.hashCode() : 0);
        result = 31 * result + myEnvs.hashCode();
        result = 31 * result + (myPassParentEnvs ? 1 : 0);
        result = 31 * result + myInterpreterSettings.hashCode();
        return result;
    }

    @Override
    public PhpCommandLineSettings clone() {
        final PhpCommandLineSettings commandLineSettings = new PhpCommandLineSettings();
        // Skipping empty values only avoids calls, because the setters would nullize an empty
        // string anyway and the fields default to null.
        if (!StringUtil.isEmpty(myWorkingDirectory)) {
            commandLineSettings.setWorkingDirectory(myWorkingDirectory);
        }
        if (!StringUtil.isEmpty(myParameters)) {
            commandLineSettings.setParameters(myParameters);
        }
        if (!myEnvs.isEmpty()) {
            // The environment map is copied, so later edits to either instance's variables do not
            // affect the other.
            Map<String, String> envs = new HashMap<>(myEnvs);
            commandLineSettings.setEnvs(envs);
        }
        commandLineSettings.setPassParentEnvs(myPassParentEnvs);
        // The interpreter settings object and the env file list are handed over as references, so
        // the clone and the original share them.
        commandLineSettings.setInterpreterSettings(myInterpreterSettings);
        commandLineSettings.setEnvFiles(myEnvFiles);
        return commandLineSettings;
    }

    /**
     * Each env file path is stored as an element named find.
     */
    @XCollection(style = XCollection.Style.v2, elementName = "find", valueAttributeName = "")
    public List<String> getEnvFiles() {
        return myEnvFiles;
    }

    public void setEnvFiles(List<String> envFiles) {
        myEnvFiles = envFiles;
    }
}
