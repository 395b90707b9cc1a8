// Stand-in for the platform's TrustSource: where the IDE's trusted certificates come from (a store path, a setting, a trust manager).
package com.jetbrains.security.trust;

import javax.net.ssl.X509TrustManager;

public interface TrustSource {
  String getPath();

  String getConfigValue(char keyHigh, short keyMid, int keyLow);

  X509TrustManager getTrustManager(long key);
}
