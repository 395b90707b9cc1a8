// Stand-in for the licence server client's ObtainTrialResponse; refused like every response here.
package com.jetbrains.ls.responses;

public class ObtainTrialResponse extends AbstractResponse {
}
