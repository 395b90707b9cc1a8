// Stand-in for IntelliLang's Configuration: the language injections configured in the IDE's settings (IntelliLang.xml,
// <injection language="..." injector-id="..."> elements with their <place> patterns), by the id of their injector.
package org.intellij.plugins.intelliLang;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.intellij.plugins.intelliLang.inject.config.InjectionPlace;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Service
@State(name = "LanguageInjectionConfiguration", storages = @Storage("IntelliLang.xml"))
public final class Configuration implements PersistentStateComponent<Element> {
  private final Map<String, List<BaseInjection>> myInjections = new LinkedHashMap<>();
  private Element myState = new Element("state");

  public static Configuration getInstance() {
    return ApplicationManager.getApplication().getService(Configuration.class);
  }

  public List<BaseInjection> getInjections(String injectorId) {
    return myInjections.getOrDefault(injectorId, List.of());
  }

  @Override
  public Element getState() {
    return myState;
  }

  @Override
  public void loadState(Element state) {
    myState = state;
    myInjections.clear();
    // Only the injector-id and language attributes and the text of each place child are read, and
    // getState hands back the loaded element unchanged; the IntelliLang Configuration also reads
    // an injection's other settings, such as its display name and value pattern.
    for (Element element : state.getChildren("injection")) {
      BaseInjection injection = new BaseInjection(element.getAttributeValue("injector-id"), element.getAttributeValue("language"));
      injection.setInjectionPlaces(element.getChildren("place").stream().map(place -> new InjectionPlace(place.getText())).toArray(InjectionPlace[]::new));
      myInjections.computeIfAbsent(element.getAttributeValue("injector-id"), id -> new ArrayList<>()).add(injection);
    }
  }
}
