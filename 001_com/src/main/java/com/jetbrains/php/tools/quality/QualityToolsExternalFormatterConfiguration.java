/*
 * Project service that persists which external formatter is chosen, under the state name
 * PhpExternalFormatter in php.xml. getState returns the live instance, and loadState copies the
 * loaded bean's properties into it, so the service from getInstance always holds the current
 * choice.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "PhpExternalFormatter",
  storages = @Storage("php.xml"))
public class QualityToolsExternalFormatterConfiguration implements PersistentStateComponent<QualityToolsExternalFormatterConfiguration> {
  /**
   * NO means no external formatter is selected; it is the default when nothing has been stored.
   */
  public enum ExternalFormatter {PHP_CS_FIXER, PHP_CBF, LARAVEL_PINT, NO};

  private ExternalFormatter externalFormatter = ExternalFormatter.NO;

  public ExternalFormatter getExternalFormatter() {
    return externalFormatter;
  }

  public void setExternalFormatter(ExternalFormatter externalFormatter) {
    this.externalFormatter = externalFormatter;
  }

  public static QualityToolsExternalFormatterConfiguration getInstance(Project project) {
    return project.getService(QualityToolsExternalFormatterConfiguration.class);
  }

  @Override
  public @Nullable QualityToolsExternalFormatterConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull QualityToolsExternalFormatterConfiguration state) {
    XmlSerializerUtil.copyBean(state, this);
  }
}
