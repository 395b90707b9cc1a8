// Stand-in for the platform's MultiHostInjector: a registered injector that tells the host which language the text of a
// host element (a string literal, a comment) is written in. The host builds no injected files here: an injector's
// answer is what a caller's registrar records.
package com.intellij.lang.injection;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;

import java.util.List;

public interface MultiHostInjector {
  ExtensionPointName<MultiHostInjector> MULTIHOST_INJECTOR_EP_NAME = ExtensionPointName.create("com.intellij.multiHostInjector");

  void getLanguagesToInject(MultiHostRegistrar registrar, PsiElement context);

  /** The kinds of elements the injector looks at. */
  List<? extends Class<? extends PsiElement>> elementsToInjectIn();
}
