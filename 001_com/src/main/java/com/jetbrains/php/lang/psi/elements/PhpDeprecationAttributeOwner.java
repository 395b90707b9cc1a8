/*
 * Lets an attribute owner report what its deprecation says, and stores that in stubs. write emits
 * a presence flag and then three names, and read must consume them in that same order.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import java.io.IOException;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpDeprecationAttributeOwner.
 */
public interface PhpDeprecationAttributeOwner extends PhpAttributesOwner {
  /**
   * Null means there is nothing to report; write stores that case as a single false flag.
   */
  @Nullable PhpDeprecationInfo getDeprecationInfo();

  /** What a Deprecated attribute says: since which version, why, and what replaces the element. */
  final class PhpDeprecationInfo {
    private final @Nullable String myVersion;
    private final @Nullable String myReason;
    private final @Nullable String myReplaceWith;

    public PhpDeprecationInfo(@Nullable String version, @Nullable String reason, @Nullable String replaceWith) {
      myVersion = version;
      myReason = reason;
      myReplaceWith = replaceWith;
    }

    public @Nullable String getVersion() {
      return myVersion;
    }

    public @Nullable String getReason() {
      return myReason;
    }

    public @Nullable String getReplaceWith() {
      return myReplaceWith;
    }

    /** A presence flag, then the three texts (each may be null). */
    public static void write(@Nullable PhpDeprecationInfo info, @NotNull StubOutputStream stream) throws IOException {
      // The flag comes first so read can return null without touching the stream again; a null
      // info writes only this one boolean.
      stream.writeBoolean(info != null);
      if (info == null) return;
      stream.writeName(info.myVersion);
      stream.writeName(info.myReason);
      stream.writeName(info.myReplaceWith);
    }

    public static @Nullable PhpDeprecationInfo read(@NotNull StubInputStream stream) throws IOException {
      if (!stream.readBoolean()) return null;
      // Java evaluates arguments left to right, so the three reads fill version, reason and
      // replaceWith in the order write stored them.
      return new PhpDeprecationInfo(stream.readNameString(), stream.readNameString(), stream.readNameString());
    }
  }
}
