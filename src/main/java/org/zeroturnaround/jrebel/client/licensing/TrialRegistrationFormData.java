package org.zeroturnaround.jrebel.client.licensing;

/**
 * What the user entered in the online trial form.
 */
public class TrialRegistrationFormData {
  public final String firstName;
  public final String lastName;
  public final String email;
  public final String phone;
  public final String organization;

  public TrialRegistrationFormData(String firstName, String lastName, String email, String phone, String organization) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phone = phone;
    this.organization = organization;
  }

  @Override
  public String toString() {
    return "TrialRegistrationFormData[" + firstName + " " + lastName + ", " + email + ", " + phone + ", " + organization + "]";
  }
}
