/*
 * Writes values as JSON to a stream the caller owns, through one Jackson ObjectMapper configured
 * at construction, with indentation chosen per instance.
 */
package driven.management.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import driven.DrivenException;
import driven.management.protocol.ProtocolConfigProvider;

import java.io.IOException;
import java.io.OutputStream;

/** Writes values as JSON, optionally indented, leaving the stream open. */
public class JsonSerialization
{
  private final ObjectMapper mapper = new ObjectMapper();

  public JsonSerialization(ProtocolConfigProvider configProvider, boolean indent)
  {
    mapper.configure(SerializationFeature.INDENT_OUTPUT, indent);
    // With AUTO_CLOSE_TARGET off, writeValue leaves the stream open for the caller to write more
    // or close.
    mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
  }

  public void write(Object value, OutputStream stream)
  {
    try
    {
      mapper.writeValue(stream, value);
    }
    catch (IOException exception)
    {
      // Wrapped unchecked, so callers of write need not handle IOException.
      throw new DrivenException("unable to write json", exception);
    }
  }
}
