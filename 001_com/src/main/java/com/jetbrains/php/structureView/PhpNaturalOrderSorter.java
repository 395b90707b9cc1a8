/*
 * Supplies one shared instance with a stateless comparator. Each node is turned into text by
 * textOf, which gives an empty string for anything that is not a TreeElement or has no presentable
 * text. The two texts then go to naturalCompare. The sorter is hidden from the view's controls and
 * reports a fixed name.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.navigation.ItemPresentation;

import java.util.Comparator;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Orders PHP structure nodes by their text in natural order: letters without regard to case, and runs of digits by
 * their value, so "item2" comes before "item10".
 */
public final class PhpNaturalOrderSorter implements Sorter {
  public static final PhpNaturalOrderSorter INSTANCE = new PhpNaturalOrderSorter();

  @NonNls
  private static final String ID = "NATURAL_ORDER";

  private static final Comparator<Object> COMPARATOR = (o1, o2) -> naturalCompare(textOf(o1), textOf(o2));

  private PhpNaturalOrderSorter() {
  }

  private static String textOf(Object node) {
    ItemPresentation presentation = node instanceof TreeElement ? ((TreeElement)node).getPresentation() : null;
    String text = presentation != null ? presentation.getPresentableText() : null;
    // Empty text sorts before any non-empty text: the loop never runs, and the last line returns 0
    // minus the other text's length.
    return text != null ? text : "";
  }

  static int naturalCompare(@NotNull String a, @NotNull String b) {
    int i = 0;
    int j = 0;
    // i and j advance separately, because digit runs of different lengths are consumed whole.
    while (i < a.length() && j < b.length()) {
      char ca = a.charAt(i);
      char cb = b.charAt(j);
      if (Character.isDigit(ca) && Character.isDigit(cb)) {
        int endA = i;
        int endB = j;
        while (endA < a.length() && Character.isDigit(a.charAt(endA))) endA++;
        while (endB < b.length() && Character.isDigit(b.charAt(endB))) endB++;
        // Leading zeros are stripped, but the lookahead keeps the last digit, so "007" becomes "7"
        // and "000" becomes "0".
        String digitsA = a.substring(i, endA).replaceFirst("^0+(?=.)", "");
        String digitsB = b.substring(j, endB).replaceFirst("^0+(?=.)", "");
        // A longer digit string means a larger value, and equal lengths compare as strings, so no
        // number is parsed and none can overflow. For example, "9" against "10" gives 1 - 2 = -1,
        // and "007" equals "7".
        int byValue = digitsA.length() != digitsB.length() ? digitsA.length() - digitsB.length() : digitsA.compareTo(digitsB);
        if (byValue != 0) return byValue;
        i = endA;
        j = endB;
      }
      else {
        // Letters are compared after lower-casing, so "Abc" and "abc" tie.
        int byChar = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
        if (byChar != 0) return byChar;
        i++;
        j++;
      }
    }
    // Once one text runs out, the text with more left sorts later. For example, "item" against
    // "item2" gives 0 - 1 = -1, and "a01" against "a1" gives 0.
    return (a.length() - i) - (b.length() - j);
  }

  @Override
  public @NotNull Comparator getComparator() {
    return COMPARATOR;
  }

  /** Always applied: the view offers no switch for it. */
  @Override
  public boolean isVisible() {
    return false;
  }

  @Override
  public @NotNull ActionPresentation getPresentation() {
    return null;
  }

  @Override
  public @NotNull String getName() {
    // The fixed ID is returned as the sorter's name.
    return ID;
  }
}
