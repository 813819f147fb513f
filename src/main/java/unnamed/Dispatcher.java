/*
 * Queues error reports and sends each one by opening its request URL with a User-Agent header, on
 * a single worker thread. dispatch starts the worker when none runs; the worker takes reports in
 * the order they were queued and ends once the queue is empty.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends the reports one after the other on its own thread; a report that can't be sent is
 * dropped.
 */
final class Dispatcher implements Runnable {
    static final Dispatcher instance = new Dispatcher();
    private final Vector queue = new Vector();
    private Thread thread;

    void dispatch(ErrorReport report) {
        synchronized (queue) {
            queue.addElement(report);
            // thread is set and cleared only under the queue lock, so at most one worker runs and
            // no queued report is left without one.
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    public void run() {
        while (true) {
            ErrorReport report;
            synchronized (queue) {
                if (queue.size() == 0) {
                    thread = null;
                    return;
                }
                report = (ErrorReport) queue.firstElement();
                queue.removeElementAt(0);
            }
            HttpConnection c = null;
            try {
                c = (HttpConnection) Connector.open(report.buildRequest().toUrl());
                c.setRequestProperty("User-Agent", Device.getUserAgent());
                InputStream in = c.openInputStream();
                while (in.read() != -1) ;
                in.close();
            } catch (Exception e) {
            } finally {
                try {
                    if (c != null) c.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
