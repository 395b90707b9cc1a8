// Stand-in for the licence server client's ObtainLicenseResponse; refused like every response here.
package com.jetbrains.ls.responses;

public class ObtainLicenseResponse extends AbstractResponse {
}
