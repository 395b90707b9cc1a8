// Stand-in for the platform's PathMappingSettings: pairs of a local folder and the folder it is on another machine;
// a path under a local root is turned into the path under its remote root and back (the longest matching root wins).
package com.intellij.util;

import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PathMappingSettings {
  private List<PathMapping> myPathMappings;

  public PathMappingSettings() {
    this(new ArrayList<>());
  }

  public PathMappingSettings(List<PathMapping> pathMappings) {
    myPathMappings = pathMappings == null ? new ArrayList<>() : new ArrayList<>(pathMappings);
  }

  @XCollection(propertyElementName = "mappings")
  public List<PathMapping> getPathMappings() {
    return myPathMappings;
  }

  public void setPathMappings(List<PathMapping> pathMappings) {
    myPathMappings = pathMappings == null ? new ArrayList<>() : new ArrayList<>(pathMappings);
  }

  public void add(PathMapping mapping) {
    myPathMappings.add(mapping);
  }

  public void addAll(PathMappingSettings settings) {
    myPathMappings.addAll(settings.getPathMappings());
  }

  public boolean isEmpty() {
    return myPathMappings.isEmpty();
  }

  public String convertToRemote(String localPath) {
    PathMapping best = null;
    for (PathMapping mapping : myPathMappings) {
      if (mapping.canReplaceLocal(localPath) && (best == null || norm(mapping.getLocalRoot()).length() > norm(best.getLocalRoot()).length())) {
        best = mapping;
      }
    }
    return best == null ? localPath : best.mapToRemote(localPath);
  }

  public String convertToLocal(String remotePath) {
    PathMapping best = null;
    for (PathMapping mapping : myPathMappings) {
      if (mapping.canReplaceRemote(remotePath) && (best == null || norm(mapping.getRemoteRoot()).length() > norm(best.getRemoteRoot()).length())) {
        best = mapping;
      }
    }
    return best == null ? remotePath : best.mapToLocal(remotePath);
  }

  public static String norm(String path) {
    String p = path == null ? "" : path.replace('\\', '/');
    while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
    return p;
  }

  static boolean isUnder(String path, String root) {
    String p = norm(path);
    String r = norm(root);
    return !r.isEmpty() && (p.equals(r) || p.startsWith(r.endsWith("/") ? r : r + "/"));
  }

  @Tag("path_mapping")
  public static class PathMapping {
    private String myLocalRoot;
    private String myRemoteRoot;

    public PathMapping() {
    }

    public PathMapping(String localRoot, String remoteRoot) {
      myLocalRoot = localRoot;
      myRemoteRoot = remoteRoot;
    }

    @Attribute("local_path")
    public String getLocalRoot() {
      return myLocalRoot;
    }

    public void setLocalRoot(String localRoot) {
      myLocalRoot = localRoot;
    }

    @Attribute("remote_path")
    public String getRemoteRoot() {
      return myRemoteRoot;
    }

    public void setRemoteRoot(String remoteRoot) {
      myRemoteRoot = remoteRoot;
    }

    public boolean canReplaceLocal(String localPath) {
      return localPath != null && isUnder(localPath, myLocalRoot);
    }

    public boolean canReplaceRemote(String remotePath) {
      return remotePath != null && isUnder(remotePath, myRemoteRoot);
    }

    public String mapToRemote(String localPath) {
      return norm(myRemoteRoot) + norm(localPath).substring(norm(myLocalRoot).length());
    }

    public String mapToLocal(String remotePath) {
      return norm(myLocalRoot) + norm(remotePath).substring(norm(myRemoteRoot).length());
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof PathMapping && Objects.equals(myLocalRoot, ((PathMapping)o).myLocalRoot) &&
             Objects.equals(myRemoteRoot, ((PathMapping)o).myRemoteRoot);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myLocalRoot, myRemoteRoot);
    }
  }
}
