/*
 * Stub for a PHP constant. It keeps the constant's namespace, an optional text form of its value,
 * and nested lists of file path descriptors. Bit 0 of the flag word records case sensitivity;
 * packFlags sets that bit together with the doc-comment presence bits.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConstantStubImpl extends PhpNamedStubBase<Constant> implements PhpConstantStub, PhpFilePathHolderStub {
  /**
   * Bit 0 is the only constant-specific flag here; the other bits come from
   * packDocCommentPresence.
   */
  private static final short CASE_SENSITIVE = 1 << 0;

  private final StringRef myNamespace;
  private final StringRef myValuePresentation;
  private final List<List<PhpFilePathUtils.PhpFilePathDescriptor>> myFilePaths;

  public PhpConstantStubImpl(StubElement parent, @NotNull IElementType elementType, StringRef Name, @NotNull StringRef namespace,
                             @Nullable StringRef valuePresentation, StringRef deprecatedSinceRef, short flags,
                             List<List<PhpFilePathUtils.PhpFilePathDescriptor>> paths) {
    super(parent, elementType, Name, flags, deprecatedSinceRef);

    myNamespace = namespace;
    myValuePresentation = valuePresentation;
    myFilePaths = paths;
  }

  @Override
  public boolean isCaseSensitive() {
    return (myFlags & CASE_SENSITIVE) != 0;
  }

  @Override
  public String getNamespaceName() {
    // No null check is made, so this depends on the constructor's @NotNull namespace being
    // honored.
    return myNamespace.getString();
  }

  @Override
  public String getValuePresentation() {
    // Returns null when no value presentation was stored.
    return myValuePresentation != null ? myValuePresentation.getString() : null;
  }

  @Override
  public List<List<PhpFilePathUtils.PhpFilePathDescriptor>> getFilePaths() {
    // Returns the same nested list given to the constructor.
    return myFilePaths;
  }

  public static short packFlags(@NotNull Constant psi) {
    short f = packDocCommentPresence(psi);
    if (psi.isCaseSensitive()) f |= CASE_SENSITIVE;
    return f;
  }
}
