// Stand-in for the platform's InspectionExtensionsFactory: registered by a language plug-in to add its part to each
// reference graph and each results composer that is made.
package com.intellij.codeInspection.lang;

import com.intellij.codeInspection.ex.HTMLComposerImpl;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerExtension;
import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class InspectionExtensionsFactory {
  public static final ExtensionPointName<InspectionExtensionsFactory> EP_NAME = ExtensionPointName.create("com.intellij.codeInspection.InspectionExtension");

  public abstract RefManagerExtension<?> createRefManagerExtension(RefManager refManager);

  public abstract HTMLComposerExtension<?> createHTMLComposerExtension(HTMLComposerImpl composer);
}
