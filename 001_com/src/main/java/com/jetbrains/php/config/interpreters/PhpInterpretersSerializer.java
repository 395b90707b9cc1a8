/*
 * Converts a list of PHP interpreters to a JDOM tree and back. The tree is shaped as root, then
 * interpreters, then one interpreter element each, holding id, name, home and auto attributes. The
 * SDK type writes and reads each interpreter's additional data on the same element. On load,
 * interpreters are marked project-level exactly when a project is given. Remote interpreters get
 * their home path from the SDK id in the additional data, not from the stored attribute.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInterpretersSerializer {
  private static final String ROOT = "root";
  private static final String INTERPRETERS = "interpreters";
  private static final String INTERPRETER = "interpreter";
  private static final String ID_ATTR = "id";
  private static final String NAME_ATTR = "name";
  private static final String HOME_ATTR = "home";
  private static final String AUTO = "auto";

  @NotNull
  public static Element serialize(@NotNull List<PhpInterpreter> interpreters) {
    Element root = new Element(ROOT);
    // An empty list yields a bare root with no interpreters child, which deserialize reads back as
    // an empty list.
    if (interpreters.isEmpty()) {
      return root;
    }
    PhpSdkType sdkType = PhpSdkType.getInstance();
    Element interpretersElement = new Element(INTERPRETERS);
    for (PhpInterpreter interpreter : interpreters) {
      Element element = saveInterpreter(interpreter);
      sdkType.saveAdditionalData(interpreter.getPhpSdkAdditionalData(), element);
      interpretersElement.addContent(element);
    }
    root.addContent(interpretersElement);
    return root;
  }

  @NotNull
  private static Element saveInterpreter(@NotNull PhpInterpreter interpreter) {
    Element element = new Element(INTERPRETER);
    element.setAttribute(ID_ATTR, interpreter.getId());
    element.setAttribute(NAME_ATTR, interpreter.getName());
    element.setAttribute(HOME_ATTR, getSerializedHomePath(interpreter));
    element.setAttribute(AUTO, interpreter.isAuto() ? "true" : "false");
    return element;
  }

  @NotNull
  private static String getSerializedHomePath(@NotNull PhpInterpreter interpreter) {
    String path = interpreter.getHomePath();
    if (interpreter.isRemote() && StringUtil.isNotEmpty(path)) {
      // remote paths keep only their scheme prefix, the rest is stored in the additional data
      int separator = StringUtil.indexOf(path, "://");
      // A path with no "://" (index -1), or one that starts with it (index 0), is stored whole.
      if (separator > 0) {
        return path.substring(0, separator + 3) + "DATA";
      }
    }
    return StringUtil.notNullize(path);
  }

  @NotNull
  public static List<PhpInterpreter> deserialize(@Nullable Project project, @NotNull Element element) {
    Element root = element.getChild(INTERPRETERS);
    // A missing interpreters element or an empty one gives an empty list instead of an error.
    if (root == null) {
      return ContainerUtil.emptyList();
    }
    List<Element> interpretersElements = root.getChildren(INTERPRETER);
    if (interpretersElements.isEmpty()) {
      return ContainerUtil.emptyList();
    }

    List<PhpInterpreter> interpreters = new ArrayList<>();
    PhpSdkType sdkType = PhpSdkType.getInstance();
    for (Element interpreterElement : interpretersElements) {
      PhpInterpreter interpreter = loadInterpreter(interpreterElement);
      // The level comes from the caller's context and is not read from the XML.
      interpreter.setIsProjectLevel(project != null);
      PhpSdkAdditionalData data = sdkType.loadPhpAdditionalData(interpreter, interpreterElement, project);
      // For remote data, the SDK id replaces the placeholder home path that getSerializedHomePath
      // wrote.
      if (data instanceof RemoteSdkAdditionalData remoteData) {
        interpreter.setHomePath(StringUtil.notNullize(remoteData.getSdkId()));
      }
      interpreter.setPhpSdkAdditionalData(data);
      interpreters.add(interpreter);
    }
    return interpreters;
  }

  @NotNull
  private static PhpInterpreter loadInterpreter(Element element) {
    PhpInterpreter interpreter = new PhpInterpreter();
    String id = element.getAttributeValue(ID_ATTR);
    // A missing or empty id leaves the id that the new PhpInterpreter started with.
    if (StringUtil.isNotEmpty(id)) {
      interpreter.setId(id);
    }
    // Only the exact string "true" turns auto on; a missing attribute or any other value means
    // false.
    interpreter.setAuto(element.getAttributeValue(AUTO, "false").equals("true"));
    interpreter.setName(StringUtil.notNullize(element.getAttributeValue(NAME_ATTR)));
    interpreter.setHomePath(StringUtil.notNullize(element.getAttributeValue(HOME_ATTR)));
    return interpreter;
  }
}
