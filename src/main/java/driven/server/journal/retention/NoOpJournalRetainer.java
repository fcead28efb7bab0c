/*
 * Retainer whose retain() only writes a debug line; the base class still schedules it when
 * archiving is enabled.
 */
package driven.server.journal.retention;

import driven.common.DrivenProps;

import static driven.common.util.logging.DrivenLogger.LOG;

public class NoOpJournalRetainer extends JournalRetainer {

    public NoOpJournalRetainer(DrivenProps drivenProps) {
        super(drivenProps);
        LOG.info("no-op journal archive retention is enabled");
    }

    @Override
    public void retain() {
        LOG.debug("intentional no-op");
    }
}
