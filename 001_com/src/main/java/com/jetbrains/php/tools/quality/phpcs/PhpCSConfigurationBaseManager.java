/*
 * Supplies the PHP_CodeSniffer-specific pieces that a generic quality-tool configuration manager
 * needs. These are the tool type, the legacy setting name under which the tool path was stored,
 * the XML root element name, and how to turn a stored XML element back into a PhpCSConfiguration.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.tools.quality.QualityToolConfigurationBaseManager;
import com.jetbrains.php.tools.quality.QualityToolType;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSConfigurationBaseManager extends QualityToolConfigurationBaseManager<PhpCSConfiguration> {
  private static final String PHP_CODE_SNIFFER_PATH = "phpCodeSnifferPath";
  @NlsSafe public static final String CODE_SNIFFER = "PHP_CodeSniffer";
  private static final String ROOT_NAME = "phpcs_settings";

  @Override
  protected @NotNull QualityToolType<PhpCSConfiguration> getQualityToolType() {
    return PhpCSQualityToolType.INSTANCE;
  }

  @Override
  protected @NotNull @NonNls String getOldStyleToolPathName() {
    return PHP_CODE_SNIFFER_PATH;
  }

  @Override
  protected @NotNull @NonNls String getConfigurationRootName() {
    return ROOT_NAME;
  }

  /**
   * IntelliJ's XmlSerializer builds a PhpCSConfiguration by matching the element's child data to
   * the class's bean properties. This element is whatever the generic manager hands in for one
   * stored configuration.
   */
  @Override
  protected @Nullable PhpCSConfiguration loadLocal(Element element) {
    return XmlSerializer.deserialize(element, PhpCSConfiguration.class);
  }
}
