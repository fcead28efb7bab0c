/*
 * Wraps an Elasticsearch client to register snapshot repositories on a filesystem or S3, and to
 * list, take, restore and delete snapshots in them. Every call blocks until the cluster answers.
 * The create, restore and delete calls also hand the response to an optional listener and rethrow
 * failures while waiting as DrivenException. A repository must be registered before snapshots can
 * be made in it. restoreSnapshot closes the indices that the snapshot and the cluster share before
 * restoring and reopens them afterwards.
 */
package driven.common.es;

import com.google.common.collect.Sets;

import driven.DrivenException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.admin.cluster.repositories.delete.DeleteRepositoryRequest;
import org.elasticsearch.action.admin.cluster.repositories.delete.DeleteRepositoryResponse;
import org.elasticsearch.action.admin.cluster.repositories.get.GetRepositoriesRequest;
import org.elasticsearch.action.admin.cluster.repositories.get.GetRepositoriesRequestBuilder;
import org.elasticsearch.action.admin.cluster.repositories.get.GetRepositoriesResponse;
import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryResponse;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotRequestBuilder;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.delete.DeleteSnapshotRequestBuilder;
import org.elasticsearch.action.admin.cluster.snapshots.delete.DeleteSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsResponse;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotResponse;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsRequest;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.RepositoryMetaData;
import org.elasticsearch.repositories.RepositoryMissingException;
import org.elasticsearch.snapshots.RestoreInfo;
import org.elasticsearch.snapshots.SnapshotInfo;

public class SnapshotManager {

    /**
     * Constant names are sent as the repository type string, so they must match the Elasticsearch
     * repository type names.
     */
    public static enum Type {fs, s3}

    private final Client client;

    public SnapshotManager(Client client) {
        this.client = client;
    }

    public List<RepositoryMetaData> listRepositories() {
        // A request naming no repositories asks for every registered one.
        GetRepositoriesRequest request = new GetRepositoriesRequestBuilder(client.admin().cluster()).request();
        GetRepositoriesResponse response = client.admin().cluster().getRepositories(request).actionGet();
        return response.repositories();
    }

    /**
     * Returns whether the cluster acknowledged the registration; null settings leave the request's
     * defaults in place.
     */
    private boolean createRepository(String name, Type type, Map<String, Object> settings) {
        PutRepositoryRequest request = new PutRepositoryRequest(name);
        request.type(type.name());
        if (settings != null) {
            request.settings(settings);
        }
        PutRepositoryResponse response = client.admin().cluster().putRepository(request).actionGet();
        return response.isAcknowledged();
    }

    public boolean unregisterRepository(String name) {
        DeleteRepositoryRequest request = new DeleteRepositoryRequest(name);
        DeleteRepositoryResponse response = client.admin().cluster().deleteRepository(request).actionGet();
        return response.isAcknowledged();
    }

    public RepositoryMetaData getRepository(String name) {
        try {
            // An unknown name raises RepositoryMissingException, which maps to null here;
            // otherwise only the first entry is returned.
            GetRepositoriesResponse response = client.admin().cluster().prepareGetRepositories(name).execute().actionGet();
            return response.iterator().hasNext() ? response.iterator().next() : null;
        } catch (RepositoryMissingException rme) {
            return null;
        }
    }

    public boolean createS3Repository(String name, String region, String bucket, String prefix) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("region", region);
        settings.put("bucket", bucket);
        // prefix becomes base_path, the path inside the bucket under which snapshot files are
        // written; compression is switched on.
        settings.put("base_path", prefix);
        settings.put("compress", true);
        return createRepository(name, Type.s3, settings);
    }

    public boolean createFilesystemRepository(String name, String path) {
        Map<String, Object> settings = new HashMap<String, Object>();
        // location is the directory, as the cluster nodes see it, that holds the snapshot files.
        settings.put("location", path);
        settings.put("compress", true);
        return createRepository(name, Type.fs, settings);
    }

    public List<SnapshotInfo> listSnapshots(String repository) {
        GetSnapshotsRequest request = new GetSnapshotsRequest(repository);
        GetSnapshotsResponse response = client.admin().cluster().getSnapshots(request).actionGet();
        // Copied into a new list so sorting leaves the response untouched; the order is by start
        // time, oldest first.
        List<SnapshotInfo> list = new ArrayList<SnapshotInfo>();
        list.addAll(response.getSnapshots().asList());
        Collections.sort(list, new Comparator<SnapshotInfo>() {
            @Override public int compare(SnapshotInfo snapshotInfo, SnapshotInfo snapshotInfo2) {
                return Long.valueOf(snapshotInfo.startTime()).compareTo(Long.valueOf(snapshotInfo2.startTime()));
            }
        });
        return list;
    }

    public SnapshotInfo getSnapshot(String repository, String snapshot) {
        GetSnapshotsRequest request = new GetSnapshotsRequest(repository).snapshots(new String[] {snapshot});
        GetSnapshotsResponse response = client.admin().cluster().getSnapshots(request).actionGet();
        // Null when nothing comes back; otherwise only the first entry is used.
        return response.getSnapshots() != null && response.getSnapshots().size() > 0 ? response.getSnapshots().get(0) : null;
    }

    public SnapshotInfo createSnapshot(String repository, String snapshot, ActionListener listener) {
        // Passing null indices leaves the request's index selection unset.
        return createSnapshot(repository, snapshot, null, listener);
    }

    public SnapshotInfo createSnapshot(String repository, String snapshot, String[] indices, ActionListener listener) {
        CreateSnapshotRequestBuilder builder = client.admin().cluster().prepareCreateSnapshot(repository, snapshot);
        // Without explicit indices the request keeps Elasticsearch's default, which covers all
        // indices.
        if (indices != null) {
            builder.setIndices(indices);
        }
        // Waiting for completion makes the response carry the finished snapshot's info instead of
        // returning once the snapshot has started.
        builder.setWaitForCompletion(true);

        ListenableActionFuture<CreateSnapshotResponse> future = builder.execute();
        if (listener != null) {
            // The listener is attached after execute, and the caller still blocks on get below.
            future.addListener(listener);
        }
        try {
            CreateSnapshotResponse response = future.get();
            return response.getSnapshotInfo();
        } catch (Exception ex) {
            // Interruption and execution failures alike surface as DrivenException wrapping the
            // cause.
            throw new DrivenException(ex);
        }
    }

    public RestoreInfo restoreSnapshot(RepositoryMetaData repository, SnapshotInfo snapshot, ActionListener listener) {

        Set<String> snapshotIndices = new TreeSet<String>(snapshot.indices());
        Set<String> existingIndices = client.admin().indices().stats(new IndicesStatsRequest().all()).actionGet().getIndices().keySet();
        // Example: snapshot indices {a, b} and cluster indices {b, c} give {b}, the only index
        // closed and reopened.
        String[] indices = Sets.intersection(snapshotIndices, existingIndices).toArray(new String[0]);
        if (indices == null || indices.length == 0) {
            throw new DrivenException(String.format("target and backup have no indices in common, backup contains: %s, target contains: %s", snapshotIndices, existingIndices));
        }

        try {
            // indices are closed while the restore runs and reopened afterwards
            client.admin().indices().prepareClose(indices).execute().actionGet();
            // The restore request names no indices of its own, so it covers the snapshot's index
            // list rather than only the shared ones.
            ListenableActionFuture<RestoreSnapshotResponse> future =
                    client.admin().cluster().prepareRestoreSnapshot(repository.name(), snapshot.name()).setWaitForCompletion(true).execute();

            if (listener != null) {
                future.addListener(listener);
            }
            try {
                RestoreSnapshotResponse response = future.get();
                return response.getRestoreInfo();
            } catch (Exception ex) {
                throw new DrivenException(ex);
            }
        } finally {
            // Runs even when closing, restoring or waiting fails, so the shared indices are
            // reopened after a failed restore too.
            client.admin().indices().prepareOpen(indices).execute().actionGet();
        }
    }

    public boolean deleteSnapshot(String repository, String snapshot, ActionListener listener) {
        // No wait-for-completion flag is set here; get returns once the cluster replies, and the
        // result is its acknowledgement.
        ListenableActionFuture<DeleteSnapshotResponse> future = new DeleteSnapshotRequestBuilder(client.admin().cluster()).setRepository(repository).setSnapshot(snapshot).execute();
        if (listener != null) {
            future.addListener(listener);
        }
        try {
            DeleteSnapshotResponse response = future.get();
            return response.isAcknowledged();
        } catch (Exception ex) {
            throw new DrivenException(ex);
        }
    }
}
