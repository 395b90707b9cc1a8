// Stand-in for the licence server client's response to a request for an agreement's text; refused like every response here.
package com.jetbrains.ls.responses;

public class ObtainAgreementResponse extends AbstractResponse {
}
