/*
 * Declares operations on a tree of remote items keyed by descriptor: finding, listing, naming,
 * binding to elements and releasing; each takes a seed, either as one long or as char, short and
 * int parts.
 */
package com.intellij.ide.remote.state;

import com.intellij.ide.dialogs.ItemState;
import com.intellij.ide.remote.Binding;
import com.intellij.ide.remote.Descriptor;
import com.intellij.ide.remote.Element;

import java.util.Collection;

/** A tree of remote items by descriptor: looked up, listed, named, attached to their elements and released. */
public interface RemoteContext {
  Descriptor lookupItem(char seedHigh, short seedMid, int seedLow);

  ItemState getContext(long seed);

  Descriptor findItem(char seedHigh, short seedMid, int seedLow);

  Collection listItems(char seedHigh, short seedMid, int seedLow);

  Binding resolveItem(Descriptor descriptor, char seedHigh, short seedMid, int seedLow);

  boolean checkAccess(long seed, Descriptor descriptor);

  Collection getChildren(long seed, Descriptor descriptor);

  String getName(Descriptor descriptor);

  /**
   * Takes the element to bind, where resolveItem gets none and returns a Binding too.
   */
  Binding attachItem(long seed, Descriptor descriptor, Element element);

  void releaseItems(long seed, Descriptor descriptor);

  void scheduleUpdate(boolean force, long seed);
}
