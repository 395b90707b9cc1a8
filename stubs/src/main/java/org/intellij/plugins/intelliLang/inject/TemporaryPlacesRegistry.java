// Stand-in for IntelliLang's TemporaryPlacesRegistry: the project's temporary injections (a language put into a string
// by hand, until the project closes), by host; nothing in this host adds one, so the registry stays empty.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;

import java.util.Map;
import java.util.WeakHashMap;

public final class TemporaryPlacesRegistry {
  private static final Map<Project, TemporaryPlacesRegistry> INSTANCES = new WeakHashMap<>();

  private final Map<PsiLanguageInjectionHost, InjectedLanguage> myPlaces = new WeakHashMap<>();
  private final LanguageInjectionSupport mySupport = new AbstractLanguageInjectionSupport() {
    @Override
    public String getId() {
      return "temp";
    }
  };

  public static synchronized TemporaryPlacesRegistry getInstance(Project project) {
    return INSTANCES.computeIfAbsent(project, p -> new TemporaryPlacesRegistry());
  }

  /** The language put into the host of the file by hand, or null. */
  public InjectedLanguage getLanguageFor(PsiLanguageInjectionHost host, PsiFile containingFile) {
    return host.getContainingFile() == containingFile ? myPlaces.get(host) : null;
  }

  /** The support the temporary injections are registered under. */
  public LanguageInjectionSupport getLanguageInjectionSupport() {
    return mySupport;
  }
}
