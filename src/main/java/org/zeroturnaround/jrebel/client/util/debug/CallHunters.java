package org.zeroturnaround.jrebel.client.util.debug;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Contains all static {@link CallHunter} objects that are notified about method calls.
 * 
 *
 */
public final class CallHunters implements CallHunter.TooManyCallsObserver
{
  private static final Log logger = JRebelClientAdapter.getInstance().getLogger(CallHunters.class);

  private static final CallHunters INSTANCE = new CallHunters();

  private CallHunters()
  {}

  /** {@inheritDoc} */
  public void onTooManyCalls(CallHunter source, CallHunter.CallRecord[] detectedCalls) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("Detected ").append(detectedCalls.length).append(" calls during ")
        .append(source.getTimeDelay()).append(" ms (max allowed ").append(source.getMaxAllowedCallsPertTimeDelay())
        .append(") by hunter '").append(source.getName()).append("'\n");
    buffer.append("------------------------\n");
    for (int i = 0; i < detectedCalls.length; ++i) {
      if (i > 0) {
        buffer.append('\n');
      }
      buffer.append(detectedCalls[i].toString());
    }
    buffer.append("\n------------------------\n");
    logger.warn(buffer.toString());
  }

  public static final CallHunter LICENSING_STATUS =
      new CallHunter("Licensing Status",
          60 * 1000, // Time delay between which we allow to do only specific amount of
                     // calls
          2,// maxAllowedCallsPerTimeDelay (e.g. maximum 2 calls per minute),
          // if more would be decteted then notification is sent
          INSTANCE, // Observer of violations
          false); // If true, then we save also stack trace for each call
}
