// Stand-in for IntelliLang's InjectorUtils: finds the registered injection support of an id.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.openapi.extensions.ExtensionPointName;

public final class InjectorUtils {
  private static final ExtensionPointName<LanguageInjectionSupport> SUPPORT_EP_NAME =
    ExtensionPointName.create("org.intellij.intelliLang.languageSupport");

  private InjectorUtils() {
  }

  public static LanguageInjectionSupport findInjectionSupport(String id) {
    for (LanguageInjectionSupport support : SUPPORT_EP_NAME.getExtensionList()) {
      if (support.getId().equals(id)) return support;
    }
    return null;
  }
}
