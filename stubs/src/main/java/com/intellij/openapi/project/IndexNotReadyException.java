// Stand-in for the platform's IndexNotReadyException: thrown by work that needs the indexes while they are being built.
package com.intellij.openapi.project;

public class IndexNotReadyException extends RuntimeException {
  public IndexNotReadyException() {
    super("Indexes are being built: this work needs them ready");
  }

  public static IndexNotReadyException create() {
    return new IndexNotReadyException();
  }
}
