/*
 * Holds one application-level ON or MUTED status, starting at ON. getInstance returns the
 * registered application service, so all callers share it.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.application.ApplicationManager;

public class QualityToolsNotifier {

    enum Status {
        ON,
        MUTED
    }

    private Status myStatus = Status.ON;

    public static QualityToolsNotifier getInstance() {
        return ApplicationManager.getApplication().getService(QualityToolsNotifier.class);
    }

    public Status getStatus() {
        return myStatus;
    }

    public void setStatus(Status status) {
        myStatus = status;
    }
}
