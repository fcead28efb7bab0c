package driven.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

/** String helpers: emptiness and joining values with a delimiter. */
public class StringUtil {

    private StringUtil() {
    }

    /** Wraps a value in double quotes, escaping the quotes inside, as the search language reads it. */
    public static class QuotedToString implements Function<Object, String> {
        @Override
        public String apply(Object value) {
            return '"' + String.valueOf(value).replace("\"", "\\\"") + '"';
        }
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String join(Collection<?> values, String delimiter) {
        return join(values, delimiter, String::valueOf);
    }

    public static <T> String join(Collection<T> values, String delimiter, Function<? super T, String> toString) {
        return values.stream().map(toString).collect(Collectors.joining(delimiter));
    }

    public static String join(Object[] values, String delimiter) {
        return join(Arrays.asList(values), delimiter);
    }

    public static String join(char delimiter, Object... values) {
        return join(Arrays.asList(values), String.valueOf(delimiter));
    }
}
