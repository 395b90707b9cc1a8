/*
 * Persists Mess Detector configurations under the phpmd_settings XML root through the shared
 * quality-tool base manager. It names the tool type, the root element and the legacy
 * messDetectorPath key. It turns a stored element back into a MessDetectorConfiguration with the
 * IntelliJ XML serializer.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.tools.quality.QualityToolConfigurationBaseManager;
import com.jetbrains.php.tools.quality.QualityToolType;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorConfigurationBaseManager extends QualityToolConfigurationBaseManager<MessDetectorConfiguration> {

  /**
   * Handed to the base manager as the old-style name for the tool path key.
   */
  private static final String MESS_DETECTOR_PATH = "messDetectorPath";
  @NlsSafe
  public static final String MESS_DETECTOR = "Mess Detector";

  private static final String ROOT_NAME = "phpmd_settings";


  @Override
  protected @NotNull QualityToolType<MessDetectorConfiguration> getQualityToolType() {
    return MessDetectorQualityToolType.INSTANCE;
  }

  @Override
  protected @NotNull String getOldStyleToolPathName() {
    return MESS_DETECTOR_PATH;
  }

  @Override
  protected @NotNull String getConfigurationRootName() {
    return ROOT_NAME;
  }

  @Override
  protected @Nullable MessDetectorConfiguration loadLocal(Element rootElement) {
    // Fields are filled from the attributes declared on MessDetectorConfiguration, such as
    // tool_path and timeout.
    return XmlSerializer.deserialize(rootElement, MessDetectorConfiguration.class);
  }
}
