// Stand-in for the platform's CredentialsCase: what is done with a remote SDK's credentials when its connection is of a kind.
package com.intellij.remote.ext;

import com.intellij.remote.CredentialsType;

public interface CredentialsCase<T> {
  CredentialsType<T> getType();

  void process(T credentials);
}
