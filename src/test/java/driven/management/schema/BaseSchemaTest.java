package driven.management.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BaseSchemaTest
{
  @Test
  public void storedAndScopedNames()
  {
    // stored names: the field name, or the name elements joined
    assertEquals("id", FlowSchema.Flow.id);
    assertEquals("parents", FlowSchema.Flow.parents);
    assertEquals("pendingTime:runTime", ProcessSchema.Process.pendingTimeRunTime);
    // Full names are scoped by the list field they sit in; unscoped schemas leave them unset
    assertEquals("parents.id", FlowSchema.Flow.parentsType.idFull);
    assertEquals("parents.type", ChildSchema.ProcessChild.parentsType.typeFull);
    assertEquals("children.id", FlowSchema.Flow.childrenType.idFull);
    assertNull(new ChildSchema.ProcessRef(null).idFull);
  }
}
