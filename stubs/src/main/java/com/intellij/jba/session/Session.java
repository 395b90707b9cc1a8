// Stand-in for the platform's transport Session: the connection a packet handler and session manager work on.
package com.intellij.jba.session;

public interface Session {
}
