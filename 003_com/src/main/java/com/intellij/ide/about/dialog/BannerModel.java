package com.intellij.ide.about.dialog;

import com.intellij.ide.dialogs.CardOwner;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The values a card of the account dialog shows, by {@link ActionHandler} key: published, read, listened to, and
 * derived from other values.
 */
public interface BannerModel {
  CardOwner resolveModel(long seed);

  Subscription subscribe(ActionHandler handler, long seed, Consumer consumer);

  Subscription subscribePair(long roleId, ActionHandler left, ActionHandler right, Consumer consumer);

  void publish(ActionHandler handler, long seed, Object value);

  Object getValue(long seed, ActionHandler handler);

  /**
   * The argument order differs from method to method (the seed moves between first, second and
   * third), so match arguments by name, not by position.
   */
  Subscription mapInto(long seed, ActionHandler target, ActionHandler source, Function function);

  Subscription combineInto(ActionHandler target, ActionHandler left, long seed, ActionHandler right, BiFunction function);
}
