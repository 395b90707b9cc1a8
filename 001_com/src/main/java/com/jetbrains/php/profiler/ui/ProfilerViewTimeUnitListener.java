package com.jetbrains.php.profiler.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jetbrains.annotations.NotNull;

/**
 * The time unit was changed: the view's renderers read it on each paint, so the views are painted again.
 */
final class ProfilerViewTimeUnitListener implements ActionListener {
  private final ProfilerView myView;

  ProfilerViewTimeUnitListener(@NotNull ProfilerView view) {
    myView = view;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Nothing is rebuilt; a repaint is enough for the new unit to show.
    myView.repaintViews();
  }
}
