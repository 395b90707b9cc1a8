package com.jetbrains.php.lang.psi.stubs.indexes.gist;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.openapi.project.Project;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local types of stub-backed elements, kept beside their stubs so that an element made from
 * a stub is typed without its tree. Elements of a tree have no green stub and are typed from the
 * tree instead.
 */
public final class PhpElementStubGist {
  public static final Companion Companion = new Companion();

  private final Map<StubElement<?>, PhpType> myTypes = new ConcurrentHashMap<>();

  public static final class Companion {
    /**
     * One gist per project, created on first request.
     */
    private final Map<Project, PhpElementStubGist> myInstances = new ConcurrentHashMap<>();

    private Companion() {
    }

    public @NotNull PhpElementStubGist getInstance(@NotNull Project project) {
      return myInstances.computeIfAbsent(project, p -> new PhpElementStubGist());
    }

    /** The local type kept for the element's green stub, null when it has none. */
    public @Nullable PhpType getLocalType(@NotNull StubBasedPsiElementBase<?> element) {
      // There is no green stub once the element has a loaded tree, so null is returned and the
      // caller types it from the tree.
      StubElement<?> stub = element.getGreenStub();
      return stub == null ? null : getInstance(element.getProject()).getDataFromGist(stub);
    }
  }

  /** The local type of a stub's element: the type a typed stub holds; null when the stub keeps none. */
  public @Nullable PhpType getDataFromGist(@NotNull StubElement<?> stub) {
    if (!(stub instanceof PhpTypedStub<?> typedStub)) return null;
    // The type is read once per stub and kept. A null type is not stored, so it is read again on
    // the next call.
    return myTypes.computeIfAbsent(stub, s -> typedStub.getType());
  }
}
