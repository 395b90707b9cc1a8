// Stand-in for the platform's NlsActions: marks strings shown as action texts.
package com.intellij.openapi.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class NlsActions {
  private NlsActions() {
  }

  @Retention(RetentionPolicy.CLASS)
  public @interface ActionText {
  }

  @Retention(RetentionPolicy.CLASS)
  public @interface ActionDescription {
  }
}
