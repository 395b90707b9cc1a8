// Stand-in for the licence server client's request for a floating ticket: holds what is asked for.
package com.jetbrains.ls.requests;

public class ObtainTicketRequest extends AbstractRequest {
  public final long number;
  public final String projectName;
  public final int licenseType;
  public final int renewablePeriod;
  public final boolean renewable;
  public final String[] values;

  public ObtainTicketRequest(long number, String projectName, int licenseType, int renewablePeriod, boolean renewable,
                             String first, String second, String third, String fourth) {
    this.number = number;
    this.projectName = projectName;
    this.licenseType = licenseType;
    this.renewablePeriod = renewablePeriod;
    this.renewable = renewable;
    this.values = new String[]{first, second, third, fourth};
  }
}
