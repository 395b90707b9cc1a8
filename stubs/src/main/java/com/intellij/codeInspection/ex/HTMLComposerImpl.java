// Stand-in for the platform's HTMLComposerImpl: the results composer, with links to the nodes it names and the
// parts the languages add (their HTMLComposerExtension, made by the registered InspectionExtensionsFactory).
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.HTMLComposer;
import com.intellij.codeInspection.lang.HTMLComposerExtension;
import com.intellij.codeInspection.lang.InspectionExtensionsFactory;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;

import java.util.HashMap;
import java.util.Map;

public abstract class HTMLComposerImpl extends HTMLComposer {
  private final Map<Key<?>, HTMLComposerExtension<?>> myExtensions = new HashMap<>();

  protected HTMLComposerImpl() {
    for (InspectionExtensionsFactory factory : InspectionExtensionsFactory.EP_NAME.getExtensionList()) {
      HTMLComposerExtension<?> extension = factory.createHTMLComposerExtension(this);
      if (extension != null) myExtensions.put(extension.getID(), extension);
    }
  }

  public HTMLComposerExtension<?> getExtension(Key<?> key) {
    return myExtensions.get(key);
  }

  public abstract void compose(StringBuilder buf, RefEntity refEntity, boolean toExternalHtml);

  public void genPageHeader(StringBuilder buf, RefEntity refEntity) {
    if (refEntity instanceof RefElement refElement) {
      buf.append("<b>");
      appendElementReference(buf, refElement, true);
      buf.append("</b><br>");
    }
  }

  public void appendListItem(StringBuilder buf, RefElement refElement) {
    startListItem(buf);
    appendElementReference(buf, refElement, true);
    appendAdditionalListItemInfo(buf, refElement);
    doneListItem(buf);
  }

  protected void appendAdditionalListItemInfo(StringBuilder buf, RefElement refElement) {
  }

  public void appendElementReference(StringBuilder buf, RefElement refElement) {
    appendElementReference(buf, refElement, true);
  }

  /** A link to the element's place in its file, named by its qualified name (or its own name). */
  public void appendElementReference(StringBuilder buf, RefElement refElement, boolean isPackageIncluded) {
    String name = isPackageIncluded ? refElement.getQualifiedName() : refElement.getName();
    PsiElement element = refElement.getPsiElement();
    VirtualFile file = element == null ? null : ReadAction.compute(() -> PsiUtilCore.getVirtualFile(element));
    if (file == null) {
      buf.append(StringUtil.escapeXmlEntities(name));
      return;
    }
    int offset = ReadAction.compute(() -> element.getTextOffset());
    buf.append("<a href=\"file://").append(file.getPath()).append('#').append(offset)
      .append("\" qualifiedname=\"").append(StringUtil.escapeXmlEntities(refElement.getQualifiedName())).append("\">")
      .append(StringUtil.escapeXmlEntities(name)).append("</a>");
  }

  public void startProblemDescription(StringBuilder buf) {
    buf.append("<div class=\"problem-description\">");
  }

  public void doneProblemDescription(StringBuilder buf) {
    buf.append("</div>");
  }

  public void appendResolution(StringBuilder buf, RefEntity where, String[] quickFixes) {
    if (quickFixes == null || quickFixes.length == 0) return;
    startList(buf);
    for (String quickFix : quickFixes) {
      startListItem(buf);
      buf.append(StringUtil.escapeXmlEntities(quickFix));
      doneListItem(buf);
    }
    doneList(buf);
  }

  public void appendNoProblems(StringBuilder buf) {
    buf.append("<br><font style=\"font-weight:bold; color:#005555;\">No problems found</font><br>");
  }
}
