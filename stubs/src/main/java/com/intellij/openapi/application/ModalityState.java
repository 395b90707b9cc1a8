// Stand-in for the platform's ModalityState: which modal dialogs a piece of UI work may run under.
package com.intellij.openapi.application;

public final class ModalityState {
  private static final ModalityState ANY = new ModalityState("any");
  private static final ModalityState NON_MODAL = new ModalityState("non-modal");

  private final String name;

  private ModalityState(String name) {
    this.name = name;
  }

  public static ModalityState any() {
    return ANY;
  }

  public static ModalityState nonModal() {
    return NON_MODAL;
  }

  /** The modality of the dialog now shown (none here: the host shows no modal dialogs of its own). */
  public static ModalityState defaultModalityState() {
    return NON_MODAL;
  }

  /**
   * Always non-modal here; the platform reflects any open modal dialog.
   */
  public static ModalityState current() {
    return NON_MODAL;
  }

  @Override
  public String toString() {
    return name;
  }
}
