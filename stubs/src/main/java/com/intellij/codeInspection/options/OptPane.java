// Stand-in for the platform's OptPane: the description of an inspection's options pane, control by control.
package com.intellij.codeInspection.options;

import java.util.List;

public record OptPane(List<OptRegularComponent> components) {
  public static final OptPane EMPTY = new OptPane(List.of());

  public static OptPane pane(OptRegularComponent... components) {
    return new OptPane(List.of(components));
  }

  public static OptCheckbox checkbox(String bindId, String label, OptRegularComponent... children) {
    return new OptCheckbox(bindId, label, List.of(children));
  }

  public static OptNumber number(String bindId, String label, int minValue, int maxValue) {
    return new OptNumber(bindId, label, minValue, maxValue);
  }

  public static OptSettingLink settingLink(String displayName, String configurableId) {
    return new OptSettingLink(displayName, configurableId, null);
  }

  /** A link to a settings page that points at the control of the label. */
  public static OptSettingLink settingLink(String displayName, String configurableId, String controlLabel) {
    return new OptSettingLink(displayName, configurableId, controlLabel);
  }

  public static OptHorizontalStack horizontalStack(OptRegularComponent... children) {
    return new OptHorizontalStack(List.of(children));
  }

  public static OptDropdown dropdown(String bindId, String label, OptDropdown.Option... options) {
    return new OptDropdown(bindId, label, List.of(options));
  }

  public static OptDropdown dropdown(String bindId, String label, List<OptDropdown.Option> options) {
    return new OptDropdown(bindId, label, options);
  }

  /** The pane's controls as a tab of a tab set. */
  public OptTab asTab(String label) {
    return new OptTab(label, components, null);
  }

  public static OptTabSet tabs(OptTab... tabs) {
    return new OptTabSet(List.of(tabs));
  }

  public static OptDropdown.Option option(String key, String label) {
    return new OptDropdown.Option(key, label);
  }
}
