package driven.server.coordination;

import com.google.inject.Inject;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import driven.common.DrivenProps;

import static driven.common.util.logging.DrivenLogger.LOG;

/**
 * Joins this server to the coordination cluster of the driven.coordination.* hosts over TCP/IP
 * (an in-process Hazelcast member); the oldest member of the cluster is the leader.
 */
public class LeaderElection {

	private final HazelcastInstance hazelcast;

	@Inject
	public LeaderElection(DrivenProps props) {
		Config config = new Config();
		config.setProperty("hazelcast.phone.home.enabled", "false");
		config.setProperty("hazelcast.logging.type", "slf4j");
		config.getNetworkConfig().setPort(props.getCoordinationInitialPort()).setPortCount(props.getCoordinationPortCount());

		JoinConfig join = config.getNetworkConfig().getJoin();
		join.getMulticastConfig().setEnabled(false);
		join.getTcpIpConfig().setEnabled(true).setMembers(props.getCoordinationHosts());

		hazelcast = Hazelcast.newHazelcastInstance(config);
		LOG.info("joined coordination cluster: {}", hazelcast.getCluster().getMembers());
	}

	public boolean isLeader() {
		return hazelcast.getCluster().getMembers().iterator().next().localMember();
	}
}
