// Stand-in for the platform's EditorCodePreview: small views of chosen lines of an editor's file (code scrolled out of
// sight) that navigate there when clicked. This host draws no views; it keeps the previews until disposed.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntRange;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EditorCodePreview implements Disposable {
  public static final Companion Companion = new Companion();

  private final Editor myEditor;
  private final Map<IntRange, Function0<Unit>> myPreviews = new LinkedHashMap<>();

  private EditorCodePreview(Editor editor) {
    myEditor = editor;
  }

  public static final class Companion {
    private Companion() {
    }

    public EditorCodePreview create(Editor editor) {
      return new EditorCodePreview(editor);
    }
  }

  /** Adds a view of the lines; clicking it runs the action. */
  public void addPreview(IntRange lines, Function0<Unit> onClickAction) {
    myPreviews.put(lines, onClickAction);
  }

  @Override
  public void dispose() {
    myPreviews.clear();
  }
}
