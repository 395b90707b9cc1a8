// Stand-in for the platform's DialogWrapper: a plain Swing dialog with a center panel and a south panel of OK and
// Cancel buttons; the dialog window is made when it is shown.
package com.intellij.openapi.ui;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.border.Border;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;

  private final JRootPane rootPane = new JRootPane();
  private final Map<Action, JButton> buttons = new HashMap<>();
  protected final Action myOKAction = new AbstractAction("OK") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doOKAction();
    }
  };
  private final Action cancelAction = new AbstractAction("Cancel") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doCancelAction();
    }
  };
  private String title = "";
  private JDialog dialog;
  private int exitCode = CANCEL_EXIT_CODE;
  private final com.intellij.openapi.Disposable myDisposable = com.intellij.openapi.util.Disposer.newDisposable();
  private final javax.swing.JLabel errorLabel = new javax.swing.JLabel();
  private java.awt.Component myParent;

  protected DialogWrapper(boolean canBeParent) {
  }

  /**
   * The project is ignored, so the dialog has no owner window; the platform places it over the
   * project's frame.
   */
  protected DialogWrapper(com.intellij.openapi.project.Project project, boolean canBeParent) {
    this(canBeParent);
  }

  protected DialogWrapper(com.intellij.openapi.project.Project project) {
    this(project, true);
  }

  /** A dialog over the window of the parent component. */
  protected DialogWrapper(java.awt.Component parent, boolean canBeParent) {
    this(canBeParent);
    myParent = parent;
  }

  protected abstract JComponent createCenterPanel();

  /** What the dialog shows above its center panel; none by default. */
  protected JComponent createNorthPanel() {
    return null;
  }

  /** Lays the dialog's content out: the center panel and, below it, the south panel with the buttons. */
  protected void init() {
    List<JButton> rightSideButtons = new java.util.ArrayList<>();
    createDefaultActions();
    for (Action action : createActions()) {
      JButton button = createJButtonForAction(action);
      buttons.put(action, button);
      rightSideButtons.add(button);
    }
    JPanel content = new JPanel(new BorderLayout());
    content.setBorder(createContentPaneBorder());
    JComponent center = createCenterPanel();
    if (center != null) content.add(center, BorderLayout.CENTER);
    JComponent north = createNorthPanel();
    if (north != null) content.add(north, BorderLayout.NORTH);
    JPanel south = new JPanel(new BorderLayout());
    south.add(errorLabel, BorderLayout.NORTH);
    south.add(createSouthPanel(List.of(), rightSideButtons, false), BorderLayout.SOUTH);
    content.add(south, BorderLayout.SOUTH);
    rootPane.setContentPane(content);
  }

  /** Sets the dialog's own actions up before its buttons are made (OK and Cancel are made with the dialog here). */
  protected void createDefaultActions() {
  }

  /** The button of one of the dialog's actions. */
  protected JButton createJButtonForAction(Action action) {
    return new JButton(action);
  }

  protected void setOKButtonMnemonic(int c) {
    myOKAction.putValue(Action.MNEMONIC_KEY, c);
  }

  /** Sizes the shown dialog to its content. */
  protected void pack() {
    if (dialog != null) dialog.pack();
  }

  /** Checks the dialog's input now and shows the problem found, if any. */
  protected void initValidation() {
    // Checks once; the platform keeps checking the input while the dialog is open.
    ValidationInfo error = doValidate();
    setErrorText(error == null ? null : error.message);
  }

  /** The actions of the dialog's buttons, in order: OK and Cancel unless a subclass says otherwise. */
  protected Action[] createActions() {
    return new Action[]{getOKAction(), getCancelAction()};
  }

  /** The Help button's action: the host has no help pages, so it is offered disabled. */
  protected Action getHelpAction() {
    Action help = new AbstractAction("Help") {
      @Override
      public void actionPerformed(ActionEvent e) {
      }
    };
    help.setEnabled(false);
    return help;
  }

  protected void setCancelButtonText(String text) {
    cancelAction.putValue(Action.NAME, text);
  }

  /** A button's action of the dialog: performing it runs doAction. */
  protected abstract class DialogWrapperAction extends AbstractAction {
    protected DialogWrapperAction(String name) {
      super(name);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      doAction(e);
    }

    protected abstract void doAction(ActionEvent e);
  }

  protected JPanel createSouthPanel(List<? extends JButton> leftSideButtons, List<? extends JButton> rightSideButtons,
                                    boolean hasHelpToCouple) {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    leftSideButtons.forEach(panel::add);
    rightSideButtons.forEach(panel::add);
    return panel;
  }

  protected Border createContentPaneBorder() {
    return createDefaultBorder();
  }

  protected Border createDefaultBorder() {
    return BorderFactory.createEmptyBorder(8, 12, 8, 12);
  }

  public void setTitle(String title) {
    this.title = title;
    if (dialog != null) dialog.setTitle(title);
  }

  public Action getCancelAction() {
    return cancelAction;
  }

  protected JButton getButton(Action action) {
    return buttons.get(action);
  }

  public JRootPane getRootPane() {
    return rootPane;
  }

  public void setOKButtonText(String text) {
    myOKAction.putValue(Action.NAME, text);
  }

  /** Shows the dialog modally (not possible on a headless machine). */
  public void show() {
    if (com.intellij.ui.UiInterceptors.tryIntercept(this)) return;
    // No default button or Escape key binding is set, unlike the platform, where Enter presses OK
    // and Escape cancels.
    dialog = new JDialog(myParent == null ? null : javax.swing.SwingUtilities.getWindowAncestor(myParent), title, java.awt.Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setContentPane(rootPane.getContentPane());
    dialog.pack();
    dialog.setVisible(true);
  }

  /** The window the dialog is shown over, null before it is shown. */
  public java.awt.Window getOwner() {
    return dialog == null ? null : dialog.getOwner();
  }

  public void close(int exitCode) {
    this.exitCode = exitCode;
    dispose();
  }

  /** How the dialog was closed: OK_EXIT_CODE or CANCEL_EXIT_CODE. */
  public int getExitCode() {
    return exitCode;
  }

  /** Does what the default button (OK) does, when the dialog's input is valid (else it shows the error and stays open). */
  public void clickDefaultButton() {
    ValidationInfo error = doValidate();
    if (error != null) setErrorText(error.message);
    else doOKAction();
  }

  /** Shows the dialog and tells whether it was closed with OK. */
  public boolean showAndGet() {
    show();
    return exitCode == OK_EXIT_CODE;
  }

  protected void dispose() {
    if (dialog != null) dialog.dispose();
    com.intellij.openapi.util.Disposer.dispose(myDisposable);
  }

  /** Disposed together with the dialog. */
  public com.intellij.openapi.Disposable getDisposable() {
    return myDisposable;
  }

  public boolean isOK() {
    return exitCode == OK_EXIT_CODE;
  }

  protected Action getOKAction() {
    return myOKAction;
  }

  public String getTitle() {
    return title;
  }

  protected String getHelpId() {
    return null;
  }

  /** The key the dialog's size is remembered under; null: not remembered. */
  protected String getDimensionServiceKey() {
    return null;
  }

  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  /** Whether the input is first checked on OK rather than as it is typed (this host checks it on OK only). */
  protected boolean postponeValidation() {
    return true;
  }

  /** The input error to show, or null when the input is valid. */
  protected ValidationInfo doValidate() {
    return null;
  }

  public void setOKActionEnabled(boolean enabled) {
    myOKAction.setEnabled(enabled);
  }

  /** Shows the error under the dialog's content (null: no error). */
  protected void setErrorText(String text) {
    errorLabel.setText(text == null ? "" : text);
  }

  public void doCancelAction() {
    // Closes even with the Cancel action disabled, unlike the platform.
    close(CANCEL_EXIT_CODE);
  }

  protected void doOKAction() {
    // Closes even with the OK action disabled; the platform then does nothing.
    close(OK_EXIT_CODE);
  }

  /** The "do not ask again" option of a dialog (the platform's nested name of DoNotAskOption). */
  public interface DoNotAskOption extends com.intellij.openapi.ui.DoNotAskOption {
    /** An option that says the plain "Do not ask again" and remembers nothing unless a subclass does. */
    abstract class Adapter extends com.intellij.openapi.ui.DoNotAskOption.Adapter implements DoNotAskOption {
      @Override
      public String getDoNotShowMessage() {
        return "Do not ask again";
      }
    }
  }
}
