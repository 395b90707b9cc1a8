// Stand-in for the platform's BalloonIdsHolder: an extension that names the balloon ids usage statistics may record.
package com.intellij.internal.statistic.collectors.fus.ui;

import java.util.List;

public interface BalloonIdsHolder {
  List<String> getBalloonIds();
}
