// Stand-in for the platform's DefaultStubBuilder: walks a file's tree and makes a stub for each node whose element type has a registered stub factory.
package com.intellij.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.StubBuilder;

public class DefaultStubBuilder implements StubBuilder {
  @Override
  public StubElement buildStubTree(PsiFile file) {
    StubElement root = createStubForFile(file);
    ASTNode node = file.getNode();
    if (node != null) {
      for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        buildStubs(child, root);
      }
    }
    return root;
  }

  protected StubElement createStubForFile(PsiFile file) {
    return new PsiFileStubImpl<>(file);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void buildStubs(ASTNode node, StubElement parent) {
    StubElementFactory factory = StubElementRegistryService.getInstance().getStubFactory(node.getElementType());
    StubElement childParent = parent;
    if (factory != null && factory.shouldCreateStub(node)) {
      PsiElement psi = node.getPsi();
      StubElement stub = factory.createStub(psi, parent);
      // Unlike the platform builder, which lets subclasses skip a node's children, this stub
      // always descends into every child node.
      if (stub instanceof StubBase && ((StubBase)stub).getPsi() == null) ((StubBase)stub).setPsi(psi);
      childParent = stub;
    }
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      buildStubs(child, childParent);
    }
  }
}
