/*
 * Supplies JAX-RS with Jackson ObjectMapper instances, chosen by the class being serialized. The
 * constructor builds both mappers once, and getContext only looks one up by type. QueryResult and
 * FacetResult get a mapper that records type information. Other types go through the DefaultMap
 * built around the indented, strict default mapper.
 */
package driven.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import driven.common.es.response.query.FacetResult;
import driven.common.es.response.query.QueryResult;
import driven.common.util.DefaultMap;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper>
  {
  final DefaultMap<Class, ObjectMapper> mappers;

  public ObjectMapperProvider()
    {
    ObjectMapper defaultMapper = new ObjectMapper();
    defaultMapper.configure( SerializationFeature.INDENT_OUTPUT, true );
    // With this on, serializing an object that exposes no properties throws instead of writing an
    // empty object.
    defaultMapper.configure( SerializationFeature.FAIL_ON_EMPTY_BEANS, true );

    mappers = new DefaultMap<Class, ObjectMapper>( defaultMapper );

    ObjectMapper scopeMapper = new ObjectMapper();
    scopeMapper.configure( SerializationFeature.INDENT_OUTPUT, true );
    // Writes type information for every non-final value, so the polymorphic contents of query and
    // facet results can be read back as their concrete classes.
    scopeMapper.enableDefaultTyping( ObjectMapper.DefaultTyping.NON_FINAL );
    mappers.put( QueryResult.class, scopeMapper );
    mappers.put( FacetResult.class, scopeMapper );
    }

  @Override
  public ObjectMapper getContext( Class<?> type )
    {
    return mappers.get( type );
    }
  }
