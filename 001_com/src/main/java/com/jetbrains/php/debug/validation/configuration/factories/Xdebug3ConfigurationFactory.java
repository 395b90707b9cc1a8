package com.jetbrains.php.debug.validation.configuration.factories;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.validation.configuration.Xdebug3Configuration;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;

/**
 * Reads an Xdebug 3 configuration from the validation script's "debugger" element: its attributes are named after the
 * xdebug.* ini options (without the prefix); the project is kept for the checks against the IDE's own debug settings.
 */
public class Xdebug3ConfigurationFactory {
  private final Project myProject;

  public Xdebug3ConfigurationFactory(@NotNull Project project) {
    myProject = project;
  }

  /**
   * A missing attribute comes through as null.
   */
  public @NotNull Xdebug3Configuration parseConfiguration(@NotNull Attributes attributes) {
    // Xdebug 3's discover_client_host took the place of Xdebug 2's remote_connect_back.
    boolean discoverClientHost = Xdebug2ConfigurationFactory.isOn(attributes.getValue("discover_client_host"));
    // Flags go through the Xdebug 2 factory's isOn; start_with_request and start_upon_error stay
    // raw strings because they take values other than on and off.
    return new Xdebug3Configuration(myProject,
                                    attributes.getValue("version"),
                                    Xdebug2ConfigurationFactory.isOn(attributes.getValue("zend_extension")),
                                    attributes.getValue("protocol"),
                                    attributes.getValue("client_host"),
                                    attributes.getValue("client_port"),
                                    attributes.getValue("log"),
                                    discoverClientHost,
                                    attributes.getValue("mode"),
                                    attributes.getValue("start_with_request"),
                                    attributes.getValue("start_upon_error"),
                                    discoverClientHost,
                                    attributes.getValue("client_discovery_header"),
                                    attributes.getValue("cloud_id"));
  }
}
