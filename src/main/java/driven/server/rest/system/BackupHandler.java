/*
 * Lists the Elasticsearch snapshot repositories at system/backup, each with its type, settings and
 * snapshots, through a SnapshotManager built on the injected client for each request.
 */
package driven.server.rest.system;

import com.google.inject.servlet.RequestScoped;

import driven.common.es.SnapshotManager;
import driven.common.es.client.ESClientProvider;
import driven.common.util.logging.DrivenLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.elasticsearch.cluster.metadata.RepositoryMetaData;
import org.elasticsearch.snapshots.SnapshotInfo;

/**
 * The Class BackupHandler.  Provides endpoints accessing information about the (ES) backups.
 */
@Produces(MediaType.APPLICATION_JSON)
@Path("system/backup")
@RequestScoped
public class BackupHandler {
	
	/** The manager. */
	final SnapshotManager manager;
	
	/**
	 * Instantiates a new backup handler.
	 *
	 * @param client the client
	 */
	@Inject
	public BackupHandler(ESClientProvider client) {
		this.manager = new SnapshotManager(client.get());
	}

	/**
	 * Gets the backup data.
	 *
	 * @return the backup data
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@GET
	public Response getBackupData() throws IOException {
		try {
			List<Map> list = new ArrayList<>();		
			List<RepositoryMetaData> repositories = manager.listRepositories();
			for(RepositoryMetaData rmd : repositories) {
				Map map = new HashMap<>();
				map.put("name", rmd.name());
				map.put("type", rmd.type());
				map.put("settings", rmd.settings().getAsMap());
				List<Map> snapshotList = new ArrayList<>();
				// The snapshot list is attached before it is filled. If listing fails partway, the
				// entries already added stay in the output beside the error message.
				map.put("snapshots", snapshotList);
				try {
					List<SnapshotInfo> snapshots = manager.listSnapshots(rmd.name());
					for(SnapshotInfo si : snapshots) {
						Map info = new HashMap<>();
						info.put("name", si.name());
						info.put("state", si.state().name());
						// Start and end times are passed through as SnapshotInfo returns them, not
						// formatted.
						info.put("startTime", si.startTime());
						info.put("endTime", si.endTime());
						info.put("indices", si.indices());
						snapshotList.add(info);
					}
				} catch(Exception e) {
					DrivenLogger.LOG.error("error fetching snapshots for repository: '{}'", rmd.name(), e);
					// The repository is still added to the result with an error key, so one bad
					// repository does not fail the whole request.
					map.put("error", e.getMessage());
				}
				list.add(map);
			}
			
			return Response.ok(list).build();
		} catch (Exception exception) {
			DrivenLogger.LOG.error("error loading repositories/snapshots data", exception);
			return Response.serverError().build();
		}
	}
}
