// Stand-in for the platform's JsonElementGenerator: JSON elements made by parsing a small JSON text (through the JSON
// language's parser definition, where one is registered).
package com.intellij.json.psi;

import com.intellij.json.JsonLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

public class JsonElementGenerator {
  private final Project myProject;

  public JsonElementGenerator(Project project) {
    myProject = project;
  }

  private JsonValue createTopLevelValue(String text) {
    PsiFile file = PsiFileFactory.getInstance(myProject).createFileFromText("dummy.json", JsonLanguage.INSTANCE, text);
    if (!(file instanceof JsonFile jsonFile) || jsonFile.getTopLevelValue() == null) {
      throw new IllegalStateException("JSON cannot be parsed here: " + text);
    }
    return jsonFile.getTopLevelValue();
  }

  public JsonValue createValue(String text) {
    return createTopLevelValue(text);
  }

  public JsonObject createObject(String content) {
    return (JsonObject)createTopLevelValue("{" + content + "}");
  }

  public JsonProperty createProperty(String name, String value) {
    return createObject("\"" + name + "\": " + value).getPropertyList().get(0);
  }

  public JsonStringLiteral createStringLiteral(String unescapedContent) {
    // Only backslashes and double quotes are escaped here, so a newline or other control character
    // goes into the literal as is, while the platform escapes those characters too.
    return (JsonStringLiteral)createTopLevelValue("\"" + unescapedContent.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
  }

  public PsiElement createComma() {
    JsonArray array = (JsonArray)createTopLevelValue("[1, 2]");
    return array.getValueList().get(0).getNextSibling();
  }
}
