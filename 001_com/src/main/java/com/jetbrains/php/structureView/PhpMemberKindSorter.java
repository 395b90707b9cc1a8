package com.jetbrains.php.structureView;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.Sorter;

import java.util.Comparator;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Orders structure-view elements by their member kind weight, lower weights first, and is hidden
 * from the user. Elements that are not PHP structure elements compare as equal, so this sorter
 * leaves their order alone.
 */
public class PhpMemberKindSorter implements Sorter {

  /**
   * A single shared instance is enough because the sorter holds no per-use state.
   */
  public static final Sorter INSTANCE = new PhpMemberKindSorter();

  @NonNls
  private static final String ID = "KIND";

  /**
   * The comparator is a raw type, so it accepts any objects. For example, weights 1 and 3 give -2,
   * which places the first element ahead.
   */
  private final Comparator myComparator = (o1, o2) -> {
    if ((o1 instanceof PhpStructureViewTreeElement) && (o2 instanceof PhpStructureViewTreeElement)) {
      PhpStructureViewTreeElement element1 = (PhpStructureViewTreeElement)o1;
      PhpStructureViewTreeElement element2 = (PhpStructureViewTreeElement)o2;
      return element1.getMemberKindWeight() - element2.getMemberKindWeight();
    }
    return 0;
  };

  @Override
  public @NotNull Comparator getComparator() {
    return myComparator;
  }


  @Override
  public boolean isVisible() {
    // Returning false keeps this sorter out of the view's sort toggles.
    return false;
  }

  @Override
  public @NotNull ActionPresentation getPresentation() {
    return null;
  }

  @Override
  public @NotNull String getName() {
    return ID;
  }
}
