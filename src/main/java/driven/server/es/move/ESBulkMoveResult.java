/*
 * Collects one MoveResult per item of a bulk index move and keeps a sticky flag that turns true
 * once any result other than SUCCESS is added. Each MoveResult records the item's map key, the
 * status naming the step that stopped the move, the exception if one was caught, and the source
 * and target index names.
 */
package driven.server.es.move;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ESBulkMoveResult {

    public static class MoveResult {
        private final String mapKey;
        private final MoveStatus status;
        private final Exception exception;
        private final String sourceIndex;
        private final String targetIndex;

        public MoveResult(String mapKey, MoveStatus status, Exception exception, String sourceIndex, String targetIndex) {
            this.mapKey = mapKey;
            this.status = status;
            this.exception = exception;
            this.sourceIndex = sourceIndex;
            this.targetIndex = targetIndex;
        }

        public String getMapKey() {
            return mapKey;
        }

        public Exception getException() {
            return exception;
        }

        public MoveStatus getStatus() {
            return status;
        }

        public String getSourceIndex() {
            return sourceIndex;
        }

        public String getTargetIndex() {
            return targetIndex;
        }

        @Override
        public String toString() {
            return "MoveResult{" +
                    "mapKey='" + mapKey + '\'' +
                    ", status=" + status +
                    ", exception=" + exception +
                    ", sourceIndex='" + sourceIndex + '\'' +
                    ", targetIndex='" + targetIndex + '\'' +
                    '}';
        }
    }

    /**
     * Each failure status names the step where the move stopped; steps before it may already have
     * taken effect.
     */
    public enum MoveStatus {
        SUCCESS, GET_FAILED, INSERT_FAILED, DELETE_FAILED, BINDING_FAILED, INVALID_TIMESTAMP
    }

    private List<MoveResult> esMoveResults;
    private boolean failures;

    public ESBulkMoveResult() {
        this.esMoveResults = new ArrayList<>();
        this.failures = false;
    }

    public List<MoveResult> getEsMoveResults() {
        // Returns a read-only view, so results can only be added through addResult.
        return Collections.unmodifiableList(esMoveResults);
    }

    public void addResult(MoveResult result) {
        // The flag is never reset: after one failure, later successes leave hasFailures true.
        if (result.getStatus() != MoveStatus.SUCCESS) {
            this.failures = true;
        }
        esMoveResults.add(result);
    }

    public boolean hasFailures() {
        return failures;
    }

    @Override
    public String toString() {
        return "ESBulkMoveResult{" +
                "esMoveResults=" + esMoveResults +
                ", failures=" + failures +
                '}';
    }
}
