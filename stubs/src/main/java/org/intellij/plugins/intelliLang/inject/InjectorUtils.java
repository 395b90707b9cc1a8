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

  /** Puts the data on the files injected into the host in the language (the host builds none). */
  public static <T> void putInjectedFileUserData(com.intellij.psi.PsiElement host, com.intellij.lang.Language language,
                                                 com.intellij.openapi.util.Key<T> key, T value) {
    var files = com.intellij.lang.injection.InjectedLanguageManager.getInstance(host.getProject()).getInjectedPsiFiles(host);
    if (files == null) return;
    for (var file : files) {
      if (file.getFirst().getLanguage() == language) file.getFirst().putUserData(key, value);
    }
  }

  /** Records which support injected the language into the host (read by the injection UI, which this host has not). */
  public static void registerSupport(LanguageInjectionSupport support, boolean settingsAvailable, com.intellij.psi.PsiElement element,
                                     com.intellij.lang.Language language) {
    element.putUserData(LanguageInjectionSupport.INJECTOR_SUPPORT, support);
  }
}
