package com.intellij.ide.remote;

/** An asset that a {@link FileStore} could not take. */
public class AssetWriteException extends Exception {
  public AssetWriteException(String message) {
    super(message);
  }
}
