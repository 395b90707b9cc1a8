// Stand-in for the platform's OptSettingLink: a link to a settings page, named by its id.
package com.intellij.codeInspection.options;

public record OptSettingLink(String displayName, String configurableId) implements OptRegularComponent {
}
