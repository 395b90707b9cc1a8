// Stand-in for the platform's CodeStyleSettingsListener: the project topic on which code style changes are told.
package com.intellij.psi.codeStyle;

import com.intellij.util.messages.Topic;

public interface CodeStyleSettingsListener {
  Topic<CodeStyleSettingsListener> TOPIC = new Topic<>("CodeStyleSettingsListener", CodeStyleSettingsListener.class);

  void codeStyleSettingsChanged(CodeStyleSettingsChangeEvent event);
}
