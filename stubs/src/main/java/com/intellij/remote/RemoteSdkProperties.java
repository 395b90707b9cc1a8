// Stand-in for the platform's RemoteSdkProperties: tells an SDK home on another machine (a remote scheme such as
// ssh:// or docker://) from a local one.
package com.intellij.remote;

import java.util.List;

public interface RemoteSdkProperties {
  List<String> REMOTE_SCHEMES = List.of("ssh", "sftp", "docker", "docker-compose", "vagrant", "wsl");

  static boolean isRemoteSdk(String path) {
    if (path == null) return false;
    int end = path.indexOf("://");
    return end > 0 && REMOTE_SCHEMES.contains(path.substring(0, end));
  }
}
