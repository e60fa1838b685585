package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.annotation.Nonnull;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ServerResponse{
  public final String statusCode;
  public final String statusMessage;
  public final String msg;
  public final String company;
  public final String serverVersion;
  public final String serverProtocolVersion;
  public final String serverRandomness;
  public final String signature;  
  public final String serverGuid;  

  ServerResponse(@Nonnull JSONObject json) {
    statusCode = (String)json.get("statusCode");
    statusMessage = (String)json.get("statusMessage");
    msg = (String)json.get("msg"); 
    company = (String)json.get("company");
    serverVersion = (String)json.get("serverVersion");
    serverProtocolVersion = (String)json.get("serverProtocolVersion");
    signature = (String)json.get("signature");
    serverRandomness = (String)json.get("serverRandomness");
    serverGuid = (String)json.get("serverGuid");
  }

  public static final class LicenseResponse extends ServerResponse {
    public final Long licenseId;    
    public final String orderId;    
    public final boolean offline;    
    public final Calendar validFrom;
    public final Calendar validUntil;
    public final Calendar licenseValidFrom;
    public final Calendar licenseValidUntil;
    public final List<String> zeroIds = new ArrayList<String>();    
    public final List<String> accountIds = new ArrayList<String>();
    public final String seatPoolType;
    public final boolean evaluationLicense;

    LicenseResponse(@Nonnull JSONObject json) {
      super(json);
      licenseId = (Long)json.get("id");
      orderId = (String)json.get("orderId");
      offline = Boolean.TRUE.equals(json.get("offline"));
      validFrom = TimestampUtil.toCalendar((Long)json.get("validFrom"));
      validUntil = TimestampUtil.toCalendar((Long)json.get("validUntil"));
      licenseValidFrom = TimestampUtil.toCalendar((Long)json.get("licenseValidFrom"));
      licenseValidUntil = TimestampUtil.toCalendar((Long)json.get("licenseValidUntil"));
      JSONArray zeroIdsJson = (JSONArray) json.get("zeroIds");
      if (zeroIdsJson != null) {
        zeroIds.addAll(zeroIdsJson);
      }
      JSONArray accountIdsJson = (JSONArray) json.get("accountIds");
      if (accountIdsJson != null) {
        accountIds.addAll(accountIdsJson);        
      }
      seatPoolType = (String)json.get("seatPoolType");
      evaluationLicense = Boolean.TRUE.equals(json.get("evaluationLicense"));
    }
    
  }
  
}
