// Stand-in for the platform's UiDataProvider: a component that offers data (its selection …) to the actions run on it.
package com.intellij.openapi.actionSystem;

public interface UiDataProvider {
  void uiDataSnapshot(DataSink sink);
}
