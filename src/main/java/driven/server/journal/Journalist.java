package driven.server.journal;

import driven.management.rest.PutItem;

import java.util.Collection;

/**
 * Records the items of each bulk upload.
 */
public interface Journalist {

    void journal(Collection<PutItem> items);
}
