// Stand-in for the platform's GeneratorPeerImpl: a project generator's peer that runs no background job and tells
// settings-state listeners through its own settings listeners.
package com.intellij.platform;

public abstract class GeneratorPeerImpl<T> implements ProjectGeneratorPeer<T> {
  @Override
  public boolean isBackgroundJobRunning() {
    return false;
  }

  @Override
  public void addSettingsStateListener(WebProjectGenerator.SettingsStateListener listener) {
    addSettingsListener(listener::stateChanged);
  }

  @Override
  public abstract void addSettingsListener(SettingsListener listener);
}
