/*
 * Holds one PHP CS Fixer setup: tool path, list of standards, per-file message cap and timeout,
 * persisted as XML attributes. The standards are kept as one ";"-joined string that never contains
 * "Custom"; getStandards adds "Custom" back at the end for callers. compareTo puts a configuration
 * labelled as system PHP first and orders the rest by presentable name.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSFixerConfiguration extends QualityToolConfiguration {
    private String myPhpCSFixerPath = "";
    private String myStandards = "";
    /**
     * Defaults: at most 50 messages per file and a 5000 ms timeout.
     */
    private int myMaxMessagesPerFile = 50;
    private int myTimeoutMs = 5000;

    /**
     * The plain path is excluded from XML; it is persisted through the "tool_path" attribute
     * below, which passes through serialize and deserialize.
     */
    @Override
    @Transient
    public String getToolPath() {
        return myPhpCSFixerPath;
    }

    @Override
    public void setToolPath(String toolPath) {
        myPhpCSFixerPath = toolPath;
    }

    @Attribute("tool_path")
    @Nullable
    public String getSerializedToolPath() {
        return serialize(myPhpCSFixerPath);
    }

    public void setSerializedToolPath(@Nullable String configurationFilePath) {
        myPhpCSFixerPath = deserialize(configurationFilePath);
    }

    @Override
    @Attribute("max_messages_per_file")
    public int getMaxMessagesPerFile() {
        return myMaxMessagesPerFile;
    }

    @Attribute("standards")
    public String getSerializedStandards() {
        return myStandards;
    }

    public void setSerializedStandards(String standards) {
        myStandards = standards;
    }

    @Transient
    public String[] getStandards() {
        // "Custom" is always appended, e.g. "PSR2;Symfony" gives [PSR2, Symfony, Custom]; an empty
        // string gives ["", Custom] because splitting "" yields one empty element.
        return ArrayUtil.append(myStandards.split(";"), "Custom");
    }

    /**
     * E.g. [PSR2, Custom, Symfony] is stored as "PSR2;Symfony", so a later getStandards call does
     * not list "Custom" twice.
     */
    public void setStandards(String[] standards) {
        // Custom rulesets have a special handling
        myStandards = Arrays.stream(standards).filter(standard -> !"Custom".equals(standard)).collect(Collectors.joining(";"));
    }

    @Override
    @Attribute("timeout")
    public int getTimeout() {
        return myTimeoutMs;
    }

    @Override
    public void setTimeout(int timeout) {
        myTimeoutMs = timeout;
    }

    @Override
    @NotNull
    public String getId() {
        // Every configuration of this class reports the same localized "local" id.
        return PhpBundle.message("local");
    }

    @Override
    @Nullable
    public String getInterpreterId() {
        // No interpreter is linked, so this configuration stands for a local tool.
        return null;
    }

    @Override
    public PhpCSFixerConfiguration clone() {
        PhpCSFixerConfiguration settings = new PhpCSFixerConfiguration();
        clone(settings);
        return settings;
    }

    /**
     * Copies the four fields of this class into the given object and returns it, so the
     * no-argument clone() can reuse it on a fresh instance.
     */
    public PhpCSFixerConfiguration clone(@NotNull PhpCSFixerConfiguration settings) {
        settings.myPhpCSFixerPath = this.myPhpCSFixerPath;
        settings.myStandards = this.myStandards;
        settings.myMaxMessagesPerFile = this.myMaxMessagesPerFile;
        settings.myTimeoutMs = this.myTimeoutMs;
        return settings;
    }

    @Override
    public int compareTo(@NotNull QualityToolConfiguration o) {
        if (o instanceof PhpCSFixerConfiguration) {
            // Checked before the argument, so when both carry the system PHP label this one still
            // sorts first.
            if (StringUtil.equals(getPresentableName(null), PhpBundle.message("label.system.php"))) {
                return -1;
            }
            if (StringUtil.equals(o.getPresentableName(null), PhpBundle.message("label.system.php"))) {
                return 1;
            }
            // Otherwise names are compared with case taken into account.
            return StringUtil.compare(getPresentableName(null), o.getPresentableName(null), false);
        }
        // A configuration of any other class makes this one sort after it.
        return 1;
    }
}
