/*
 * Names the stored and searchable fields of an app document on top of the fields every process
 * level shares, using annotated public String fields read under the Storable rules. AppMeta reads
 * through the shared App instance. The nested AuditRecord scopes the names inside one entry of the
 * modified list.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;
import driven.search.Searchable;

import java.util.Map;

/** Stored field names of an app document. */
public class AppSchema extends ProcessSchema
{
  public static final AppSchema App = new AppSchema();

  /** One entry of the "modified" list: when, by whom, and which properties a user changed. */
  public static class AuditRecord extends BaseSchema
  {
    @Storable(storeType = Long.class)
    public String modifiedDate;
    @Storable
    public String modifiedBy;
    @Storable(storeType = Map.class)
    public String modifiedProperties;

    public AuditRecord(String scope_name)
    {
      super(scope_name);
    }
  }

  @Searchable
  @Storable
  public String owner, version, cascadingVersion, pluginVersion, agentVersion, hostName, ipAddress, jarName;
  @Searchable(fieldName = "cause")
  @Storable
  public String failedCause;
  @Storable
  public String command, jarPath, pluginJarName, pluginJarPath, agentJarName, agentJarPath, pid, drivenOriginalSource;
  @Storable(storeType = Long.class)
  public String jvmMaxMemory;
  @Storable(listOf = String.class)
  public String frameworks;
  @Storable(mapOf = String.class)
  public String domainTags;
  @Storable(listOf = Map.class)
  public String modified;
  /**
   * Instance initializers run after the superclass constructor, so this passes whatever value
   * modified holds at that point as the audit record's scope name.
   */
  public AuditRecord auditRecordType = new AuditRecord(modified);

  protected AppSchema()
  {
  }
}
