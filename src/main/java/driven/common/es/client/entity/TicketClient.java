/*
 * Ties EntityClient to Ticket documents in the entity index and supplies Ticket.EMPTY as the empty
 * value.
 */
package driven.common.es.client.entity;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;
import driven.management.entity.Ticket;

public class TicketClient extends EntityClient<Ticket> {

	public TicketClient(ESClientProvider  esClientProvider) {
		super(esClientProvider, TimeBasedIndex.IndexType.DRIVEN_ENTITY, Ticket.class.getSimpleName());
	}

	@Override
	public Ticket emptyObject() {
		return Ticket.EMPTY;
	}
}
