/*
 * Supplies the PHP CS Fixer details to the shared QualityToolConfigurationBaseManager: tool type,
 * legacy path key and XML root element name. It also maps a stored local element back into a
 * configuration. Deserialization relies on the attribute annotations in PhpCSFixerConfiguration.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.tools.quality.QualityToolConfigurationBaseManager;
import com.jetbrains.php.tools.quality.QualityToolType;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSFixerConfigurationBaseManager extends QualityToolConfigurationBaseManager<PhpCSFixerConfiguration> {
  /**
   * Key under which older settings stored the tool path directly.
   */
  private static final String PHP_CS_FIXER_PATH = "phpCSFixerPath";
  @NlsSafe public static final String CS_FIXER = "PHP CS Fixer";
  private static final String ROOT_NAME = "phpcsfixer_settings";

  @NotNull
  @Override
  protected QualityToolType<PhpCSFixerConfiguration> getQualityToolType() {
    return PhpCSFixerQualityToolType.INSTANCE;
  }

  @NotNull
  @Override
  protected String getOldStyleToolPathName() {
    return PHP_CS_FIXER_PATH;
  }

  @NotNull
  @Override
  protected String getConfigurationRootName() {
    return ROOT_NAME;
  }

  @Nullable
  @Override
  protected PhpCSFixerConfiguration loadLocal(Element element) {
    // XmlSerializer maps attributes such as "tool_path", "standards" and "timeout" onto the
    // matching annotated accessors of a new PhpCSFixerConfiguration.
    return XmlSerializer.deserialize(element, PhpCSFixerConfiguration.class);
  }
}
