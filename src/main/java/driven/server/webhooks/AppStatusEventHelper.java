/*
 * Maps webhook rule events (COMPLETE, FAILURE, SUCCESS) to app statuses. It can test one app
 * status against one rule, or turn the set of events used by rules into the set of statuses worth
 * querying. Events are matched in any case, but statuses are not.
 */
package driven.server.webhooks;

import driven.common.cascading.Status;

import java.util.HashSet;
import java.util.Set;

public class AppStatusEventHelper {

    public static enum Events{
        COMPLETE,
        FAILURE,
        SUCCESS;
    }

    /**
     * @param appStatus app execution status
     * @param onEvent message rules onEvent property
     * @return boolean true if statuses match - webhook message should be sent
     */
    public static boolean checkStatusEvent(String appStatus, String onEvent){
        // Upper-casing lets rules store "failure" or "Failure". A name outside the three events
        // makes valueOf throw IllegalArgumentException to the caller.
        onEvent = onEvent.toUpperCase();
        Events event = Events.valueOf(onEvent);
        // appStatus is passed unchanged, so it must already be spelled exactly as a Status
        // constant.
        Status status = Status.valueOf(appStatus);
        switch(event){
            // COMPLETE covers every finishing status, so a STOPPED app triggers COMPLETE rules but
            // neither FAILURE nor SUCCESS rules.
            case COMPLETE:
                if(status.equals(Status.FAILED) ||
                        status.equals(Status.SUCCESSFUL) ||
                        status.equals(Status.STOPPED)) return true;
                break;
            case FAILURE:
                if(status.equals(Status.FAILED)) return true;
                break;
            case SUCCESS:
                if(status.equals(Status.SUCCESSFUL)) return true;
                break;
        }
        return false;
    }

    /**
     * Events are upper-cased as in checkStatusEvent, so rules may store them in any case.
     */
    public static Set<String> resolveToStatuses(Set<String> events){
        Set<String> result = new HashSet<>();
        for(String event : events){
            Events eventEnum = Events.valueOf(event.toUpperCase());
            switch (eventEnum){
                case COMPLETE:
                    result.add(Status.FAILED.toString());
                    result.add(Status.SUCCESSFUL.toString());
                    result.add(Status.STOPPED.toString());
                    // COMPLETE already adds every status that FAILURE or SUCCESS could add, so the
                    // remaining events need not be read. For example, {"success", "complete"}
                    // gives {FAILED, SUCCESSFUL, STOPPED}.
                    return result;
                case FAILURE:
                    result.add(Status.FAILED.toString());
                    break;
                case SUCCESS:
                    result.add(Status.SUCCESSFUL.toString());
                    break;
            }
        }
        return result;
    }
}
