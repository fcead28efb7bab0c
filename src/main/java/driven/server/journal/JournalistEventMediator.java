/*
 * Relays rollover signals to at most one registered JournalRetainer, either on the caller's thread
 * or on a new thread per event. Both paths lock the mediator, so retain calls never overlap.
 */
package driven.server.journal;

import driven.common.util.logging.DrivenLogger;
import driven.server.journal.retention.JournalRetainer;

import java.lang.ref.WeakReference;

/**
 * Singleton used by a JournalistFileAppender to signal the registered JournalRetainer
 * to process the rolled over log file.
 */
public class JournalistEventMediator
{
    private static JournalistEventMediator instance = null;

    private JournalistEventMediator()
    {
    }

    public synchronized static JournalistEventMediator getInstance()
    {
        if (instance == null)
        {
            instance = new JournalistEventMediator();
        }

        return instance;
    }

    /**
     * Held weakly, so registering does not keep the retainer alive; before any registration, or
     * once the retainer is collected, events do nothing.
     */
    private WeakReference<JournalRetainer>  journalArchiverReference = new WeakReference<JournalRetainer>(null);

    public void register(JournalRetainer journalArchiver)
    {
        // A new registration replaces the previous one.
        journalArchiverReference = new WeakReference<JournalRetainer>(journalArchiver);
    }

    public void blockingEvent()
    {
        DrivenLogger.LOG.info("blocking journal rollover initiated");
        synchronized (this)
        {
            if (journalArchiverReference.get() != null)
                journalArchiverReference.get().retain();
        }
    }

    public void event()
    {
        DrivenLogger.LOG.info("journal rollover event initiated");
        // A fresh thread per event keeps the caller from waiting on retain.
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                synchronized(JournalistEventMediator.this)
                {
                    if (journalArchiverReference.get() != null)
                        journalArchiverReference.get().retain();
                }
            }
        };

        t.start();
    }
}
