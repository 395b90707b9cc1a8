// Stand-in for the platform's JDOM fork (org.jdom.Namespace): a prefix bound to a URI.
package org.jdom;

import java.util.Objects;

public final class Namespace {
  public static final Namespace NO_NAMESPACE = new Namespace("", "");

  private final String prefix;
  private final String uri;

  private Namespace(String prefix, String uri) {
    this.prefix = prefix;
    this.uri = uri;
  }

  public static Namespace getNamespace(String uri) {
    return getNamespace("", uri);
  }

  public static Namespace getNamespace(String prefix, String uri) {
    if ((prefix == null || prefix.isEmpty()) && (uri == null || uri.isEmpty())) return NO_NAMESPACE;
    // This stub accepts any prefix and URI pair, such as a prefix with an empty URI, where JDOM
    // checks them and throws IllegalNameException.
    return new Namespace(prefix == null ? "" : prefix, uri == null ? "" : uri);
  }

  public String getPrefix() {
    return prefix;
  }

  public String getURI() {
    return uri;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Namespace && ((Namespace)o).uri.equals(uri);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uri);
  }

  @Override
  public String toString() {
    return "[Namespace: prefix \"" + prefix + "\" is mapped to URI \"" + uri + "\"]";
  }
}
