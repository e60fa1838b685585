package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.javarebel.ExpiredLicenseException;
import com.talnolio.javarebel.SDKLicensingImpl;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Calendar;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.http.Http;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * The licensing of the plug-in: the licensing core ({@link SDKLicensingImpl}) run in this process.
 * Every status found goes to {@link Watcher#gotSomeLicensingStatus}.
 */
public class JRebelLicensingImpl extends JRebelLicensing {
  private final Licensing licensing = new SDKLicensingImpl();

  @Override
  public LicensingStatus goOffline(int seatDuration) throws Licensing.ActivationException {
    licensing.goOffline(seatDuration);
    return getLicensingStatus();
  }

  @Override
  public LicensingStatus goOfflineAuto(int seatDuration) throws Licensing.ActivationException {
    licensing.goOfflineAuto(seatDuration);
    return getLicensingStatus();
  }

  @Override
  public LicensingStatus goOnline() throws Licensing.ActivationException {
    licensing.goOnline();
    return getLicensingStatus();
  }

  @Override
  public LicensingStatus activateLicenseToken(String token, final String email) {
    return doActivationAction(new ActivationAction<String>() {
      @NotNull
      public Licensing.SDKLicenseInfo activate(String key) throws Licensing.ActivationException {
        return licensing.activateFromKey(key, email);
      }
    }, token);
  }

  @Override
  public LicensingStatus activateLicenseFile(File licenseFile) {
    return doActivationAction(new ActivationAction<File>() {
      @NotNull
      public Licensing.SDKLicenseInfo activate(File file) throws Licensing.ActivationException {
        return licensing.activateFromFile(file);
      }
    }, licenseFile);
  }

  @NotNull
  @Override
  public LicensingStatus getLicensingStatus() {
    LicensingStatus status;
    try {
      status = reserveSeat();
    } catch (Licensing.ActivationException e) {
      status = new LicensingStatus(e);
    }
    Watcher.gotSomeLicensingStatus(status);
    return status;
  }

  /** Finds the current license (renewing the License Server seat); the caller reports the status. */
  @Override
  public LicensingStatus reserveSeat() throws Licensing.ActivationException {
    Licensing.SDKLicenseInfo info;
    try {
      info = licensing.getCurrentLicense();
    } catch (ExpiredLicenseException e) {
      return new LicensingStatus(e.getLicenseInfo(), MSG_LICENSE_EXPIRED);
    }
    if (info.isValid()) {
      return new LicensingStatus(info);
    }
    LicensingMessage message = info.getErrorMessage() != null ? info.getErrorMessage() : MSG_NO_VALID_LICENSE;
    return new LicensingStatus(info.getLicenseType() == LicenseType.UNLICENSED ? null : info, message);
  }

  /** True when the trial registration service answers. */
  @Override
  public boolean isTrialRegistrationAvailable() {
    try {
      Http.withOSProxyStrategy().get(registrationRequest());
      return true;
    } catch (IOException | GeneralSecurityException e) {
      return false;
    }
  }

  /** Registers the trial with the registration service and activates the license token it hands out. */
  @Override
  public LicensingStatus registerTrial(TrialRegistrationFormData formData) {
    return doActivationAction(new ActivationAction<TrialRegistrationFormData>() {
      @NotNull
      public Licensing.SDKLicenseInfo activate(TrialRegistrationFormData data) throws Licensing.ActivationException {
        return licensing.activateFromKey(requestTrialLicense(data), data.email);
      }
    }, formData);
  }

  /** Posts the form to the registration service: the license token it answers with, or its refusal. */
  private static String requestTrialLicense(TrialRegistrationFormData data) throws Licensing.ActivationException {
    Request request = registrationRequest().param("first_name", data.firstName).param("last_name", data.lastName)
        .param("email", data.email).param("phone", data.phone).param("organization", data.organization);
    Response response;
    try {
      response = Http.withOSProxyStrategy().post(request);
    } catch (IOException | GeneralSecurityException e) {
      throw new Licensing.ActivationException(5, e, new LicensingMessage(e.getMessage() + ". Trial registration connection failed."));
    }
    Object json = JSONValue.parse(response.body);
    Object token = response.statusCode == 200 && json instanceof JSONObject ? ((JSONObject) json).get("license") : null;
    if (token == null) {
      throw new Licensing.ActivationException(5, null,
          new LicensingMessage(response.body.isEmpty() ? "HTTP " + response.statusCode : response.body));
    }
    return token.toString();
  }

  private static Request registrationRequest() {
    Request request = new Request(HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION);
    request.setTimeout(10000);
    return request;
  }

  @Override
  public String getGuid() {
    return licensing.getGuid();
  }

  @Override
  public void checkLicenseServerAvailability() {
    licensing.checkLicenseServerAvailability();
  }

  @Override
  TrialFootprintState getTrialFootprintState() {
    try {
      licensing.wasEvalHere();
      return TrialFootprintState.NO_TRACE;
    } catch (Licensing.ActivationException e) {
      return e.getFaultCode() == 19 ? TrialFootprintState.TRIAL_USED : TrialFootprintState.UNKNOWN;
    } catch (RuntimeException e) {
      return TrialFootprintState.UNKNOWN;
    }
  }

  @Override
  public Calendar getFoundTrialLicenseEndDate() {
    try {
      licensing.getTrialEnd();
    } catch (Licensing.ActivationException e) {
      if (e.getFaultCode() == 19 && e.getErrorMessage() != null) {
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(Long.parseLong(e.getErrorText(), 16));
        return end;
      }
    }
    return null;
  }
}
