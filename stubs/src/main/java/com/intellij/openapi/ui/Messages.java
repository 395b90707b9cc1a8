// Stand-in for the platform's Messages: plain Swing message dialogs; without a screen the message goes to the log.
package com.intellij.openapi.ui;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import javax.swing.JOptionPane;
import java.awt.GraphicsEnvironment;

public final class Messages {
  public static final int YES = 0;
  public static final int OK = 0;
  public static final int NO = 1;
  public static final int CANCEL = 2;

  private static final Logger LOG = Logger.getInstance(Messages.class);

  private Messages() {
  }

  /** Shows the error over the component's window. */
  /** A link clicked in the pane opens in the browser. */
  public static void installHyperlinkSupport(javax.swing.JTextPane pane) {
    pane.addHyperlinkListener(event -> {
      if (event.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED && event.getURL() != null) {
        com.intellij.ide.BrowserUtil.browse(event.getURL().toString());
      }
    });
  }

  /**
   * The title is empty here; the platform's dialog is titled as an error.
   */
  public static void showErrorDialog(java.awt.Component component, String message) {
    if (GraphicsEnvironment.isHeadless()) LOG.info(message);
    else JOptionPane.showMessageDialog(component, message, "", JOptionPane.ERROR_MESSAGE);
  }

  /** Asks for a line of text; null when the user cancels (or no one can be asked). */
  public static String showInputDialog(Project project, String message, String title, javax.swing.Icon icon) {
    if (GraphicsEnvironment.isHeadless()) return null;
    return (String)JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE, icon, null, null);
  }

  /** Asks for a line of text over the component's window; null when the user cancels (or no one can be asked). */
  public static String showInputDialog(java.awt.Component parent, String message, String title, javax.swing.Icon icon) {
    if (GraphicsEnvironment.isHeadless()) return null;
    return (String)JOptionPane.showInputDialog(parent, message, title, JOptionPane.QUESTION_MESSAGE, icon, null, null);
  }

  /** Shows the warning over the component's window. */
  public static void showWarningDialog(java.awt.Component component, String message, String title) {
    if (GraphicsEnvironment.isHeadless()) LOG.warn(title + ": " + message);
    else JOptionPane.showMessageDialog(component, message, title, JOptionPane.WARNING_MESSAGE);
  }

  public static void showErrorDialog(String message, String title) {
    show(message, title, JOptionPane.ERROR_MESSAGE);
  }

  public static void showErrorDialog(Project project, String message, String title) {
    // The project is ignored; the dialog has no parent window.
    showErrorDialog(message, title);
  }

  public static void showInfoMessage(Project project, String message, String title) {
    show(message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public static void showMessageDialog(Project project, String message, String title, javax.swing.Icon icon) {
    if (GraphicsEnvironment.isHeadless()) {
      LOG.info(title + ": " + message);
    }
    else {
      JOptionPane.showMessageDialog(null, message, title, JOptionPane.PLAIN_MESSAGE, icon);
    }
  }

  public static javax.swing.Icon getWarningIcon() {
    return javax.swing.UIManager.getIcon("OptionPane.warningIcon");
  }

  public static javax.swing.Icon getErrorIcon() {
    return javax.swing.UIManager.getIcon("OptionPane.errorIcon");
  }

  private static void show(String message, String title, int type) {
    if (GraphicsEnvironment.isHeadless()) {
      LOG.info(title + ": " + message);
    }
    else {
      JOptionPane.showMessageDialog(null, message, title, type);
    }
  }

  public static javax.swing.Icon getQuestionIcon() {
    return javax.swing.UIManager.getIcon("OptionPane.questionIcon");
  }

  public static String getCancelButton() {
    return "Cancel";
  }

  /** Asks with three buttons of the given texts: YES, NO or CANCEL (NO when no one can be asked); a "do not ask
   * again" option is told the answer and whether it was ticked. */
  public static int showYesNoCancelDialog(String message, String title, String yesText, String noText, String cancelText,
                                          javax.swing.Icon icon, DoNotAskOption doNotAskOption) {
    if (GraphicsEnvironment.isHeadless()) {
      LOG.info(title + ": " + message);
      return NO;
    }
    javax.swing.JCheckBox doNotAsk = doNotAskOption != null ? new javax.swing.JCheckBox(doNotAskOption.getDoNotShowMessage()) : null;
    Object content = doNotAsk != null ? new Object[]{message, doNotAsk} : message;
    String[] options = {yesText, noText, cancelText};
    int answer = JOptionPane.showOptionDialog(null, content, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                                              icon, options, options[0]);
    int result = answer == 0 ? YES : answer == 1 ? NO : CANCEL;
    if (doNotAsk != null) doNotAskOption.rememberChoice(doNotAsk.isSelected(), result);
    return result;
  }

  /** Asks yes, no or cancel: YES, NO or CANCEL (CANCEL when no one can be asked). */
  public static int showYesNoCancelDialog(Project project, String message, String title, javax.swing.Icon icon) {
    if (GraphicsEnvironment.isHeadless()) {
      LOG.info(title + ": " + message);
      return CANCEL;
    }
    int answer = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
    return answer == JOptionPane.YES_OPTION ? YES : answer == JOptionPane.NO_OPTION ? NO : CANCEL;
  }

  /** Asks yes or no: YES or NO (NO when no one can be asked). */
  public static int showYesNoDialog(Project project, String message, String title, javax.swing.Icon icon) {
    if (GraphicsEnvironment.isHeadless()) {
      LOG.info(title + ": " + message);
      return NO;
    }
    int answer = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
    return answer == JOptionPane.YES_OPTION ? YES : NO;
  }
  /** Asks yes or no with the buttons' own texts; headless, no one can be asked: no. */
  public static int showYesNoDialog(Project project, String message, String title, String yesText, String noText, javax.swing.Icon icon) {
    if (GraphicsEnvironment.isHeadless()) {
      LOG.info(title + ": " + message);
      return NO;
    }
    int answer = JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon,
                                              new Object[]{yesText, noText}, yesText);
    return answer == 0 ? YES : NO;
  }
}
