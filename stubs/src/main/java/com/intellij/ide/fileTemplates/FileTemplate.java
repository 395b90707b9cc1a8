// Stand-in for the platform's FileTemplate: a named text with ${ATTRIBUTE} places, expanded by the Velocity engine.
package com.intellij.ide.fileTemplates;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

/**
 * A class with a public constructor here, unlike the platform, where FileTemplate is an interface
 * and templates are obtained from FileTemplateManager.
 */
public class FileTemplate {
  public static final String ATTRIBUTE_FILE_NAME = "FILE_NAME";

  private static final VelocityEngine ENGINE = new VelocityEngine();

  private final String myName;
  private final String myExtension;
  private final String myText;
  private boolean myLiveTemplateEnabled;

  public FileTemplate(String name, String extension, String text) {
    myName = name;
    myExtension = extension;
    myText = text;
  }

  public String getName() {
    return myName;
  }

  public String getExtension() {
    return myExtension;
  }

  /** The template as it is written. */
  public String getText() {
    return myText;
  }

  public String getText(Properties attributes) throws IOException {
    VelocityContext context = new VelocityContext();
    for (String name : attributes.stringPropertyNames()) context.put(name, attributes.getProperty(name));
    return expand(context);
  }

  public String getText(Map<String, ?> attributes) throws IOException {
    return expand(new VelocityContext(new java.util.HashMap<>(attributes)));
  }

  private String expand(VelocityContext context) throws IOException {
    StringWriter out = new StringWriter();
    try {
      ENGINE.evaluate(context, out, myName, myText);
    }
    catch (RuntimeException e) {
      throw new IOException("Cannot expand template " + myName, e);
    }
    return out.toString();
  }

  public boolean isLiveTemplateEnabled() {
    return myLiveTemplateEnabled;
  }

  public void setLiveTemplateEnabled(boolean value) {
    myLiveTemplateEnabled = value;
  }
}
