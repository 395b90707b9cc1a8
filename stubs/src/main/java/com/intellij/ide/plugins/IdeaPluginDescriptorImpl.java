// Stand-in for the platform's plugin descriptor: what one META-INF/plugin.xml declares (services,
// extension points and extensions, listeners, actions), read with the JDK's DOM parser.
package com.intellij.ide.plugins;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class IdeaPluginDescriptorImpl {
  /** One declaration of a descriptor: its tag (for extensions, the full extension point name) and attributes. */
  public record Declaration(String name, Map<String, String> attributes, Element element, IdeaPluginDescriptorImpl plugin) {
    public String get(String attribute) {
      return attributes.get(attribute);
    }
  }

  private final URL url;
  private final ClassLoader classLoader;
  private String id;
  private String name;
  private String productCode;
  private final List<Declaration> extensionPoints = new ArrayList<>();
  private final List<Declaration> extensions = new ArrayList<>();
  private final List<Declaration> applicationListeners = new ArrayList<>();
  private final List<Declaration> projectListeners = new ArrayList<>();
  private final List<Declaration> actions = new ArrayList<>();

  IdeaPluginDescriptorImpl(URL url, ClassLoader classLoader) throws Exception {
    this.url = url;
    this.classLoader = classLoader;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setXIncludeAware(false);
    read(url, factory);
    if (name == null) name = getPluginId();
  }

  /** Reads one descriptor file; an xi:include names another file (beside this one) whose top-level tags count as this one's. */
  private void read(URL file, DocumentBuilderFactory factory) throws Exception {
    Element root;
    try (InputStream in = file.openStream()) {
      root = factory.newDocumentBuilder().parse(in).getDocumentElement();
    }
    for (Element child : children(root)) {
      switch (child.getTagName()) {
        // An included file that cannot be opened fails the whole read, and an xi:fallback inside
        // the include is never looked at, unlike the platform's reader, which falls back.
        case "xi:include" -> read(new URL(file, child.getAttribute("href")), factory);
        case "id" -> id = child.getTextContent().trim();
        case "name" -> name = child.getTextContent().trim();
        case "product-descriptor" -> productCode = child.getAttribute("code");
        case "extensionPoints" -> {
          for (Element ep : children(child)) {
            Map<String, String> attributes = attributes(ep);
            String qualified = attributes.get("qualifiedName");
            extensionPoints.add(declaration(qualified != null ? qualified : getPluginId() + "." + attributes.get("name"), ep));
          }
        }
        case "extensions" -> {
          String ns = child.hasAttribute("defaultExtensionNs") ? child.getAttribute("defaultExtensionNs") : child.getAttribute("xmlns");
          for (Element extension : children(child)) {
            extensions.add(declaration(ns.isEmpty() ? extension.getTagName() : ns + "." + extension.getTagName(), extension));
          }
        }
        case "applicationListeners" -> children(child).forEach(l -> applicationListeners.add(declaration("listener", l)));
        case "projectListeners" -> children(child).forEach(l -> projectListeners.add(declaration("listener", l)));
        case "actions" -> collectActions(child);
        default -> { }
      }
    }
  }

  private void collectActions(Element parent) {
    for (Element element : children(parent)) {
      // Only action and group tags are kept and walked into. Reference, separator, add-to-group
      // and other tags under actions are skipped here, where the platform reads them.
      if (element.getTagName().equals("action") || element.getTagName().equals("group")) {
        actions.add(declaration(element.getTagName(), element));
        collectActions(element);
      }
    }
  }

  private Declaration declaration(String name, Element element) {
    return new Declaration(name, attributes(element), element, this);
  }

  static Map<String, String> attributes(Element element) {
    Map<String, String> result = new LinkedHashMap<>();
    for (int i = 0; i < element.getAttributes().getLength(); i++) {
      Node attribute = element.getAttributes().item(i);
      result.put(attribute.getNodeName(), attribute.getNodeValue());
    }
    // as the platform's bean binding does, a sub-tag holding only text (<className>…</className>) is read as a property
    for (Element child : children(element)) {
      if (children(child).isEmpty()) result.putIfAbsent(child.getTagName(), child.getTextContent().trim());
    }
    return result;
  }

  public static List<Element> children(Element element) {
    List<Element> result = new ArrayList<>();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element e) result.add(e);
    }
    return result;
  }

  /**
   * Returns a plain string, the id or else the name, where the platform's descriptor returns a
   * PluginId.
   */
  public String getPluginId() {
    return id != null ? id : name;
  }

  public String getName() {
    return name;
  }

  /** The code a paid plugin's licence is issued under (its product-descriptor), null for a free plugin. */
  public String getProductCode() {
    return productCode;
  }

  public URL getUrl() {
    return url;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public List<Declaration> getExtensionPoints() {
    return extensionPoints;
  }

  public List<Declaration> getExtensions() {
    return extensions;
  }

  public List<Declaration> getApplicationListeners() {
    return applicationListeners;
  }

  public List<Declaration> getProjectListeners() {
    return projectListeners;
  }

  public List<Declaration> getActions() {
    return actions;
  }

  @Override
  public String toString() {
    return getPluginId();
  }
}
