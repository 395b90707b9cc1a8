package com.intellij.ide.about.dialog;

/** The model of one panel of a card: the values it shows, as a {@link BannerModel}. */
public interface PanelModel extends BannerModel {
}
