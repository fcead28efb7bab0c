package driven.common.es.status.reindex;

import java.util.Date;

/** The start date is the one the reindex was asked to begin from, null for all records. */
public class ReindexStarted extends ReindexMessage {
    private final Date startDate;

    public ReindexStarted(String hostName, Date startDate) {
        super(hostName);
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }
}
