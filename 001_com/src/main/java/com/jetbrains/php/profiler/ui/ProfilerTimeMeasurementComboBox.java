/*
 * Combo box for choosing the time unit of profiler values among seconds, milliseconds and
 * microseconds. Milliseconds is preselected and each entry is shown by its symbol.
 */
package com.jetbrains.php.profiler.ui;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.SimpleListCellRenderer;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class ProfilerTimeMeasurementComboBox extends ComboBox<ProfilerTimeMeasurementUnit> {

  public ProfilerTimeMeasurementComboBox() {
    super(new CollectionComboBoxModel<>(new ArrayList<>(Arrays.asList(ProfilerTimeMeasurementUnit.SECOND,
                                                                      ProfilerTimeMeasurementUnit.MILLISECOND,
                                                                      ProfilerTimeMeasurementUnit.MICROSECOND)),
                                        ProfilerTimeMeasurementUnit.MILLISECOND));
    // Items are rendered by their symbol, with an empty string for a null item.
    setRenderer(SimpleListCellRenderer.create("", ProfilerTimeMeasurementUnit::getSymbol));
  }

  public @NotNull ProfilerTimeMeasurementUnit getTimeMeasurementUnit() {
    ProfilerTimeMeasurementUnit timeMeasurementUnit = (ProfilerTimeMeasurementUnit)getSelectedItem();
    // A missing selection falls back to microseconds, not the initial milliseconds, so callers
    // always get a unit.
    if (timeMeasurementUnit == null) {
      timeMeasurementUnit = ProfilerTimeMeasurementUnit.MICROSECOND;
    }
    return timeMeasurementUnit;
  }
}
