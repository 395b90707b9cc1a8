// Stand-in for the platform's JsonFile: a JSON file and its top-level value.
package com.intellij.json.psi;

import com.intellij.psi.PsiFile;

public interface JsonFile extends JsonElement, PsiFile {
  /** The first top-level value, or null for an empty file. */
  JsonValue getTopLevelValue();
}
