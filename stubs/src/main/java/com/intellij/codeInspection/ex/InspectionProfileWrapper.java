// Stand-in for the platform's InspectionProfileWrapper: a profile a run uses in place of the current one (a file may
// carry the function that makes it, e.g. for a batch run).
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiFile;

import java.util.function.Function;

public class InspectionProfileWrapper {
  public static final Key<Function<InspectionProfile, InspectionProfileWrapper>> CUSTOMIZATION_KEY = Key.create("Inspection Profile Wrapper Customization");

  private final InspectionProfile myProfile;

  public InspectionProfileWrapper(InspectionProfile profile) {
    myProfile = profile;
  }

  public InspectionProfile getInspectionProfile() {
    return myProfile;
  }

  /** The function that makes the profile wrapper the file is inspected with, or null for the current profile. */
  public static Function<InspectionProfile, InspectionProfileWrapper> getCustomInspectionProfileWrapper(PsiFile file) {
    return file.getUserData(CUSTOMIZATION_KEY);
  }
}
