/*
 * Holds the extra settings of a local PHP interpreter: debugger id and extension, a custom ini
 * path and a list of configuration options. save writes these to an XML element as attributes plus
 * a child element of serialized options, and the static load reads them back onto a fresh instance
 * through the setters. The options list is never handed out or taken in directly: both the getter
 * and the setter go through cloneConfigurationOptions. The interpreter id has a getter and setter
 * but is not written by save, read by load, copied by copyTo or compared in equals.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSdkAdditionalData implements SdkAdditionalData {
  public static final String DEFAULT_NAME = "PHP";
  public static final String DEBUGGER_ID = "debugger_id";
  public static final String DEBUGGER_EXTENSION = "debugger_extension";
  public static final String CUSTOM_INI = "custom_ini";
  public static final String CONFIGURATION_OPTIONS = "configuration_options";

  @Nullable
  private String myDebuggerId = "php.debugger.XDebug";
  @Nullable
  private String myDebuggerExtension = null;
  @Nullable
  private String myInterpreterId;
  @Nullable
  private String myCustomIniPath;
  @NotNull
  protected List<PhpConfigurationOptionData> myConfigurationOptions = new ArrayList<@NotNull PhpConfigurationOptionData>();

  @Nullable
  public String getDebuggerId() {
    return myDebuggerId;
  }

  public void setDebuggerId(@Nullable String debuggerId) {
    myDebuggerId = debuggerId;
  }

  @Nullable
  public String getDebuggerExtension() {
    return myDebuggerExtension;
  }

  public void setDebuggerExtension(@Nullable String debuggerExtension) {
    myDebuggerExtension = debuggerExtension;
  }

  @Nullable
  public String getInterpreterId() {
    return myInterpreterId;
  }

  public void setInterpreterId(@Nullable String interpreterId) {
    this.myInterpreterId = interpreterId;
  }

  @Nullable
  public String getCustomIniPath() {
    return myCustomIniPath;
  }

  public void setCustomIniPath(@Nullable String customIniPath) {
    this.myCustomIniPath = customIniPath;
  }

  @NotNull
  public List<PhpConfigurationOptionData> getConfigurationOptions() {
    // Each call maps the stored options anew, so adding to or removing from the returned list
    // leaves this object's list unchanged.
    return cloneConfigurationOptions(myConfigurationOptions);
  }

  public void setConfigurationOptions(@NotNull List<PhpConfigurationOptionData> configurationOptions) {
    myConfigurationOptions = cloneConfigurationOptions(configurationOptions);
  }

  @NotNull
  public static List<PhpConfigurationOptionData> cloneConfigurationOptions(@NotNull List<? extends PhpConfigurationOptionData> configurationOptions) {
    List<@NotNull PhpConfigurationOptionData> options = ContainerUtil.map(configurationOptions, PhpConfigurationOptionData.CLONE_FUNCTION);
    return options.isEmpty() ? new ArrayList<>() : options;
  }

  @Nullable
  @NlsContexts.DialogMessage
  public String validate(@Nullable Project project, @Nullable JComponent parent) {
    // Reports no problem here; subclasses can override it to return a dialog message.
    return null;
  }

  @NotNull
  public PhpInterpreterDecorator getDecorator() {
    return PhpLocalInterpreterDecorator.INSTANCE;
  }

  @Nullable
  public String getPathToExecutable(@Nullable String interpreterHome) {
    // If findPhpBinary cannot locate the binary under the given home, its ExecutionException
    // becomes a null result.
    try {
      return PhpCommandSettingsBuilder.findPhpBinary(interpreterHome).getPresentableUrl();
    }
    catch (ExecutionException e) {
      return null;
    }
  }

  @Nls
  @NotNull
  public String suggestName(@Nullable PhpInfo phpLocalInfo) {
    // Yields "PHP" followed by a space and the language level's presentable name when the info can
    // be parsed to a level, otherwise just "PHP".
    if (phpLocalInfo != null) {
      PhpLanguageLevel languageLevel = PhpInterpreterConfigurationActivity.parse(phpLocalInfo);
      if (languageLevel != null) {
        return DEFAULT_NAME + " " + languageLevel.getPresentableName();
      }
    }
    return DEFAULT_NAME;
  }

  public void save(@NotNull Element rootElement) {
    // A null id is written as an empty string, and load skips empty values, so after a round trip
    // the field holds the XDebug default instead of null.
    rootElement.setAttribute(DEBUGGER_ID, StringUtil.notNullize(getDebuggerId()));
    if (StringUtil.isNotEmpty(getDebuggerExtension())) {
      rootElement.setAttribute(DEBUGGER_EXTENSION, getDebuggerExtension());
    }
    if (StringUtil.isNotEmpty(getCustomIniPath())) {
      rootElement.setAttribute(CUSTOM_INI, getCustomIniPath());
    }
    // The options child is only written when there is at least one option, so load leaves an
    // absent list at its empty default.
    if (!myConfigurationOptions.isEmpty()) {
      final Element options = new Element(CONFIGURATION_OPTIONS);
      for (PhpConfigurationOptionData option : myConfigurationOptions) {
        final Element optionElement = XmlSerializer.serialize(option);
        options.addContent(optionElement);
      }
      rootElement.addContent(options);
    }
  }

  @NotNull
  public static PhpSdkAdditionalData load(@Nullable Element element) {
    // The protected overload fills an existing instance, so a subclass can create its own object
    // and reuse this parsing.
    PhpSdkAdditionalData data = new PhpSdkAdditionalData();
    load(data, element);
    return data;
  }

  protected static void load(@NotNull PhpSdkAdditionalData data, @Nullable Element element) {
    if (element != null) {
      Attribute debuggerId = element.getAttribute(DEBUGGER_ID);
      // Missing or empty attributes leave the field at its current value instead of clearing it.
      if (debuggerId != null && StringUtil.isNotEmpty(debuggerId.getValue())) {
        data.setDebuggerId(debuggerId.getValue());
      }
      Attribute debugger = element.getAttribute(DEBUGGER_EXTENSION);
      if (debugger != null && StringUtil.isNotEmpty(debugger.getValue())) {
        data.setDebuggerExtension(debugger.getValue());
      }
      Attribute customIni = element.getAttribute(CUSTOM_INI);
      if (customIni != null && StringUtil.isNotEmpty(customIni.getValue())) {
        data.setCustomIniPath(customIni.getValue());
      }
      Element options = element.getChild(CONFIGURATION_OPTIONS);
      if (options != null) {
        final ArrayList<@NotNull PhpConfigurationOptionData> configurationOptions = new ArrayList<>();
        final List<Element> optionElements = options.getChildren();
        // Every child is deserialized as an option, whatever its tag name.
        for (Element optionElement : optionElements) {
          PhpConfigurationOptionData option = XmlSerializer.deserialize(optionElement, PhpConfigurationOptionData.class);
          configurationOptions.add(option);
        }
        // An options element with no children still replaces the list, here with an empty one.
        data.setConfigurationOptions(configurationOptions);
      }
    }
  }

  @NotNull
  public PhpSdkAdditionalData copy() {
    PhpSdkAdditionalData data = new PhpSdkAdditionalData();
    copyTo(data);
    return data;
  }

  /**
   * Options pass through the getter and the setter, so each is mapped twice and the copy shares no
   * list with this object.
   */
  protected void copyTo(@NotNull PhpSdkAdditionalData copy) {
    copy.setDebuggerId(getDebuggerId());
    copy.setDebuggerExtension(getDebuggerExtension());
    copy.setConfigurationOptions(getConfigurationOptions());
    copy.setCustomIniPath(getCustomIniPath());
  }

  public String toPresentablePath() {
    return "local";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Exact class comparison means a subclass instance never equals a base instance with the same
    // values.
    if (o == null || getClass() != o.getClass()) return false;
    PhpSdkAdditionalData that = (PhpSdkAdditionalData)o;
    if (!StringUtil.equals(myDebuggerId, that.myDebuggerId)) return false;
    if (!StringUtil.equals(myCustomIniPath, that.myCustomIniPath)) return false;
    if (!StringUtil.equals(myDebuggerExtension, that.myDebuggerExtension)) return false;
    if (!myConfigurationOptions.equals(that.myConfigurationOptions)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Nulls hash as empty strings, matching equals, where StringUtil.equals treats two nulls as
    // equal.
    int result = StringUtil.notNullize(myDebuggerId).hashCode();
    result += 31 * StringUtil.notNullize(myDebuggerExtension).hashCode();
    result += 31 * StringUtil.notNullize(myCustomIniPath).hashCode();
    for (PhpConfigurationOptionData option : myConfigurationOptions) {
      // Each step sets result to 32 * result + hash, so order matters: starting from r, options
      // with hashes a then b give 32 * (32 * r + a) + b, with int overflow wrapping silently.
      result += 31 * result + option.hashCode();
    }
    return result;
  }
}
