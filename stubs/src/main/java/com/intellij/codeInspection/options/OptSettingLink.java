// Stand-in for the platform's OptSettingLink: a link to a settings page, named by its id, optionally pointing at one
// control of the page.
package com.intellij.codeInspection.options;

public record OptSettingLink(String displayName, String configurableId, String controlLabel) implements OptRegularComponent {
}
