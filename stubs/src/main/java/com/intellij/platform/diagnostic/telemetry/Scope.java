// Stand-in for the platform's telemetry Scope: the name under which a part's spans are traced.
package com.intellij.platform.diagnostic.telemetry;

public record Scope(String name) {
}
