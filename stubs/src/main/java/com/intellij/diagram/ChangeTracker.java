// Stand-in for the diagram framework's ChangeTracker: what changed between two versions of a file as a diagram shows it —
// the nodes (with their status), their content and the relationships between them — as the filters of a provider pick.
package com.intellij.diagram;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiFilter;

import java.util.Map;

public abstract class ChangeTracker<N extends PsiElement, E extends PsiNamedElement, R extends PsiElement> {
  private final Project myProject;
  private final PsiFile myBefore;
  private final PsiFile myAfter;

  protected ChangeTracker(Project project, PsiFile before, PsiFile after) {
    myProject = project;
    myBefore = before;
    myAfter = after;
  }

  public Project getProject() {
    return myProject;
  }

  public PsiFile getBefore() {
    return myBefore;
  }

  public PsiFile getAfter() {
    return myAfter;
  }

  public abstract PsiFilter<N>[] getNodeFilters();

  public abstract PsiFilter<E>[] getNodeContentFilters();

  public abstract PsiFilter<R>[] getRelationshipFilters();

  public String getPresentableName(E element) {
    return element.getName();
  }

  public abstract String getQualifiedName(N node, VirtualFile containingFile);

  /** The type of a member, as text (none by default). */
  public String getType(E member) {
    return "";
  }

  public abstract Map<N, FileStatus> getNodeElements();

  public abstract RelationshipInfo[] getRelationships();

  public abstract PsiElement findElementByFQN(Project project, String fqn);

  public enum EdgeType {EXTENDS, IMPLEMENTS}

  /** A relationship from the node of one qualified name to that of another, and how it changed. */
  public static final class RelationshipInfo {
    public static final RelationshipInfo[] EMPTY = new RelationshipInfo[0];

    private final String myFrom;
    private final String myTo;
    private final EdgeType myType;
    private final FileStatus myStatus;

    public RelationshipInfo(String from, String to, EdgeType type, FileStatus status) {
      myFrom = from;
      myTo = to;
      myType = type;
      myStatus = status;
    }

    @Override
    public String toString() {
      return myFrom + " " + myType + " " + myTo + " " + myStatus;
    }
  }
}
