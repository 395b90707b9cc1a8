// Stand-in for the clones framework's TextClone: a fragment of code and the fragments that duplicate it, of a weight
// (how much code they hold, as the language's duplicate scope counts it).
package com.jetbrains.clones.structures;

import java.util.List;

public final class TextClone {
  private final TextFragment myMain;
  private final List<TextFragment> myDuplicates;
  private final int myWeight;

  public TextClone(TextFragment main, List<TextFragment> duplicates, int weight) {
    myMain = main;
    myDuplicates = duplicates;
    myWeight = weight;
  }

  public TextFragment getMain() {
    return myMain;
  }

  public List<TextFragment> getDuplicates() {
    return myDuplicates;
  }

  public int getWeight() {
    return myWeight;
  }
}
