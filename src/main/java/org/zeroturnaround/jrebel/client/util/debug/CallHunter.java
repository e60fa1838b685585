/*
 * Detects bursts of calls to registerCall: more than the allowed number of calls within a sliding
 * time window. Each call adds a CallRecord, holding the time, the thread and optionally the stack,
 * to a list that all callers share and that is guarded by locking on the list. Once the list
 * reaches the limit, records older than the window are trimmed. If the list is still over the
 * limit, a snapshot of it is reported and the list is cleared. The report runs after the lock is
 * released and goes to the observer, or to standard error when there is no observer.
 */
package org.zeroturnaround.jrebel.client.util.debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Debugging logger to detect too often calls of listed methods.
 * check {@link CallHunters}.
 * 
 */
public final class CallHunter
{
  /**
   * Captures the time and thread of one call when it is constructed; stackTrace is null when
   * saving was off, which isStackTraceSaved relies on.
   */
  public static final class CallRecord
  {
    private final long timestamp;

    private final String threadName;

    private final String stackTrace;

    private CallRecord(boolean saveStackTrace)
    {
      timestamp = System.currentTimeMillis();
      Thread actualThread = Thread.currentThread();
      threadName = actualThread.getName();
      if (saveStackTrace) {
        // Std:
        // thread
        // log
        // CallRecord
        // CallHunter
        int skipCounter = 4;
        StringBuilder buffer = new StringBuilder();
        for (StackTraceElement e : actualThread.getStackTrace()) {
          if (skipCounter == 0) {
            // Frames are separated by newlines, with none before the first frame or after the
            // last.
            if (buffer.length() > 0) {
              buffer.append('\n');
            }
            buffer.append(e.toString());
          }
          else {
            --skipCounter;
          }
        }
        stackTrace = buffer.toString();
      }
      else {
        stackTrace = null;
      }
    }

    @Override
    public String toString() {
      StringBuilder res = new StringBuilder();
      res.append("Timestamp: ").append(timestamp).append(" Thread: ").append(threadName);
      if (stackTrace != null) {
        res.append("\n----------------\n").append(stackTrace).append("\n----------------\n");
      }
      return res.toString();
    }

    public long getTimestamp() {
      return timestamp;
    }

    public String getThreadName() {
      return threadName;
    }

    public boolean isStackTraceSaved() {
      return stackTrace != null;
    }

    public String getStackTraceIfSaved() {
      return stackTrace;
    }
  }

  public interface TooManyCallsObserver
  {
    /**
     * The records array is newest first and holds only calls inside the window.
     */
    void onTooManyCalls(CallHunter source, CallRecord records[]);
  }

  private final long timeDelayInMiliseconds;

  private final int maxAllowedCallsPerTimeDelay;

  private final String name;

  private final TooManyCallsObserver observer;

  private final boolean saveStackTrace;

  /**
   * Newest record at index 0; every read and write happens inside synchronized(records).
   */
  private final List<CallRecord> records = new ArrayList<CallRecord>();

  public CallHunter(String callHunterName,
      long timeDelayInMilliseconds,
      int maxNumberOfAllowedCallsPerTimeDelay,
      TooManyCallsObserver observer,
      boolean saveStackTraceForCall)
  {
    // A null name becomes a placeholder so reports never print null.
    name = callHunterName == null ? "noname" : callHunterName;
    timeDelayInMiliseconds = timeDelayInMilliseconds;
    maxAllowedCallsPerTimeDelay = maxNumberOfAllowedCallsPerTimeDelay;
    this.observer = observer;
    saveStackTrace = saveStackTraceForCall;
  }

  public int getMaxAllowedCallsPertTimeDelay() {
    return maxAllowedCallsPerTimeDelay;
  }

  public long getTimeDelay() {
    return timeDelayInMiliseconds;
  }

  public String getName() {
    return name;
  }

  public void registerCall() {
    CallRecord[] callsDetectedInAllowedPeriod = null;
    synchronized (records) {
      // Inserting at the front keeps timestamps descending, so the scan below can stop at the
      // first stale record.
      records.add(0, new CallRecord(saveStackTrace));
      // If max allowed number of calls is reached; there's no possibility to
      // do more calls
      if (records.size() >= maxAllowedCallsPerTimeDelay) {
        // Example with limit 3 and delay 1000: calls at 4500, 4800, 5000 and 5100 give border
        // 4100; all four are kept, and 3 < 4 triggers a report.
        long borderTime = System.currentTimeMillis() - timeDelayInMiliseconds;
        // Search for new number of calls
        int actualCaseCounter = 0;
        while (actualCaseCounter < records.size()) {
          if (records.get(actualCaseCounter).getTimestamp() >= borderTime) {
            ++actualCaseCounter;
          }
          else {
            // This and others are too older and we do not need them anymore
            break;
          }
        }
        // Removing the calls out of time border
        while (records.size() > actualCaseCounter) {
          // Everything from the first stale index to the end is older than the border, so the tail
          // is removed.
          records.remove(actualCaseCounter);
        }

        if (maxAllowedCallsPerTimeDelay < records.size()) {
          callsDetectedInAllowedPeriod = records.toArray(new CallRecord[records.size()]);
          // Clearing starts counting afresh, so the same burst is not reported again on the next
          // call.
          records.clear();
        }
      }
    }
    // Notification has to be out of synchronized block to avoid deadlocks in
    // some specific cases.
    if (callsDetectedInAllowedPeriod != null) {
      // With no observer, a header with the count and name is printed, then each record.
      if (observer == null) {
        System.err.println("Detected calls (" + callsDetectedInAllowedPeriod.length + ") : " + name + "\n" +
            "---------------------------");
        for (CallRecord r : callsDetectedInAllowedPeriod) {
          System.err.println(r.toString());
        }
      }
      else {
        observer.onTooManyCalls(this, callsDetectedInAllowedPeriod);
      }
    }
  }

}
