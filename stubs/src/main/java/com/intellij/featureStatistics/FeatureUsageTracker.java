// Stand-in for the platform's FeatureUsageTracker: counts the IDE features a user invoked (for the productivity guide).
// No guide is shown here, so the use is only logged at debug level.
package com.intellij.featureStatistics;

import com.intellij.openapi.diagnostic.Logger;

public class FeatureUsageTracker {
  private static final Logger LOG = Logger.getInstance(FeatureUsageTracker.class);
  private static final FeatureUsageTracker INSTANCE = new FeatureUsageTracker();

  public static FeatureUsageTracker getInstance() {
    return INSTANCE;
  }

  public void triggerFeatureUsed(String featureId) {
    LOG.debug("feature used: " + featureId);
  }
}
