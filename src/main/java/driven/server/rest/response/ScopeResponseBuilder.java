package driven.server.rest.response;

import driven.common.cascading.Status;
import driven.common.es.response.Result;
import driven.common.util.ExpStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * The Class ScopeResponseBuilder.  Builds the "get" APIs' response object based on request parameters.
 */
public class ScopeResponseBuilder {
	
    /** The request params. */
    final MultivaluedMap<String, String> params;
    
    /** The include meta. */
    final boolean includeMeta;
    
    /** The flatten results. */
    final boolean flattenResults;
    
    /** The nest restuls. */
    final boolean nestRestuls;
    
    /**
     * Instantiates a new scope response builder.
     *
     * @param params the request params
     */
    public ScopeResponseBuilder(final MultivaluedMap<String, String> params) {
    	//Reads the "meta" flag and puts the "meta" param back into the echoed params
	    List<String> meta = params.remove("meta");
	    this.includeMeta = meta != null && meta.size() > 0 && meta.get(0) != null && meta.get(0).equalsIgnoreCase("true");
	    params.put("meta", meta);
	    this.params = params;
	    flattenResults = true;
	    nestRestuls = false;
	}

    /**
     * Builds a response object for {@link Response} for a list
     * @param result the response object
     * @return the {@link Response}
     */
	public Response buildListResponse(Result result) {
		Object values = flattenResults ? result.getResultOrderedFlat().values() : result.getResult();	
        return buildResponse(values, result);
	}
	
	/**
	 * Builds a response object for {@link Response} for a single object
	 * @param result the response object
	 * @return the {@link Response}
	 */
	public Response buildObjectResponse(Result result) {
		Map<String, Map<String, Object>> nested = result.getResultOrderedFlat();
		Map<String, Object> object = nested.values().iterator().next();
		Object value = nestRestuls ? nested : object;
        CacheControl cacheControl = new CacheControl();
        if (isFinished(object)) {
        	//Set day-long caching for response objects with "finished" statuses
        	cacheControl = new CacheControl();
	        cacheControl.setNoCache(false);	        
	        cacheControl.setMaxAge(86400);
        } else {
        	cacheControl.setNoCache(true);
        }
		return buildResponse(value, result, cacheControl );
	}
	
	/**
	 * Checks if a message object is "finished" based on its "status" field
	 * @param object the object to check
	 * @return true if its status is finished
	 */
    public static boolean isFinished(Map<String, Object> object) {
        if(object == null) {
            return false;
        }
        if (!object.containsKey("status")) {
            return false;
        }
        Status status = Status.valueOf(object.get("status").toString());
        return ExpStatus.finished.statuses().contains(status);
    }
	
	/**
	 * Builds the response.
	 *
	 * @param values the response values
	 * @param result the scope results's payload
	 * @return the response
	 */
	private Response buildResponse(Object values, Result result) {
	    return buildResponse(values, result, null);
	}
	
	/**
     * Builds the response.
     *
     * @param values the response values
     * @param result the scope results's payload
     * @param cacheControl the cache control, may be null
     * @return the response
     */
    private Response buildResponse(Object values, Result result, CacheControl cacheControl) {
        Object payload = values;
        if(this.includeMeta) {
            Map<String,Object> map = new HashMap<>();
            map.put("result", values);
            map.put("params", params);
            map.put("total", result.getTotalSize());
            payload = map;
        }
        return Response.ok(payload).cacheControl(cacheControl).build();
    }
}
