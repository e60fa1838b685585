/*
 * Wraps a JDI event queue so that event sets come back as wrapper mirrors. When configuration
 * enables pumping, the constructor starts a daemon thread that blocks on the underlying queue,
 * wraps each event set and appends it to a local list. remove calls then take from that list under
 * this object's monitor, waiting for a notify from the pump, a timer thread, an interrupt or a
 * close. Otherwise remove calls go straight to the underlying queue. The list and the interrupted
 * and closed flags are shared by the pump, the timers and the callers, and they are changed only
 * while holding this object's monitor.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ClassNotPreparedException;
import com.sun.jdi.InconsistentDebugInfoException;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VMOutOfMemoryException;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.Logger;

import java.util.LinkedList;

public class JREventQueue extends JRMirror implements EventQueue {

	/**
	 * Read once per instance before the constructor body runs. It decides both whether the pump
	 * starts and which path remove takes.
	 */
	private final boolean pumpEvents = Configuration.getInstance().pumpEvents();

	private boolean interrupted;

	private static final Logger log = Logger.getLogger("evqueue");

	public JREventQueue(JRVirtualMachine virtualMachine, EventQueue underlying) {
		super(virtualMachine, underlying);

		if (pumpEvents) {
			pumpEvents();
		}
	}

	@Override
	public EventQueue underlying() {
		return (EventQueue) super.underlying();
	}

	private void pumpEvents() {
		Thread t = new Thread("rebel-jdi-event-pump") {
			@Override
			public void run() {
				log.log("rebel-jdi-event-pump started runnig");
				try {
					// Loops until an exception other than the listed recoverable ones ends it;
					// those are logged and the next event set is awaited.
					while (true) {
						try {
							JREventQueue.this.enqueue(JREventWrapper.wrap(jrVirtualMachine(), underlying().remove()));
						} catch (InterruptedException e) {
							// An interrupt of the pump becomes a flag, so a waiting remove throws
							// InterruptedException while the pump keeps running.
							interruptQueue();
						} catch (VMOutOfMemoryException vmme) {
							log.log("VMOutOfMemoryException encountered... we will survive");
							log.error(vmme);
						} catch (InconsistentDebugInfoException idie) {
							log.log("InconsistentDebugInfoException encountered... we will survive");
							log.error(idie);
						} catch (ObjectCollectedException oce) {
							log.log("ObjectCollectedException encountered... we will survive");
							log.error(oce);
						} catch (ClassNotPreparedException cnpe) {
							log.log("ClassNotPreparedException encountered... we will survive");
							log.error(cnpe);
						}
					}
				} catch (VMDisconnectedException e) {
					log.log("VM disconnected");
					// Marking the queue closed wakes waiting callers, which throw
					// VMDisconnectedException once the list is empty.
					closeQueue();
				} catch (Throwable t) {
					log.log("Unrecoverable error encountered, rebel-jdi-event-pump stopped");
					log.error(t);
					closeQueue();
				}
			}
		};
		// Daemon, so the pump does not keep the JVM running.
		t.setDaemon(true);
		t.start();
	}

	private synchronized void interruptQueue() {
		interrupted = true;
		this.notifyAll();
	}

	private synchronized void closeQueue() {
		closed = true;
		this.notifyAll();
	}

	public EventSet remove() throws InterruptedException {
		try {
			if (pumpEvents) {
				// A timeout of 0 starts no timer, so the call waits until an event set arrives or
				// the queue is interrupted or closed.
				return removeFromOurQueue(0);
			} else {
				return JREventWrapper.wrap(jrVirtualMachine(), underlying().remove());
			}
		} catch (InterruptedException ex) {
			throw ex;
		} catch (Throwable thr) {
			return (EventSet) ExceptionFilter.processException(this, thr);
		}
	}

	public EventSet remove(long timeout) throws InterruptedException {
		try {
			if (pumpEvents) {
				// Negative timeouts are clamped to 0; for example, remove(-5) waits with no limit,
				// like remove().
				return removeFromOurQueue(Math.max(timeout, 0));
			} else {
				return JREventWrapper.wrap(jrVirtualMachine(), underlying().remove(timeout));
			}
		} catch (InterruptedException ex) {
			throw ex;
		} catch (Throwable thr) {
			return (EventSet) ExceptionFilter.processException(this, thr);
		}
	}

	private final LinkedList<EventSet> eventSets = new LinkedList();

	private boolean closed = false;

	/**
	 * Empty event sets are dropped and the wait repeats. A null from a timeout ends the loop and
	 * is returned.
	 */
	public EventSet removeFromOurQueue(long timeout) throws InterruptedException {
		EventSet es = null;
		do {
			es = doRemove(timeout);
		} while (es != null && es.isEmpty());
		return es;
	}

	private TimerThread startTimerThread(long timeout) {
		TimerThread timerThread = new TimerThread(timeout);
		timerThread.setDaemon(true);
		timerThread.start();
		return timerThread;
	}

	/**
	 * Waiting continues only while the queue is open, the list is empty and the timer, if any, has
	 * not fired.
	 */
	private boolean shouldWait(TimerThread timerThread) {
		return !closed && eventSets.isEmpty() && (timerThread == null || !timerThread.getTimedOut());
	}

	private EventSet doRemove(long timeout) throws InterruptedException {
		EventSet es = null;
		synchronized (this) {
			if (!eventSets.isEmpty()) {
				es = (EventSet) eventSets.removeFirst();
			} else {
				TimerThread timerThread = null;
				try {
					if (timeout > 0L) {
						timerThread = startTimerThread(timeout);
					}

					while (shouldWait(timerThread)) {
						// wait releases the monitor, so enqueue and the timer can take it and
						// notify.
						this.wait();

						// The flag is cleared before throwing, so the first waiter to see it
						// reports the interrupt and other waiters keep waiting.
						if (interrupted) {
							interrupted = false;
							throw new InterruptedException();
						}
					}
				} finally {
					// A timer that has not fired is interrupted so that it ends without waking the
					// queue later.
					if (timerThread != null && !timerThread.getTimedOut()) {
						timerThread.interrupt();
					}
				}

				// A close is reported only once the list is empty, so event sets queued before it
				// are still handed out. When the list is empty and the queue is open, the timeout
				// has passed and null is returned; for example, remove(100) with no event for 100
				// ms returns null.
				if (eventSets.isEmpty()) {
					if (closed) {
						throw new VMDisconnectedException();
					}
				} else {
					es = (EventSet) eventSets.removeFirst();
				}
			}
		}
		return es;
	}

	private synchronized void enqueue(EventSet es) {
		eventSets.add(es);
		notifyAll();
	}

	/**
	 * Sleeps for the timeout, then under the queue's monitor sets timedOut and wakes all waiters.
	 * An interrupt during the sleep ends the thread without setting the flag.
	 */
	private final class TimerThread extends Thread {
		private boolean timedOut = false;
		private long timeout;

		TimerThread(long timeout) {
			this.timeout = timeout;
		}

		boolean getTimedOut() {
			return this.timedOut;
		}

		public void run() {
			try {
				Thread.sleep(this.timeout);

				JREventQueue queue = JREventQueue.this;
				synchronized (queue) {
					this.timedOut = true;
					queue.notifyAll();
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
