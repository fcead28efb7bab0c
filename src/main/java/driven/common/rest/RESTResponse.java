/*
 * Holds an HTTP status code and, optionally, the HttpResponse behind it. getResponseData reads the
 * body as a string only when HttpUtil says the code shows an available server and an entity
 * exists. Otherwise, or with no response, it returns null.
 */
package driven.common.rest;

import driven.common.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class RESTResponse {

    public final int code;
    public final HttpResponse response;

    /**
     * Code-only instances have no response, so getResponseData always returns null for them.
     */
    public RESTResponse(int code) {
        this.code = code;
        this.response = null;
    }

    public RESTResponse(HttpResponse response) throws IOException {
        this.response = response;
        this.code = response.getStatusLine().getStatusCode();
    }

    public String getResponseData() throws IOException {
        if (response == null)
            return null;
        return HttpUtil.httpCodeShowsServerIsAvailable(code) && response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : null;
    }

}
