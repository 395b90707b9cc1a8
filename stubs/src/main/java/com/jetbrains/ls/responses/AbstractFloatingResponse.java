// Stand-in for the licence server client's floating-licence response; refused like every response here.
package com.jetbrains.ls.responses;

public abstract class AbstractFloatingResponse extends AbstractResponse {
}
