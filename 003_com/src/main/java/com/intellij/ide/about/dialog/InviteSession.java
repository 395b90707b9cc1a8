package com.intellij.ide.about.dialog;

/** The model of the card that invites others to a shared session. */
public interface InviteSession extends BannerModel {
  /** Joins the session the invitation names. */
  void performAction();
}
