// Stand-in for the platform's JsonPsiUtil: where a JSON element stands in its property and object, and adding a
// property to an object.
package com.intellij.json.psi;

import com.intellij.psi.PsiElement;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class JsonPsiUtil {
  private JsonPsiUtil() {
  }

  /** Whether the element is a property's name. */
  public static boolean isPropertyKey(PsiElement element) {
    PsiElement parent = element == null ? null : element.getParent();
    return parent instanceof JsonProperty && element == ((JsonProperty)parent).getNameElement();
  }

  /** Whether the element is a property's value. */
  public static boolean isPropertyValue(PsiElement element) {
    PsiElement parent = element == null ? null : element.getParent();
    return parent instanceof JsonProperty && element == ((JsonProperty)parent).getValue();
  }

  /** The text without the quotes around it (either kind), if it has them. */
  public static String stripQuotes(String text) {
    if (text.length() >= 2) {
      char first = text.charAt(0);
      if ((first == '"' || first == '\'') && text.charAt(text.length() - 1) == first) return text.substring(1, text.length() - 1);
    }
    if (!text.isEmpty() && (text.charAt(0) == '"' || text.charAt(0) == '\'')) return text.substring(1);
    return text;
  }

  /** The names of the other properties of the property's object. */
  public static Set<String> getOtherSiblingPropertyNames(JsonProperty property) {
    Set<String> names = new LinkedHashSet<>();
    if (property != null && property.getParent() instanceof JsonObject object) {
      for (JsonProperty sibling : object.getPropertyList()) {
        if (sibling != property) names.add(sibling.getName());
      }
    }
    return names;
  }

  /** Adds the property as the object's first or last property, with the comma between properties. */
  public static JsonProperty addProperty(JsonObject object, JsonProperty property, boolean first) {
    List<JsonProperty> properties = object.getPropertyList();
    JsonElementGenerator generator = new JsonElementGenerator(object.getProject());
    if (properties.isEmpty()) {
      PsiElement brace = object.getFirstChild();
      return (JsonProperty)object.addAfter(property, brace);
    }
    if (first) {
      JsonProperty added = (JsonProperty)object.addBefore(property, properties.get(0));
      object.addAfter(generator.createComma(), added);
      return added;
    }
    JsonProperty last = properties.get(properties.size() - 1);
    PsiElement comma = object.addAfter(generator.createComma(), last);
    return (JsonProperty)object.addAfter(property, comma);
  }
}
