/*
 * Registers or checks the configured snapshot repository on the search cluster and logs what
 * snapshots it holds. The constructor builds a SnapshotManager from the injected client, and the
 * injector then calls initialize, which does nothing unless a backup repository name is
 * configured. A missing repository is created as S3 or filesystem, depending on the configured
 * type. An existing one is reported on only if verifyExisting finds that its type and base path
 * match the configuration.
 */
package driven.server.es.snapshot;

import driven.common.DrivenProps;
import driven.common.es.SnapshotManager;
import driven.common.es.SnapshotManager.Type;
import driven.common.es.client.ESClientProvider;
import driven.common.util.logging.DrivenLogger;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.elasticsearch.cluster.metadata.RepositoryMetaData;
import org.elasticsearch.snapshots.SnapshotInfo;

public class SnapshotService {
	final SnapshotManager manager;

	@Inject
	public SnapshotService(ESClientProvider client) {
		this.manager = new SnapshotManager(client.get());
	}

	@Inject
	public void initialize(DrivenProps properties) {
		final String name = properties.getBackupRepositoryName();
		if (name != null) {
			DrivenLogger.LOG.info("initializing snapshot service");
			// This line and the lookup below sit outside the try, so an unknown type name or a
			// failing lookup ends initialization with an exception instead of a logged error.
			final Type type = Type.valueOf(properties.getBackupRepositoryType());
			final RepositoryMetaData repository = this.manager.getRepository(name);
			try {
				if (repository == null) {
					// create repository as it does not yet exist
					boolean successful = false;
					// A type with no case here leaves successful false, which falls through to the
					// warning below.
					switch (type) {
					case s3:
						successful = this.manager.createS3Repository(name, properties.getBackupRepositoryRegion(), properties.getBackupRepositoryBucket(), properties.getBackupPath());
						break;
					case fs:
						successful = this.manager.createFilesystemRepository(name, properties.getBackupPath());
						break;
					}
					if (successful) {
						DrivenLogger.LOG.info("registered snapshot repository {}", name);
						//report on snapshots that are available in the newly registered repository
						reportRepository(this.manager.getRepository(name));
					} else {
						DrivenLogger.LOG.warn("could not register snapshot repository {}", name);
					}
				} else {
					// report on how many snapshots exist in the registered repository
					if (verifyExisting(properties, repository)) {
						// Only a repository that matches the configured type and path is reported
						// on; a mismatch has already been logged as a warning.
						reportRepository(repository);
					}
				}
			} catch (Exception e) {
				DrivenLogger.LOG.error("Error while initializing SnapshotsService", e);
			}
		}
	}

	/**
	 * Logs the snapshot count and treats the last entry of the listed snapshots as the latest one.
	 * The duration is whole seconds by integer division: a start of 1000 ms and an end of 126400
	 * ms gives 125.
	 */
	private void reportRepository(RepositoryMetaData repository) {
		List<SnapshotInfo> snapshots = this.manager.listSnapshots(repository.name());
		DrivenLogger.LOG.info("{} snapshots exist in repository {}", snapshots.size(), repository.name());
		if (snapshots.size() > 0) {
			SnapshotInfo latest = snapshots.get(snapshots.size()-1);
			DrivenLogger.LOG.info("last snapshot '{}' was taken on {} and took {} seconds", latest.name(), new Date(latest.startTime()), (latest.endTime()-latest.startTime())/1000);			
		}
	}

	/**
	 * Returns true only when the repository's type name maps to the same Type as the configured
	 * one and its base_path setting equals the configured backup path. A repository without a
	 * base_path counts as a mismatch.
	 */
	private boolean verifyExisting(DrivenProps properties, RepositoryMetaData repository) {
		DrivenLogger.LOG.info("snapshot repository {} exists", repository.name());
		// make sure it matches the configured repository
		Type existingType = Type.valueOf(repository.type());
		Type expectedType = Type.valueOf(properties.getBackupRepositoryType());
		// repository types must match
		if (!existingType.equals(expectedType)) {
			DrivenLogger.LOG.warn("existing repository {} is of type {}, does not match configured type {}", repository.name(), existingType, expectedType);
			return false;
		}
		String existingPath = repository.settings().get("base_path");
		if (existingPath == null || !existingPath.equals(properties.getBackupPath())) {
			DrivenLogger.LOG.warn("registered repository path {} does not match configured one {}", existingPath, properties.getBackupPath());
			return false;
		}
		return true;
	}

}
