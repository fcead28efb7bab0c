/*
 * Holds a failure's raw field map and process level, and decides whether that map carries anything
 * worth showing.
 */
package driven.common.datamodel.errors;

import driven.management.meta.ProcessType;
import driven.management.schema.AppSchema;
import driven.management.schema.SliceSchema;

import java.util.List;
import java.util.Map;

public class FailureDetail
  {
  public Map failureContents = null;
  public ProcessType failureLevel = ProcessType.undefined;

  /**
   * Returns true as soon as one of the three fields holds a non-null value that is either not a
   * List or a non-empty List. For example, failedCause absent and trace an empty list gives false.
   * A null map always gives false.
   */
  public boolean hasFailureContents()
    {
    String[] informativeFields = new String[]{
      AppSchema.App.failedCause,
      SliceSchema.Slice.failedMethodLocation,
      SliceSchema.Slice.trace};

    for( String curField : informativeFields )
      {
      if( failureContents != null && failureContents.containsKey( curField ) && failureContents.get( curField ) != null )
        {
        if( failureContents.get( curField ) instanceof List )
          {
          if( ( (List) failureContents.get( curField ) ).size() > 0 )
            return true;
          }
        else
          return true;
        }
      }
    return false;
    }

  }
