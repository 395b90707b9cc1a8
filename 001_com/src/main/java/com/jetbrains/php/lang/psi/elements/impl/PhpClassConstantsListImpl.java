/*
 * Represents a class constant declaration list by reusing the fields-list element. It changes only
 * the element type given to stub-built instances and the child type collected as fields.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.stubs.PhpClassFieldsListStub;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class PhpClassConstantsListImpl extends PhpClassFieldsListImpl {
  public PhpClassConstantsListImpl(PhpClassFieldsListStub stub) {
    super(stub, PhpElementTypes.CLASS_CONSTANTS);
  }

  public PhpClassConstantsListImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull Collection<Field> getFields() {
    // Collects only `CLASS_CONST` children, from the stub when one is present and otherwise from
    // the PSI tree.
    Field[] children = getStubOrPsiChildren(TokenSet.create(PhpStubElementTypes.CLASS_CONST), Field.ARRAY_FACTORY);

    // No constants gives a shared empty list; otherwise the result is a fixed-size list backed by
    // the array.
    return children.length > 0 ? Arrays.asList(children) : Collections.emptyList();
  }
}
