/*
 * Builds a vertical Swing panel of debugger setup steps, each step a PhpDebugConfigInstruction.
 * The private constructor always adds two steps first: installing a debugger extension, with help
 * links, then an indented validation step whose action gets the supplied server producer. The
 * static factories then add steps for each scenario. The web-page variant adds only a listen step.
 * The remote and zero-configuration variants share a browser toolbar, listen and start-session
 * tail, and zero-configuration also adds a listen toggle link and a tutorial step. Every step is
 * created with the caller's parent disposable.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.ActionLink;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.debug.validation.PhpValidateWebServerAction;

import java.awt.Insets;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpDebugConfigInstruction
 * @see PhpDebugConfigurable
 */
public final class PhpDebugConfigInstructionsPanel extends JPanel {
  /**
   * Bottom-only gap of 5 used between steps; the VerticalFlowLayout has zero gaps, so this border
   * is the only spacing between them.
   */
  private static final Insets DEFAULT_INSETS = JBUI.insetsBottom(5);
  /**
   * Help topic id that addHelpLink gets for the tutorial step in
   * createZeroConfigurationInstructions.
   */
  public static final String ZERO_CONFIGURATION_TUTORIAL = "php.debugging.zero_configuration";


  @NotNull
  public static PhpDebugConfigInstructionsPanel createWebPageDebugInstructions(@NotNull Supplier<PhpServer> serverProducer,
                                                                               @NotNull Disposable parentDisposable) {
    // The constructor has already added the install and validation steps, so the listen step added
    // here becomes the third.
    PhpDebugConfigInstructionsPanel instructions = new PhpDebugConfigInstructionsPanel(serverProducer, parentDisposable);
    instructions.addInstruction(new PhpDebugConfigInstruction(PhpBundle.message("PhpDebugConfigurable.web.page.listen.for.connections"),
                                                              parentDisposable));
    return instructions;
  }

  @NotNull
  public static PhpDebugConfigInstructionsPanel createRemoteDebugInstructions(@NotNull Supplier<PhpServer> serverProduce,
                                                                              @NotNull Disposable parentDisposable) {
    PhpDebugConfigInstruction startListening = new PhpDebugConfigInstruction(PhpBundle.message(
      "PhpDebugConfigurable.remote.debug.listen.for.connections"), parentDisposable);
    // Resulting order after the constructor's two steps: browser toolbar, this listen step, then
    // start session.
    return createExternalPreConfig(startListening, serverProduce, parentDisposable);
  }

  @NotNull
  public static PhpDebugConfigInstructionsPanel createZeroConfigurationInstructions(@NotNull Project project, Disposable parentDisposable) {
    PhpDebugConfigInstruction startListening = new PhpDebugConfigInstruction(parentDisposable);
    startListening.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.listen.for.connections"));
    // Unlike the remote variant, listening here is a clickable link that toggles the project's
    // external connection accepter and shows its current state.
    startListening.addAction(new PhpStartListeningPresentation(project).getActionLink());

    PhpDebugConfigInstruction tutorial = new PhpDebugConfigInstruction(parentDisposable);
    tutorial.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.tutorial"));
    tutorial.addHelpLink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.tutorial.action"), ZERO_CONFIGURATION_TUTORIAL);

    // Passes a null server producer, so the validate action is built without one in this scenario.
    PhpDebugConfigInstructionsPanel instructions = createExternalPreConfig(startListening, null, parentDisposable);
    // The tutorial goes last with a left indent of 10 and, unlike DEFAULT_INSETS, no bottom gap.
    instructions.addInstruction(tutorial, JBUI.insetsLeft(10));
    return instructions;
  }

  /**
   * Shared tail for the remote and zero-configuration panels: after the constructor's steps it
   * adds the browser toolbar step, the caller's listen step and a start-session step, in that
   * order.
   */
  @NotNull
  private static PhpDebugConfigInstructionsPanel createExternalPreConfig(@NotNull PhpDebugConfigInstruction startListening,
                                                                         @Nullable Supplier<PhpServer> serverProduce,
                                                                         @NotNull Disposable parentDisposable) {
    PhpDebugConfigInstructionsPanel instructions = new PhpDebugConfigInstructionsPanel(serverProduce, parentDisposable);

    PhpDebugConfigInstruction toolbar = new PhpDebugConfigInstruction(parentDisposable);
    toolbar.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.toolbar.instruction.label"));
    toolbar.addHelpLink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.toolbar.instruction"),
                        "php.debugging.browser_extensions");
    instructions.addInstruction(toolbar);

    instructions.addInstruction(startListening);
    instructions.addInstruction(new PhpDebugConfigInstruction(
      PhpBundle.message("PhpDebugConfigurable.zero.configuration.start.session"), parentDisposable));
    return instructions;
  }

  private PhpDebugConfigInstructionsPanel(@Nullable Supplier<PhpServer> serverProducer,
                                          @NotNull Disposable parentDisposable) {
    // Zero horizontal and vertical gaps; each step's empty border supplies all spacing.
    super(new VerticalFlowLayout(0, 0));

    // A single instruction holds alternating labels and help links for Xdebug and Zend Debugger,
    // in display order.
    PhpDebugConfigInstruction install = new PhpDebugConfigInstruction(parentDisposable);

    install.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.debugger.php.instruction"));
    install.addHelpLink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.xdebug.php.instruction"),
                        "php.debugging.xdebug.configure");

    install.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.php.instruction"));
    install.addHelpLink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.zend.debugger.php.action"),
                        "php.debugging.zend.configure");
    install.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.zend.debugger.php.instruction"));
    addInstruction(install);

    PhpDebugConfigInstruction validation = new PhpDebugConfigInstruction(parentDisposable);
    // The supplier, possibly null, is passed unchanged to the action.
    PhpValidateWebServerAction validateAction = new PhpValidateWebServerAction(serverProducer);
    validation.addAction(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.php.validate.action"), validateAction);
    validation.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.php.validate"));
    // Indented 10 on the left, with the same bottom gap of 5 as DEFAULT_INSETS.
    addInstruction(validation, JBUI.insets(0, 10, 5, 0));
  }

  /**
   * Wraps the step in an empty border with the given insets before adding it; each call places its
   * step below the ones added before.
   */
  private void addInstruction(@NotNull PhpDebugConfigInstruction instruction, @NotNull Insets insets) {
    instruction.setBorder(IdeBorderFactory.createEmptyBorder(insets));
    add(instruction);
  }

  private void addInstruction(@NotNull PhpDebugConfigInstruction instruction) {
    instruction.setBorder(IdeBorderFactory.createEmptyBorder(DEFAULT_INSETS));
    add(instruction);
  }

  /**
   * Holds a link whose label and icon follow whether the project's external connection accepter is
   * listening.
   */
  private static class PhpStartListeningPresentation {
    private final ActionLink myActionLink;

    PhpStartListeningPresentation(@NotNull Project project) {
      myActionLink = new ActionLink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.listen.for.connections.action"),
                                    event -> {
                                      // Toggles listening, then refreshes the text and icon from
                                      // the new isStarted state.
                                      PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
                                      updatePresentation(project);
                                    });
      // Border insets: top 0, left 5, bottom 3, right 0.
      myActionLink.setBorder(new EmptyBorder(JBUI.insets(0, 5, 3, 0)));
      // Initial sync so the link shows the current start or stop state when first displayed.
      updatePresentation(project);
    }

    @NotNull
    public ActionLink getActionLink() {
      return myActionLink;
    }

    private void updatePresentation(@NotNull Project project) {
      // When started, the link offers to stop and shows the on icon; otherwise it offers to start
      // and shows the off icon.
      if (PhpDebugExternalConnectionsAccepter.getInstance(project).isStarted()) {
        myActionLink.setText(PhpBundle.message("PhpDebugConfigurable.zero.configuration.stop.listen.for.connections.action"));
        myActionLink.setIcon(PhpIcons.LISTEN_DEBUG_ON);
      }
      else {
        myActionLink.setIcon(PhpIcons.LISTEN_DEBUG_OFF);
        myActionLink.setText(PhpBundle.message("PhpDebugConfigurable.zero.configuration.listen.for.connections.action"));
      }
    }
  }
}
