package com.jetbrains.php.lang.actions.generation;

import com.intellij.openapi.Disposable;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.FlowLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The choice of what PHPDoc the overriding or implementing methods get, restored from the name of the option saved last.
 */
public final class PhpAddDocOptionsForm implements Disposable {
  private final JComboBox<PhpDocCreationOption> myDocOption = new JComboBox<>(PhpDocCreationOption.values());
  private final JPanel myTopPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

  public PhpAddDocOptionsForm() {
    myTopPanel.add(myDocOption);
    // This default stays selected until init finds a saved name.
    myDocOption.setSelectedItem(PhpDocCreationOption.COPY_IF_ABSTRACT);
  }

  public @NotNull JComponent getTopPanel() {
    return myTopPanel;
  }

  /** Selects the option of the saved name; an unknown or missing name keeps the default. */
  public void init(@Nullable String savedOptionName) {
    for (PhpDocCreationOption option : PhpDocCreationOption.values()) {
      // Names are compared exactly, so a null or renamed option name matches nothing and the
      // current choice stays.
      if (option.name().equals(savedOptionName)) myDocOption.setSelectedItem(option);
    }
  }

  public @NotNull PhpDocCreationOption getDocOption() {
    // The combo holds only option values and has a selection from the constructor on, so the cast
    // holds and the result is not null.
    return (PhpDocCreationOption)myDocOption.getSelectedItem();
  }

  @Override
  public void dispose() {
  }
}
