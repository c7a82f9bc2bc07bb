package com.evrivik;

import java.util.Iterator;
import java.util.LinkedList;

import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashChangerService113;
import jpos.services.EventCallbacks;

/**
 * Queues a service's events and delivers them on its own daemon thread, by the UnifiedPOS rules:
 * nothing while FreezeEvents is true; a DataEvent only while DataEventEnabled is true, which is set
 * back to false before the event is fired; status updates do not wait on DataEventEnabled.
 * The thread ends on Close(), or once the service answers E_CLOSED.
 */
public class EventThread extends Thread {

    private final CashChangerService113 service;
    private final EventCallbacks callbacks;
    private final LinkedList<JposEvent> events = new LinkedList<>();
    private long signals;
    private boolean closed;

    public EventThread(CashChangerService113 service, EventCallbacks callbacks) {
        super("EventThread");
        this.service = service;
        this.callbacks = callbacks;
        setDaemon(true);
        // setDaemon must come before start(), which throws IllegalThreadStateException on a
        // started thread. Each instance starts its own thread as soon as it is built.
        start();
    }

    public synchronized void SignalDataEvent(int status) {
        events.add(new DataEvent(callbacks.getEventSource(), status));
        Notify();
    }

    public synchronized void SignalStatusUpdateEvent(int status) {
        events.add(new StatusUpdateEvent(callbacks.getEventSource(), status));
        Notify();
    }

    /** The number of DataEvents queued. */
    public synchronized int CurrentEventCount() {
        return (int) events.stream().filter(event -> event instanceof DataEvent).count();
    }

    /** Wakes the thread to look at FreezeEvents and DataEventEnabled again. */
    public synchronized void Notify() {
        signals++;
        notifyAll();
    }

    public synchronized void Close() {
        closed = true;
        notifyAll();
    }

    @Override
    public void run() {
        try {
            while (true) {
                long seen;
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                    // Taken before the service's flags are read, so a Notify() arriving while they
                    // are read changes signals and the wait below returns at once instead of
                    // missing it.
                    seen = signals;
                }
                // The service and the listeners are called outside this lock: the service's setters call Notify().
                JposEvent event = service.getFreezeEvents() ? null : next(service.getDataEventEnabled());
                if (event == null) {
                    synchronized (this) {
                        // Loops because wait() may wake spuriously; only a new signal or Close()
                        // ends the sleep.
                        while (!closed && signals == seen) {
                            wait();
                        }
                    }
                } else if (event instanceof DataEvent) {
                    // Cleared before firing, so a listener that sets it true again inside its
                    // handler is not overwritten and receives the next queued DataEvent.
                    service.setDataEventEnabled(false);
                    callbacks.fireDataEvent((DataEvent) event);
                } else {
                    callbacks.fireStatusUpdateEvent((StatusUpdateEvent) event);
                }
            }
        } catch (JposException | InterruptedException closedService) {
            // The service is closed: no one is left to deliver to.
        }
    }

    // Takes the first event that may be delivered now.
    private synchronized JposEvent next(boolean dataEventEnabled) {
        for (Iterator<JposEvent> it = events.iterator(); it.hasNext(); ) {
            JposEvent event = it.next();
            // Status updates may pass queued DataEvents, so order is kept only within each kind of
            // event.
            if (dataEventEnabled || !(event instanceof DataEvent)) {
                it.remove();
                return event;
            }
        }
        return null;
    }
}
