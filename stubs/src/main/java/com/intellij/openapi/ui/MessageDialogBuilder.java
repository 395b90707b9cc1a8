// Stand-in for the platform's MessageDialogBuilder: a yes/no or OK/cancel question in a plain Swing dialog; without a
// screen no one can answer, so the answer is no (cancel).
package com.intellij.openapi.ui;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import java.awt.GraphicsEnvironment;

/**
 * Builds a two-button JOptionPane; any answer but the first button, closing the dialog included,
 * gives Messages.NO.
 */
public final class MessageDialogBuilder {
  private static final Logger LOG = Logger.getInstance(MessageDialogBuilder.class);

  private final String myTitle;
  private final String myMessage;
  private String myYesText;
  private String myNoText;
  private Icon myIcon;
  private int myMessageType = JOptionPane.QUESTION_MESSAGE;

  private MessageDialogBuilder(String title, String message, String yesText, String noText) {
    myTitle = title;
    myMessage = message;
    myYesText = yesText;
    myNoText = noText;
  }

  public static MessageDialogBuilder yesNo(String title, String message) {
    return new MessageDialogBuilder(title, message, "Yes", "No");
  }

  public static MessageDialogBuilder okCancel(String title, String message) {
    return new MessageDialogBuilder(title, message, "OK", "Cancel");
  }

  public MessageDialogBuilder yesText(String yesText) {
    myYesText = yesText;
    return this;
  }

  public MessageDialogBuilder noText(String noText) {
    myNoText = noText;
    return this;
  }

  public MessageDialogBuilder icon(Icon icon) {
    myIcon = icon;
    return this;
  }

  public MessageDialogBuilder asWarning() {
    myMessageType = JOptionPane.WARNING_MESSAGE;
    return this;
  }

  /** Messages.YES (or OK) if the user agrees, else Messages.NO. */
  public int show() {
    if (GraphicsEnvironment.isHeadless()) {
      LOG.info(myTitle + ": " + myMessage + " (no screen: answered " + myNoText + ")");
      return Messages.NO;
    }
    Object[] options = {myYesText, myNoText};
    int answer = JOptionPane.showOptionDialog(null, myMessage, myTitle, JOptionPane.YES_NO_OPTION, myMessageType, myIcon, options, options[0]);
    return answer == 0 ? Messages.YES : Messages.NO;
  }

  /**
   * The project is ignored: the dialog opens with no parent window, where the platform's dialog
   * opens over the project's window.
   */
  public boolean ask(Project project) {
    return show() == Messages.YES;
  }
}
