/*
 * Serializes a collection of string-keyed maps as a tab-separated-values response body. writeTo
 * takes the column list from the first row's keys and writes a header line. It then writes one
 * line per map in those same columns, sending each cell through getFormattedValue. That method
 * picks a format by column name: epoch-millisecond numbers in date-time columns become UTC
 * timestamps, and numbers in duration columns become text like "1h 2m 3s". platformInfo maps
 * become "name - vendor - version", and flowDescriptor maps become their statements value. Every
 * cell is followed by a tab, the last on a line included, and each line ends with CRLF.
 */
package driven.server.rest.writer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Singleton
@Produces({ "text/tab-separated-values" })
@Provider
public class TSVBodyWriter implements MessageBodyWriter<Collection<Map<String, Object>>> {
    private static final String LINE_SEPARATOR = "\r\n";
    private static final String TAB = "\t";
    // Columns whose numeric values are millisecond spans shown as hours, minutes and seconds; the
    // colon names are matched as exact keys.
    public static final List<String> DURATION_FIELDS = Arrays.asList("duration", "pendingTime:finishedTime",
        "pendingTime:startTime", "pendingTime:submitTime", "pendingTime:runTime",
        "startTime:submitTime", "startTime:runTime", "startTime:finishedTime",
        "submitTime:runTime", "submitTime:finishedTime", "runTime:finishedTime");
    // Columns whose numeric values are epoch milliseconds printed through dtf.
    public static final List<String> DATE_TIME_FIELDS = Arrays.asList("pendingTime", "startTime", "submitTime", "runTime",
        "finishedTime");
    // Prints in UTC whatever the server zone, e.g. 86400000 gives 01/02/1970 00:00:00 followed by
    // the zone's short name.
    private static final DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss zzz").withZoneUTC();

    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts any Collection type; the element type and the media type are not checked here.
        return Collection.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(Collection<Map<String, Object>> data, Class<?> type, Type genericType, Annotation[] annotations,
                        MediaType mediaType) {
        // -1 tells JAX-RS the body length is not known in advance.
        return -1;

    }

    @Override
    public void writeTo(Collection<Map<String, Object>> data, Class<?> type, Type genericType,
                        Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> headers,
                        OutputStream out) throws IOException {

        // No charset is passed, so the text is encoded with the platform default charset.
        Writer osWriter = new OutputStreamWriter(out);

        if (data == null||data.size()==0) {
            return;
        }
        // Header order comes from the first row only; every row is written in those columns, a
        // key missing from a row giving an empty cell.
        List<String> columns = new ArrayList<>(data.iterator().next().keySet());
        for (String header : columns) {
            // Only the header text is renamed; the row loop still looks values up under
            // flowDescriptor, because reassigning header changes just the loop variable.
            if("flowDescriptor".equals(header)) {
                header = "statements";
            }
            osWriter.write(header + TAB);
        }
        osWriter.write(LINE_SEPARATOR);
        for (Map<String, Object> entry : data) {
            for (String header : columns) {
                // Pairs the column name with the value so the formatter can choose a format by
                // column; a key absent from a row yields null and so an empty cell.
                osWriter.write(getFormattedValue(new AbstractMap.SimpleEntry<>(header, entry.get(header))) + TAB);
            }
            osWriter.write(LINE_SEPARATOR);
        }
        osWriter.flush();
        // Closing the writer also closes the underlying response stream.
        osWriter.close();
    }

    @SuppressWarnings("unchecked")
    private Object getFormattedValue(Map.Entry<String, Object> entry) {
        if (entry.getValue() == null) {
            return "";
        }
        if (entry.getValue() instanceof Number) {
            if (DATE_TIME_FIELDS.contains(entry.getKey())) {
                long longValue =  ((Number) entry.getValue()).longValue();
                // A zero timestamp is not printed; it falls through to the final return and the
                // cell shows 0.
                if(longValue !=0) {
                    return dtf.print(longValue);
                }
            } else if (DURATION_FIELDS.contains(entry.getKey()) && entry.getValue() != null) {
                long duration = ((Number) entry.getValue()).longValue();
                if (duration == 0) {
                    return "0s";
                }
                // Reads the span as a UTC time of day, so only the hour, minute and second fields
                // count: 3723000 ms gives 1h 2m 3s, 90000000 ms (25 hours) gives 1h, and 500 ms
                // gives an empty string.
                final DateTime dt = new DateTime(duration, DateTimeZone.UTC);
                StringBuilder res = new StringBuilder();
                if (dt.getHourOfDay() != 0) {
                    res.append(dt.getHourOfDay()).append("h");
                }
                if (dt.getMinuteOfHour() != 0) {
                    // A space goes only between parts that are written, so 3603000 ms gives 1h 3s.
                    if (res.length() != 0) {
                        res.append(" ");
                    }
                    res.append(dt.getMinuteOfHour()).append("m");
                }
                if (dt.getSecondOfMinute() != 0) {
                    if (res.length() != 0) {
                        res.append(" ");
                    }
                    res.append(dt.getSecondOfMinute()).append("s");
                }
                return res.toString();
            }
        } else {
            // The value must be a map here; vendor and version are appended only when non-blank,
            // so name A, a blank vendor and version 2 give A - 2.
            if ("platformInfo".equals(entry.getKey())) {
                Map<String, Object> platformInfo = (Map<String, Object>) entry.getValue();
                return platformInfo.get("name")
                    + (StringUtils.isNotBlank((String) platformInfo.get("vendor")) ? " - " + platformInfo.get("vendor") : "")
                    + (StringUtils.isNotBlank((String) platformInfo.get("version")) ? " - " + platformInfo.get("version") : "");
            } else if ("flowDescriptor".equals(entry.getKey())) {
                // Writes only the map's statements entry, matching the header renamed to
                // statements.
                Map<String, Object> fd = (Map<String, Object>) entry.getValue();
                return fd.get("statements");
            }
        }
        // Other values, including numbers in columns with no special format, are written as their
        // toString text.
        return entry.getValue();
    }
}
