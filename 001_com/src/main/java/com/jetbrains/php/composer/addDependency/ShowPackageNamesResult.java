/*
 * Immutable outcome of a package-name lookup: either a list of names, or an error message with
 * optional raw output for diagnostics.
 */
package com.jetbrains.php.composer.addDependency;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ShowPackageNamesResult {
  private final @Nullable String myError;
  private final @Nullable String myOutput;
  private final @Nullable List<String> myPackageNames;

  private ShowPackageNamesResult(@Nullable String error, @Nullable String output, @Nullable List<String> names) {
    myError = error;
    myOutput = output;
    myPackageNames = names;
  }

  /**
   * Leaves the error and the output null.
   */
  @Contract(value = "_ -> new", pure = true)
  public static @NotNull ShowPackageNamesResult success(@NotNull List<String> names) {
    return new ShowPackageNamesResult(null, null, names);
  }

  @Contract(value = "_, _ -> new", pure = true)
  public static @NotNull ShowPackageNamesResult error(@NotNull String error, @Nullable String output) {
    return new ShowPackageNamesResult(error, output, null);
  }

  public @Nullable String getError() {
    return myError;
  }

  public @Nullable String getOutput() {
    return myOutput;
  }

  public @Nullable List<String> getPackageNames() {
    return myPackageNames;
  }
}
