// Stand-in for the Deployment plug-in's Deployable: a place files are deployed to (a server reached through a protocol, or a folder).
package com.jetbrains.plugins.webDeployment.config;

import org.jetbrains.annotations.NotNull;

public interface Deployable {
  @NotNull
  String getId();

  @NotNull
  String getName();

  @NotNull
  AccessType getAccessType();

  /** The commons-vfs URL of the folder the deploy paths start from (file:///..., sftp://host/...). */
  @NotNull
  String getRootUrl();

  /** Whether files must be copied there (a folder the web server already serves from needs no transfer). */
  boolean needsTransfer();
}
