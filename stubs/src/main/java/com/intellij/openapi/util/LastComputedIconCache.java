// Stand-in for the platform's LastComputedIconCache: the icon last computed for an element (per icon flags),
// shown while a new one is being computed.
package com.intellij.openapi.util;

import javax.swing.Icon;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class LastComputedIconCache {
  private static final Map<Object, Map<Integer, Icon>> ourIcons = Collections.synchronizedMap(new WeakHashMap<>());

  private LastComputedIconCache() {
  }

  public static Icon get(Object element, int flags) {
    Map<Integer, Icon> icons = ourIcons.get(element);
    return icons == null ? null : icons.get(flags);
  }

  public static void put(Object element, Icon icon, int flags) {
    ourIcons.computeIfAbsent(element, e -> new java.util.concurrent.ConcurrentHashMap<>()).put(flags, icon);
  }
}
