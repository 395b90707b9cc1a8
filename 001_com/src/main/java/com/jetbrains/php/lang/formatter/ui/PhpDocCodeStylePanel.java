package com.jetbrains.php.lang.formatter.ui;

import com.intellij.openapi.util.Pair;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

/**
 * The PHPDoc part of the PHP code style: the order in which the tags of a doc comment are sorted.
 */
public final class PhpDocCodeStylePanel {
  private PhpDocCodeStylePanel() {
  }

  public static final class PhpDocMemberOrderList {
    /**
     * The tags that start a sortable block of a doc comment, each with the getter and the setter of its weight in the
     * settings, in the default order.
     */
    public static final Map<String, Pair<ToIntFunction<PhpCodeStyleSettings>, BiConsumer<Integer, PhpCodeStyleSettings>>> PROPERTIES;

    static {
      // A LinkedHashMap keeps the insertion order @param, @return, @throws, which is the default
      // order of the tags.
      Map<String, Pair<ToIntFunction<PhpCodeStyleSettings>, BiConsumer<Integer, PhpCodeStyleSettings>>> properties = new LinkedHashMap<>();
      properties.put("@param", Pair.create(s -> s.PARAM_TAG_WEIGHT, (weight, s) -> s.PARAM_TAG_WEIGHT = weight));
      properties.put("@return", Pair.create(s -> s.RETURN_TAG_WEIGHT, (weight, s) -> s.RETURN_TAG_WEIGHT = weight));
      properties.put("@throws", Pair.create(s -> s.THROWS_TAG_WEIGHT, (weight, s) -> s.THROWS_TAG_WEIGHT = weight));
      // The map is unmodifiable, so the set of tags cannot change. The getters and setters still
      // read and write the weights in any settings object they are given.
      PROPERTIES = Collections.unmodifiableMap(properties);
    }

    private PhpDocMemberOrderList() {
    }
  }
}
