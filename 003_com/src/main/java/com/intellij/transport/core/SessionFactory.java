package com.intellij.transport.core;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface SessionFactory {
    Channel createSession(char role,
                          short sessionVersion,
                          int remoteBuildNumber
    ) throws SendException;

    Channel findSession(
            long cookie
    ) throws SendException;

    @NotNull
    List listSessions(char role,
                      short sessionVersion,
                      int remoteBuildNumber
    );
}
