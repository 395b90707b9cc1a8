// Stand-in for the platform's LookupElementBuilder: an immutable lookup element made from a string or an object; each with* call gives a changed copy.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.psi.PsiNamedElement;

import javax.swing.Icon;
import java.util.LinkedHashSet;
import java.util.Set;

public final class LookupElementBuilder extends LookupElement implements Cloneable {
  private final String myLookupString;
  private final Object myObject;
  private Set<String> myAllLookupStrings;
  private InsertHandler<LookupElement> myInsertHandler;
  private LookupElementRenderer<LookupElement> myExpensiveRenderer;
  private String myPresentableText;
  private String myTailText;
  private boolean myTailGrayed;
  private String myTypeText;
  private Icon myIcon;
  private boolean myBold;
  private boolean myStrikeout;
  private boolean myCaseSensitive = true;

  private LookupElementBuilder(String lookupString, Object object) {
    myLookupString = lookupString;
    myObject = object;
    myAllLookupStrings = Set.of(lookupString);
  }

  public static LookupElementBuilder create(String lookupString) {
    return new LookupElementBuilder(lookupString, lookupString);
  }

  public static LookupElementBuilder create(Object object, String lookupString) {
    return new LookupElementBuilder(lookupString, object);
  }

  public static LookupElementBuilder create(PsiNamedElement element) {
    return new LookupElementBuilder(element.getName(), element);
  }

  private LookupElementBuilder copy() {
    try {
      return (LookupElementBuilder)clone();
    }
    catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  public LookupElementBuilder withInsertHandler(InsertHandler<? super LookupElement> handler) {
    LookupElementBuilder copy = copy();
    copy.myInsertHandler = handler;
    return copy;
  }

  public LookupElementBuilder withExpensiveRenderer(LookupElementRenderer<? super LookupElement> renderer) {
    LookupElementBuilder copy = copy();
    copy.myExpensiveRenderer = renderer;
    return copy;
  }

  public LookupElementBuilder withPresentableText(String text) {
    LookupElementBuilder copy = copy();
    copy.myPresentableText = text;
    return copy;
  }

  public LookupElementBuilder withTailText(String text) {
    return withTailText(text, false);
  }

  public LookupElementBuilder withTailText(String text, boolean grayed) {
    LookupElementBuilder copy = copy();
    copy.myTailText = text;
    copy.myTailGrayed = grayed;
    return copy;
  }

  public LookupElementBuilder withTypeText(String text) {
    LookupElementBuilder copy = copy();
    copy.myTypeText = text;
    return copy;
  }

  /** The type text, shown grayed or not (the plain list here shows it the same either way). */
  public LookupElementBuilder withTypeText(String text, boolean grayed) {
    // The grayed flag is dropped here, while the platform's builder keeps it for the presentation.
    return withTypeText(text);
  }

  /** The type text with an icon beside it (the plain list here shows the text alone). */
  public LookupElementBuilder withTypeText(String text, Icon typeIcon, boolean grayed) {
    // Both the icon and the grayed flag are dropped here, while the platform's builder keeps them.
    return withTypeText(text);
  }

  /** Shows the type icon at the right edge of the list (the plain list here shows no icons). */
  public LookupElementBuilder withTypeIconRightAligned(boolean typeIconRightAligned) {
    // The flag is ignored and this same builder comes back, while the platform's builder returns a
    // copy carrying the flag.
    return this;
  }

  public LookupElementBuilder withIcon(Icon icon) {
    LookupElementBuilder copy = copy();
    copy.myIcon = icon;
    return copy;
  }

  public LookupElementBuilder bold() {
    return withBoldness(true);
  }

  public LookupElementBuilder withBoldness(boolean bold) {
    LookupElementBuilder copy = copy();
    copy.myBold = bold;
    return copy;
  }

  public LookupElementBuilder withCaseSensitivity(boolean caseSensitive) {
    LookupElementBuilder copy = copy();
    copy.myCaseSensitive = caseSensitive;
    return copy;
  }

  public LookupElementBuilder withLookupString(String lookupString) {
    return withLookupStrings(Set.of(lookupString));
  }

  public LookupElementBuilder withLookupStrings(Iterable<String> lookupStrings) {
    LookupElementBuilder copy = copy();
    Set<String> all = new LinkedHashSet<>(myAllLookupStrings);
    lookupStrings.forEach(all::add);
    copy.myAllLookupStrings = all;
    return copy;
  }

  public LookupElement withAutoCompletionPolicy(AutoCompletionPolicy policy) {
    return policy.applyPolicy(this);
  }

  public InsertHandler<LookupElement> getInsertHandler() {
    return myInsertHandler;
  }

  @Override
  public String getLookupString() {
    return myLookupString;
  }

  @Override
  public Set<String> getAllLookupStrings() {
    return myAllLookupStrings;
  }

  @Override
  public Object getObject() {
    return myObject;
  }

  @Override
  public boolean isCaseSensitive() {
    return myCaseSensitive;
  }

  @Override
  public void handleInsert(InsertionContext context) {
    if (myInsertHandler != null) myInsertHandler.handleInsert(context, this);
  }

  @Override
  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(myPresentableText != null ? myPresentableText : myLookupString);
    presentation.setIcon(myIcon);
    presentation.setTailText(myTailText, myTailGrayed);
    presentation.setTypeText(myTypeText);
    presentation.setItemTextBold(myBold);
    presentation.setStrikeout(myStrikeout);
  }

  @Override
  public LookupElementRenderer<? extends LookupElement> getExpensiveRenderer() {
    return myExpensiveRenderer;
  }

  /** The variant shown struck out (e.g. deprecated). */
  public LookupElementBuilder strikeout() {
    LookupElementBuilder copy = copy();
    copy.myStrikeout = true;
    return copy;
  }

  public boolean isStrikeout() {
    return myStrikeout;
  }
}
