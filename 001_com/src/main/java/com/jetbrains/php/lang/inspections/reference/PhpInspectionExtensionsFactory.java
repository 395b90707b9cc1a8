package com.jetbrains.php.lang.inspections.reference;

import com.intellij.codeInspection.ex.HTMLComposerImpl;
import com.intellij.codeInspection.lang.HTMLComposerExtension;
import com.intellij.codeInspection.lang.InspectionExtensionsFactory;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerExtension;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.jetbrains.php.lang.inspections.PhpHTMLComposer;
import com.jetbrains.php.lang.inspections.reference.annotators.PhpCommonGraphAnnotator;
import org.jetbrains.annotations.NotNull;

/**
 * Adds the PHP part to each reference graph (its nodes, and the annotator that marks how members are used) and to
 * each results composer.
 */
public final class PhpInspectionExtensionsFactory extends InspectionExtensionsFactory {
  /**
   * Called for each new reference graph. Precondition: refManager is a RefManagerImpl, or the cast
   * throws ClassCastException. The annotator is registered before the PHP extension is returned.
   */
  @Override
  public @NotNull RefManagerExtension<?> createRefManagerExtension(@NotNull RefManager refManager) {
    ((RefManagerImpl)refManager).registerGraphAnnotator(new PhpCommonGraphAnnotator());
    return new PhpRefManagerImpl(refManager);
  }

  @Override
  public @NotNull HTMLComposerExtension<?> createHTMLComposerExtension(@NotNull HTMLComposerImpl composer) {
    return new PhpHTMLComposer(composer);
  }
}
