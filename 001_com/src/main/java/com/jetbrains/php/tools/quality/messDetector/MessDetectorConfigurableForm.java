package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolType;

import org.jetbrains.annotations.NotNull;

/**
 * The form of one PHP Mess Detector configuration; its Validate button accepts what {@code phpmd --version} prints
 * ("PHPMD 2.13.0") when a version can be taken from it.
 */
public class MessDetectorConfigurableForm<C extends MessDetectorConfiguration> extends QualityToolConfigurableForm<C> {
  public MessDetectorConfigurableForm(@NotNull Project project, C configuration) {
    // The label reads "PHP Mess Detector (phpmd)". Validation runs the tool with --version.
    super(project, configuration, "PHP Mess Detector", "phpmd");
  }

  @Override
  public QualityToolType getQualityToolType() {
    return MessDetectorQualityToolType.INSTANCE;
  }
}
