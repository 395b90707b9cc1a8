/*
 * Loads and stores Pint configurations for the shared quality-tool manager. It supplies the tool
 * type, the element name used by the old single-path settings and the root element name. loadLocal
 * turns a stored XML element into a LaravelPintConfiguration with XmlSerializer, so the fields and
 * attributes declared on that class decide what is read.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.tools.quality.QualityToolConfigurationBaseManager;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LaravelPintConfigurationBaseManager extends QualityToolConfigurationBaseManager<LaravelPintConfiguration> {
  /**
   * Element name under which older settings kept the tool path, reported through
   * getOldStyleToolPathName.
   */
  private static final String LARAVEL_PINT_PATH = "laravelPintPath";
  private static final String ROOT_NAME = "laravel_pint_settings";
  @NlsSafe
  public static final String LARAVEL_PINT = "Laravel Pint";

  @Override
  protected @NotNull LaravelPintQualityToolType getQualityToolType() {
    return LaravelPintQualityToolType.INSTANCE;
  }

  @Override
  protected @NotNull String getOldStyleToolPathName() {
    return LARAVEL_PINT_PATH;
  }

  @Override
  protected @NotNull String getConfigurationRootName() {
    return ROOT_NAME;
  }

  @Override
  protected @Nullable LaravelPintConfiguration loadLocal(Element element) {
    return XmlSerializer.deserialize(element, LaravelPintConfiguration.class);
  }
}
