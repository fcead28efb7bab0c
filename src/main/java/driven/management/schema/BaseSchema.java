/*
 * Fills a schema object's public String fields with the storage names they stand for, using
 * reflection while the object is being constructed. For each public instance field marked
 * @Storable, setFieldValue keeps any non-empty value already there or writes a name built from the
 * annotation. When a scope name is given, setFullField then writes "scope.name" into a matching
 * public field whose name ends in Full. The no-argument constructor passes null, so it fills no
 * Full fields.
 */
package driven.management.schema;

import driven.common.util.StringUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.schema.annotation.Storable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

public class BaseSchema
{
  /**
   * Suffix added to a field's name to find its companion field for the scoped name, e.g. title
   * looks for titleFull.
   */
  private static final String FULL = "Full";

  protected BaseSchema()
  {
    this.setFieldNames(null);
  }

  public BaseSchema(String scope_name)
  {
    this.setFieldNames(scope_name);
  }

  protected void setFieldNames(String scope_name)
  {
    Set<String> foundFields = new HashSet<>();
    String storedName;

    for (Field field : getClass().getFields())
    {
      // only public instance fields are schema names; static fields are ignored
      if (Modifier.isStatic(field.getModifiers()))
        continue;
      if (!Modifier.isPublic(field.getModifiers()))
        continue;

      // getFields includes inherited public fields, so a subclass field that hides a superclass
      // field of the same name appears twice and stops construction here.
      if (!foundFields.add(field.getName()))
        throw new IllegalStateException("field declared twice: " + field.getName() + " in: " + getClass().getName());

      Storable storable = field.getAnnotation(Storable.class);
      if (storable != null)
      {
        storedName = setFieldValue(field, storable);

        if (!StringUtil.isEmpty(scope_name))
        {
          setFullField(field, scope_name, storedName);
        }
      }
    }
  }

  private void setFullField(Field field, String scope_name, String storedName)
  {
    // If we have a field which is supposed to contain a full field name...
    String fullFieldName = field.getName() + FULL;
    String fullFieldValue = null;
    try
    {
      // ...and we have a Field for it already
      Field fullField = getClass().getField(fullFieldName);

      // and it is a public instance field...
      if (Modifier.isStatic(fullField.getModifiers()))
        return;
      if (!Modifier.isPublic(fullField.getModifiers()))
        return;

      // set the scoped field name
      fullFieldValue = scope_name + "." + storedName;
      // Example: field title stored as "title" with scope "app" gives titleFull = "app.title".
      fullField.set(this, fullFieldValue);
    }
    catch (NoSuchFieldException ignored)
    {
      // no matching full field, nothing to set
    }
    catch (IllegalAccessException ignored)
    {
      DrivenLogger.LOG.error("unable to update full field: {}, with value: {}", new Object[]{fullFieldName, fullFieldValue});
    }
  }

  private String setFieldValue(Field field, Storable storable)
  {
    try
    {
      String foundName = (String) field.get(this);
      // A value already present takes precedence over the annotation, and it is the value that
      // setFullField later scopes.
      if (!StringUtil.isEmpty(foundName))
      {
        return foundName;
      }
      String storedName = getName(field, storable);
      field.set(this, storedName);
      return storedName;
    }
    catch (IllegalAccessException e)
    {
      DrivenLogger.LOG.warn("unable to set schema type: {}, field: {}", new Object[]{getClass().getName(), field.getName()});
      // Returning null lets setFieldNames carry on with the remaining fields.
      return null;
    }
  }

  /**
   * Returns the field's own name unless the annotation lists nameElements, in which case those
   * elements are joined with nameDelim.
   */
  private String getName(Field field, Storable annotation)
  {
    String name = field.getName();
    if (annotation != null)
    {
      if (annotation.nameElements().length == 0)
        return name;
      else
        return StringUtil.join(annotation.nameElements(), annotation.nameDelim());
    }
    else
    {
      return name;
    }
  }
}
