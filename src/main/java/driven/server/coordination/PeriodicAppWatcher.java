/*
 * Runs as a daemon timer task once a minute, after a one-minute delay, and only acts while this
 * server is the elected leader and web messaging is enabled. The field processedUpTo carries a
 * time watermark between runs: it is passed to AppStatusMessagingService.processApps, and the
 * value returned becomes the starting point for the next run. Losing leadership resets the
 * watermark to zero.
 */
package driven.server.coordination;

import com.google.inject.Inject;

import driven.common.util.ThrowableUtil;
import driven.server.DrivenServerProps;
import driven.server.webhooks.AppStatusMessagingService;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodicAppWatcher extends TimerTask {

	private static final Logger LOG = LoggerFactory.getLogger(PeriodicAppWatcher.class);

	/**
	 * The second constructor argument makes this a daemon thread, so the timer does not keep the
	 * JVM running.
	 */
	private Timer timer;

	private final DrivenServerProps properties;

	final long ONE_MINUTE = 60_000;

	private long processedUpTo = 0;

	private final LeaderElection leaderElection;

	private final AppStatusMessagingService appMsgService;

	@Inject
	public PeriodicAppWatcher(DrivenServerProps properties, LeaderElection leaderElection, AppStatusMessagingService appMsgService) {
		this.properties = properties;
		this.leaderElection = leaderElection;
		this.appMsgService = appMsgService;
		
		timer = new Timer(PeriodicAppWatcher.class.getSimpleName() + "_timer", true);
		// Scheduling starts inside the constructor. A java.util.Timer thread dies if a task
		// throws, so run() catches every throwable to keep later runs going.
		timer.scheduleAtFixedRate(this, ONE_MINUTE, ONE_MINUTE);
		LOG.info("scheduled");
	}

	@Override
	public void run() {
		try {
			execute();
		} catch (Throwable throwable) {
			ThrowableUtil.propagateIfVME(throwable);
			LOG.error("error executing", throwable);
		}
	}

	private void execute() {
		try {
			if (leaderElection.isLeader()) {
				// work if we are the leader
				LOG.debug("executing as leader");
				if (properties.getWebMessagingEnabled()) {
					// Zero marks "not leader on the previous run"; the first leader run goes back 900_000 ms,
					// which is 15 minutes.
					if (processedUpTo <= 0) {
						// on first run as leader, start processing from the previous 15 minutes
						processedUpTo = System.currentTimeMillis() - 900_000L;
					} 
					// The watermark is assigned only after processApps returns. If it throws, the
					// old value is kept and the next minute retries from it.
					processedUpTo = appMsgService.processApps(processedUpTo);
				}
			} else {
				LOG.debug("not leader");
				// After a reset, a later return to leadership starts fifteen minutes back instead
				// of resuming from a stale watermark.
				processedUpTo = 0;
			}
		} catch (Throwable throwable) {
			ThrowableUtil.propagateIfVME(throwable);
			LOG.error("{}", throwable);
		}
	}
		
}
