/*
 * Stub for a PhpDoc tag that keeps the tag name and an optional value as StringRef objects and
 * turns them into plain strings only when they are read.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.stubs.PhpStubBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocTagStubImpl extends PhpStubBase<PhpDocTag> implements PhpDocTagStub {

  /**
   * Required name, read back unchanged by getName.
   */
  @NotNull private final StringRef myName;
  /**
   * May be null when the tag had no value.
   */
  private final StringRef myValue;

  public PhpDocTagStubImpl(final StubElement parent, @NotNull final IElementType elementType, @NotNull StringRef name, @Nullable StringRef value) {
    super(parent, elementType);
    myName = name;
    myValue = value;
  }

  @Override
  @NotNull
  public String getName() {
    return myName.getString();
  }

  @Override
  @Nullable
  public String getValue() {
    // An absent value and a stored empty string both read as null, because StringUtil.nullize maps
    // an empty string to null.
    return myValue != null ? StringUtil.nullize(myValue.getString()) : null;
  }
}
