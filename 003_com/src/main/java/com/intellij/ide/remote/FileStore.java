package com.intellij.ide.remote;

import com.intellij.assets.model.Asset;

/** Holds one asset: binds it, tells whether one is bound, hands it (or its reference) out, and runs and clears it. */
public interface FileStore {
  /**
   * The binding methods take the key in three parts, char, short and int; the getters take one
   * long.
   */
  boolean isBound(char keyHigh, short keyMid, int keyLow);

  boolean invokeAndReset(char keyHigh, short keyMid, int keyLow);

  void bind(char keyHigh, short keyMid, int keyLow, Asset asset) throws AssetWriteException;

  Asset getDelegate(long key);

  AssetRef getHandler(long key);
}
