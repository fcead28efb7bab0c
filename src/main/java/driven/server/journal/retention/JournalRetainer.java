/*
 * Base class for journal archive retention, built as a TimerTask. When archiving is enabled,
 * construction schedules it on its own Timer and adds a shutdown hook that cancels the timer and
 * runs retain() one last time. Subclasses supply retain().
 */
package driven.server.journal.retention;

import driven.common.DrivenProps;
import driven.common.util.ThrowableUtil;

import java.util.Timer;
import java.util.TimerTask;

import static driven.common.util.logging.DrivenLogger.LOG;

public abstract class JournalRetainer extends TimerTask implements Runnable {

    protected final DrivenProps drivenProps;
    private final Timer timer;

    protected JournalRetainer(DrivenProps drivenProps) {

        this.drivenProps = drivenProps;
        timer = new Timer();

        if (drivenProps.getArchiveEnabled()) {
            // retention runs every 15 minutes
            final long period = 15 * 60 * 1000;
            // The first run comes one period after construction, then every 15*60*1000 = 900000
            // ms.
            timer.schedule(this, period, period);
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    timer.cancel();
                    retain();
                }
            });
        }
    }

    @Override
    public void run() {
        // Throwables that propagateIfVME does not rethrow are logged here; an exception escaping
        // run() would end the Timer's thread and stop later runs.
        try {
            retain();
        } catch (Throwable e){
            ThrowableUtil.propagateIfVME(e);
            LOG.error("log retention failed", e);
        }
    }
    public abstract void retain();
}
