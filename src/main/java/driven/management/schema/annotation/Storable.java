package driven.management.schema.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public String schema field whose value is the name a document field is stored under.
 * Without name elements the Java field name is used. The type elements describe the stored
 * value; Void means "not a container of that shape".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Storable
{
  String[] nameElements() default {};

  String nameDelim() default ":";

  Class storeType() default String.class;

  Class listOf() default Void.class;

  Class mapOf() default Void.class;

  Class mapOfListOf() default Void.class;

  Class mapOfMapOf() default Void.class;
}
