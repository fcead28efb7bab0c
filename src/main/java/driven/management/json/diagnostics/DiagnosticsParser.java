package driven.management.json.diagnostics;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/** Reads the JSON diagnostics block embedded in a failure trace, such as a Tez task reports. */
public class DiagnosticsParser
{
  private static final ObjectMapper MAPPER = new ObjectMapper()
    .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

  /**
   * Parses the text from the first '{' to the last '}' of the joined trace lines; null when the
   * trace holds no such block or it does not parse.
   */
  public static Diagnostics parse(String[] trace)
  {
    String text = String.join("\n", trace);
    int start = text.indexOf('{');
    int end = text.lastIndexOf('}');
    if (start < 0 || end < start)
      return null;
    try
    {
      return MAPPER.readValue(text.substring(start, end + 1), Diagnostics.class);
    }
    catch (IOException exception)
    {
      return null;
    }
  }
}
