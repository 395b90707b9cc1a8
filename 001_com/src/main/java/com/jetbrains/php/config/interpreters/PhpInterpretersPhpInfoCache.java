package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.project.Project;
import kotlin.Pair;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpNonPersistedInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.Map;

/**
 * The phpinfo of each interpreter (by name), as last read from it.
 */
public interface PhpInterpretersPhpInfoCache {
  /**
   * Keys are interpreter names.
   */
  @NotNull
  Map<String, PhpInfo> getPhpInfoCache();

  void setPhpInfo(@NotNull String interpreterName, @Nullable PhpInfo phpInfo);

  @Nullable
  PhpInfo getPhpInfo(@Nullable String interpreterName);

  /** Reads the interpreter's phpinfo again, keeps it and gives it; null if it cannot be read here. */
  @Nullable
  PhpInfo updateAnGet(@NotNull Project project, @Nullable String interpreterName, @Nullable JComponent parentComponent);

  /** As {@link #updateAnGet}, with the information that is not kept. */
  @Nullable
  Pair<PhpInfo, PhpNonPersistedInfo> updateAnGetWholeInfo(@NotNull Project project, @Nullable String interpreterName,
                                                          @Nullable JComponent parentComponent);

  void clear();
}
