/*
 * Receives a nightly lookup's outcome: gotResponse with the parsed DTO on success, or gotError on
 * failure. NOP_LISTENER ignores both.
 */
package org.zeroturnaround.jrebel.client.nightly;

public interface NightlyLookupListener {

  public static final NightlyLookupListener NOP_LISTENER = new NightlyLookupListener() {

    @Override
    public void gotResponse(NightlyDto dto) {
    }

    @Override
    public void gotError() {
    }
  };

  public void gotResponse(NightlyDto dto);

  public void gotError();

}
