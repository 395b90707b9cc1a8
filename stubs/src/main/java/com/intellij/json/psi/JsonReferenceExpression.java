// Stand-in for the platform's JsonReferenceExpression: a bare word where a value is expected (such as while typing).
package com.intellij.json.psi;

public interface JsonReferenceExpression extends JsonValue {
}
