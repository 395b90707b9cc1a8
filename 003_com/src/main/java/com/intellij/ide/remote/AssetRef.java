package com.intellij.ide.remote;

import com.intellij.assets.model.Asset;

/** An asset that refers to another one, as a {@link FileStore} hands it out. */
public interface AssetRef extends Asset {
}
