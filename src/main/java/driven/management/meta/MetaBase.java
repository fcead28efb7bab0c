package driven.management.meta;

import driven.management.schema.BaseSchema;
import driven.management.schema.annotation.Storable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A document (or query result entry) read through the schema it was stored with; objMap is the
 * caller's map, not a copy.
 */
public class MetaBase
{
  private static final Map<Class<?>, Map<String, Storable>> STORABLES = new ConcurrentHashMap<>();

  public final Map<String, Object> objMap;
  private final Map<String, Storable> storables;

  protected MetaBase(BaseSchema schema, Map<String, Object> objMap)
  {
    this.objMap = objMap;
    this.storables = STORABLES.computeIfAbsent(schema.getClass(), type -> storables(schema));
  }

  private static Map<String, Storable> storables(BaseSchema schema)
  {
    Map<String, Storable> result = new HashMap<>();
    for (Field field : schema.getClass().getFields())
    {
      Storable storable = field.getAnnotation(Storable.class);
      if (storable == null || Modifier.isStatic(field.getModifiers()))
        continue;
      try
      {
        result.put((String) field.get(schema), storable);
      }
      catch (IllegalAccessException exception)
      {
        throw new IllegalStateException(exception);
      }
    }
    return result;
  }

  /**
   * Returns the value as the schema declares it: a single-valued field read as a list gives its
   * first element, and a number stored as Long is widened to Long. Unknown keys pass unchanged.
   */
  public Object validate(String key, Object value)
  {
    Storable storable = storables.get(key);
    if (storable == null || value == null)
      return value;
    boolean single = storable.listOf() == Void.class && storable.mapOf() == Void.class && storable.mapOfListOf() == Void.class
      && storable.mapOfMapOf() == Void.class;
    if (single && value instanceof List)
      value = ((List) value).isEmpty() ? null : ((List) value).get(0);
    if (value instanceof Number && storable.storeType() == Long.class)
      return ((Number) value).longValue();
    return value;
  }

  public Object getAttribute(String name)
  {
    return validate(name, objMap.get(name));
  }

  public String getStringAttribute(String name)
  {
    Object value = getAttribute(name);
    return value == null ? null : value.toString();
  }

  public long getLongAttribute(String name, long defaultValue)
  {
    Object value = getAttribute(name);
    return value instanceof Number ? ((Number) value).longValue() : defaultValue;
  }

  /** A single value gives a one-element list, a missing one an empty list. */
  public List<String> getStringListAttribute(String name)
  {
    Object value = objMap.get(name);
    if (value == null)
      return Collections.emptyList();
    return value instanceof List ? (List<String>) value : Collections.singletonList(value.toString());
  }
}
