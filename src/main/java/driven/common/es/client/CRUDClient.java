/*
 * Generic JSON-over-HTTP client for one resource type served at a fixed endpoint URL. The
 * constructor finds T from the subclass's type argument and builds a mapper plus a single-object
 * reader and a list reader for it. Each request method then serializes with that mapper, sends
 * through the instance's HttpClient with the supplied HttpContext, and accepts exactly one status
 * code. On that status it parses the body with one of the readers. Every IOException, including a
 * status mismatch turned into one, leaves as an unchecked DrivenException. createContext builds a
 * cookie-holding context that callers can share between several clients.
 */
package driven.common.es.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.collect.Multimap;

import driven.DrivenException;
import driven.common.ObjectMapperProvider;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public abstract class CRUDClient<T> {

    /**
     * Private and always throwing, so a subclass can only chain to the public two-argument
     * constructor.
     */
    private CRUDClient() {throw new RuntimeException();}

    /**
     * One DefaultHttpClient per instance; every request in this class goes through it together
     * with httpContext.
     */
    final HttpClient http;
    final String endpoint;
    final ObjectMapper mapper;
    final ObjectReader reader;
    final ObjectReader listReader;
    final Class<T> typeOfT;
    /**
     * Passed to every execute call, so cookies set by any response are kept in it and sent on
     * later requests; clients given the same context share that session.
     */
    final HttpContext httpContext;

    public CRUDClient(String endpoint, HttpContext httpContext) {
        this.endpoint = endpoint;
        //TODO inject client?
        http = new DefaultHttpClient();
        this.httpContext = httpContext;

        // getClass() is the runtime subclass, so its direct superclass must be CRUDClient with a
        // concrete class argument: class FooClient extends CRUDClient<Foo> gives typeOfT =
        // Foo.class, while a non-parameterized superclass or a type-variable argument makes these
        // casts throw ClassCastException.
        ParameterizedType thisType = (ParameterizedType) getClass().getGenericSuperclass();

        typeOfT = (Class<T>) thisType.getActualTypeArguments()[0];
        ObjectMapperProvider provider = new ObjectMapperProvider();
        // The mapper from ObjectMapperProvider for typeOfT serves both for writing request bodies
        // and for building the readers below.
        mapper = provider.getContext(typeOfT);
        reader = mapper.reader(typeOfT);
        // T is erased here, so the element type of this reader is built from typeOfT.
        listReader = mapper.reader(mapper.getTypeFactory().constructCollectionType(List.class, typeOfT));
    }

    /**
     * A BasicHttpContext whose cookie store collects cookies across calls; pass the same instance
     * to several clients to let them share one session.
     */
    public static HttpContext createContext() {
        CookieStore cookieStore = new BasicCookieStore();
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        return httpContext;
    }

    public HttpClient getHttpClient() {
        return http;
    }


    public String getEndpoint() {
        return endpoint;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public ObjectReader getReader() {
        return reader;
    }

    public Class<T> getType() {
        return typeOfT;
    }

    //TODO: maybe do a 'mixin' attribute- e.g. JsonTypeInfo(use=Id.CLASS, include = As.PROPERTY, property
    // = "@class")  to get the type information in there for subclasses

    public T post(T obj) {
        // Sends obj as a UTF-8 JSON body to the bare endpoint and returns the server's reply
        // parsed as T; only 201 Created counts as success.
        try {
            HttpPost request = new HttpPost(endpoint);
            StringEntity entity = new StringEntity(mapper.writeValueAsString(obj), HTTP.UTF_8);
            request.setEntity(entity);

            request.setHeader(HTTP.CONTENT_TYPE, "application/json");
            // Asks the server to close the connection after this response, so each call works on
            // its own connection.
            request.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE);

            HttpResponse response = http.execute(request, httpContext);
            int statusCode = response.getStatusLine().getStatusCode();
            // On a non-201 status the response entity is consumed before throwing.
            if (statusCode != HttpStatus.SC_CREATED) {
                EntityUtils.consume(response.getEntity());
                throw new IOException(String.format("could not POST object: HTTP error: %d", statusCode));
            }
            HttpEntity responseEntity = response.getEntity();
            // EntityUtils.toString reads the whole body, which also releases the entity.
            T responseObj = reader.readValue(EntityUtils.toString(responseEntity));
            return responseObj;
        } catch (IOException e) {
            // All I/O failures, including the status mismatch thrown above, are rethrown as
            // unchecked DrivenException.
            throw new DrivenException(e);
        }

    }

    public T post(Map<String, String> paramMap, int statusCode) {
        // Posts the map to the bare endpoint; postParams does the work.
        return postParams(endpoint, paramMap, statusCode);
    }

    public T post(String path, Map<String, String> paramMap, int statusCode) {
        String endPointAndPath= String.format("%s/%s", endpoint, path);
        return postParams(endPointAndPath, paramMap, statusCode);
    }

    public T postNoParams(String path, int statusCode) {
        String endPointAndPath= String.format("%s/%s", endpoint, path);
        // An empty map is serialized as the JSON body {}.
        return postParams(endPointAndPath, Collections.<String, String>emptyMap(), statusCode);
    }

    /**
     * Writes paramMap as a JSON object, e.g. {"a":"1"}, with a fresh default ObjectMapper rather
     * than the type's mapper, posts it to e, and succeeds only when the status equals statusCode
     * exactly.
     */
    private T postParams(String e, Map<String, String> paramMap, int statusCode) {
        try {
            HttpPost request = new HttpPost(e);
            ObjectMapper mapper = new ObjectMapper();

            String asJson = mapper.writeValueAsString(paramMap);
            StringEntity entity = new StringEntity(asJson);
            request.setEntity(entity);

            request.setHeader(HTTP.CONTENT_TYPE, "application/json");
            request.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE);

            HttpResponse response = http.execute(request, httpContext);
            HttpEntity responseEntity = response.getEntity();
            int actualRespStatusCode = response.getStatusLine().getStatusCode();
            if (actualRespStatusCode != statusCode) {
                EntityUtils.consume(responseEntity);
                throw new IOException(String.format("could not POST object: HTTP error: %d", actualRespStatusCode));
            }
            // A response without an entity, such as one answering 204, yields null instead of
            // being parsed.
            if (responseEntity == null) {
                return null;
            } else {
                T responseObj = reader.readValue(EntityUtils.toString(responseEntity));
                return responseObj;
            }
        } catch (IOException e1) {
            throw new DrivenException(e1);
        }
    }

    /**
     * Sends obj as JSON to the bare endpoint, not to an identity path, and returns the reply
     * parsed as T; only 200 OK counts as success.
     */
    public T put(T obj) {
        try {
            HttpPut request = new HttpPut(endpoint);
            StringEntity entity = new StringEntity(mapper.writeValueAsString(obj));
            request.setEntity(entity);

            request.setHeader(HTTP.CONTENT_TYPE, "application/json");
            request.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE);

            HttpResponse response = http.execute(request, httpContext);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                EntityUtils.consume(response.getEntity());
                throw new IOException(String.format("could not PUT object: HTTP error: %d", statusCode));
            }
            HttpEntity responseEntity = response.getEntity();
            T responseObj = reader.readValue(EntityUtils.toString(responseEntity));
            return responseObj;
        } catch (IOException e) {
            throw new DrivenException(e);
        }

    }

    public T get(String identity) {
        try {
            // identity goes into the path as given; the body of a 200 reply is parsed as a single
            // T, any other status throws.
            String url = String.format("%s/%s", endpoint, identity);
            HttpGet request = new HttpGet(url);
            request.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE);

            HttpResponse response = http.execute(request, httpContext);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                EntityUtils.consume(response.getEntity());
                throw new IOException(String.format("could not GET object: HTTP status: %d", statusCode));
            }
            HttpEntity responseEntity = response.getEntity();
            return reader.readValue(EntityUtils.toString(responseEntity));
        } catch (IOException e) {
            throw new DrivenException(e);
        }
    }

    /**
     * Builds "?k=v1&k=v2&k2=v3" from the multimap, each value URL-encoded. A null or empty map
     * queries the bare endpoint. Keys follow the multimap's iteration order.
     */
    public List<T> get(Multimap<String, Object> queryMultiMap) {
        try {
            StringBuilder queryStringBuilder = new StringBuilder();

            // A Guava multimap's size counts key-value pairs, so the question mark is added only
            // when at least one value exists.
            if (queryMultiMap != null && queryMultiMap.size() > 0) {
                queryStringBuilder.append("?");

                Map<String, Collection<Object>> asMap = queryMultiMap.asMap();
                Iterator<String> keyIterator = asMap.keySet().iterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    Iterator<Object> valIterator = queryMultiMap.get(key).iterator();
                    while (valIterator.hasNext()) {
                        Object val = valIterator.next();
                        queryStringBuilder.append(String.format("%s=%s", key, URLEncoder.encode(String.valueOf(val), StandardCharsets.UTF_8)));
                        // An ampersand follows every value except a key's last, and another
                        // separates keys, so none trails; e.g. tag to [a b, c] and id to [7] give
                        // ?tag=a+b&tag=c&id=7, as URLEncoder turns spaces into plus signs.
                        if (valIterator.hasNext()) {
                            queryStringBuilder.append("&");
                        }
                    }
                    if (keyIterator.hasNext()) {
                        queryStringBuilder.append("&");
                    }
                }

            }

            String url = String.format("%s%s", endpoint, queryStringBuilder.toString());
            HttpGet request = new HttpGet(url);
            request.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE);

            HttpResponse response = http.execute(request, httpContext);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new IOException(String.format("could not GET object: HTTP status: %d", statusCode));
            }
            HttpEntity responseEntity = response.getEntity();
            // The body must be a JSON array; listReader yields a List of T, which is cast
            // unchecked to List<T>.
            return (List<T>) listReader.readValue(EntityUtils.toString(responseEntity));
        } catch (IOException e) {
            throw new DrivenException(e);
        }
    }

    public void delete(String identity) {
        try {
            // Deletes endpoint/identity; only 204 No Content counts as success, and nothing is
            // read from a successful response.
            String url = String.format("%s/%s", endpoint, identity);
            HttpDelete request = new HttpDelete(url);
            request.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE);
            HttpResponse response = http.execute(request, httpContext);
            int statusCode = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_NO_CONTENT != statusCode) {
                EntityUtils.consume(response.getEntity());
                throw new IOException(String.format("could not DELETE object: HTTP status: %d", statusCode));
            }
        } catch (IOException e) {
            throw new DrivenException(e);
        }
    }

}
