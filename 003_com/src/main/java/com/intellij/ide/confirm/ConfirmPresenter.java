package com.intellij.ide.confirm;

import com.intellij.ide.dialogs.DialogOwner;
import com.intellij.ide.remote.AssetWriteException;
import com.intellij.jba.assets.Asset;

import java.util.List;

/** Shows, confirms and describes the account dialogs. */
public interface ConfirmPresenter {
  /**
   * The argument order differs between methods, and several take booleans and longs side by side.
   * A swapped argument compiles unnoticed, so match arguments by name.
   */
  DialogResult show(Descriptor dialog, boolean isOpening, long id, boolean isModal);

  boolean confirm(Descriptor dialog, long id, boolean isOpening, boolean initialValue);

  void dismiss(Descriptor dialog, boolean isOpening, boolean isLast, long id);

  /**
   * reset, describe and format take a char, a short and an int where the other methods take one
   * long id.
   */
  void reset(char c, Descriptor dialog, short column, int row);

  void handleWriteError(Descriptor dialog, AssetWriteException error, long id);

  List listAssets(long id, Descriptor dialog, Asset asset);

  String describe(Descriptor dialog, char c, boolean shortTitle, short column, int row);

  String summarize(long id, Descriptor dialog, boolean shortTitle);

  String label(Descriptor dialog, boolean shortTitle, long id);

  String format(char c, Descriptor dialog, short column, int row, boolean shortTitle);

  DialogOwner ownerOf(long id);

  String getMessage(Descriptor descriptor, long id);

  String getDetails(long id, Descriptor dialog);

  String getHint(long id, Descriptor dialog);

  String getCaption(Descriptor dialog, long id, String prefix);

  String getPrefix(String text, char t, short id, int width);
}
