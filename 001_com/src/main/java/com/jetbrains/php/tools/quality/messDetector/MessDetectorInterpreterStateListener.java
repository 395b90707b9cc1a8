/*
 * Reacts to changes in the PHP interpreter list by passing the project's Mess Detector
 * configuration manager an onInterpretersUpdate call.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.interpreters.PhpInterpretersStateListener;

import org.jetbrains.annotations.NotNull;

final public class MessDetectorInterpreterStateListener implements PhpInterpretersStateListener {

  @Override
  public void onInterpretersUpdate(@NotNull Project project) {
    MessDetectorConfigurationManager mgr = MessDetectorConfigurationManager.getInstance(project);
    mgr.onInterpretersUpdate();
  }
}
