package driven.management.json.diagnostics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The diagnostics block of a task failure report, one message per entry. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Diagnostics
{
  public String[] diagnostics;
}
