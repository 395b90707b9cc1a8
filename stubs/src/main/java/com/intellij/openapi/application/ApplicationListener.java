// Stand-in for the platform's ApplicationListener: told when write actions start and finish.
package com.intellij.openapi.application;

public interface ApplicationListener {
  default void writeActionStarted(Object action) {
  }

  default void writeActionFinished(Object action) {
  }
}
