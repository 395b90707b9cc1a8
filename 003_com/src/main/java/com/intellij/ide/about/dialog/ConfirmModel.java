package com.intellij.ide.about.dialog;

/** The model of a confirmation card of the account dialog. */
public interface ConfirmModel extends BannerModel {
}
