package driven.common.util;

import joptsimple.ValueConversionException;
import joptsimple.ValueConverter;

/** Reads an enum constant by its name regardless of case. */
public class EnumInsensitiveConverter<E extends Enum<E>> implements ValueConverter<E> {
    private final Class<E> type;
    private final boolean lenient;

    /** With lenient, a value naming no constant gives null instead of an error. */
    public EnumInsensitiveConverter(Class<E> type, boolean lenient) {
        this.type = type;
        this.lenient = lenient;
    }

    @Override
    public E convert(String value) {
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(value.trim()))
                return constant;
        }
        if (lenient)
            return null;
        throw new ValueConversionException("'" + value + "' is none of " + valuePattern());
    }

    @Override
    public Class<E> valueType() {
        return type;
    }

    @Override
    public String valuePattern() {
        StringBuilder sb = new StringBuilder();
        for (E constant : type.getEnumConstants())
            sb.append(sb.length() == 0 ? "" : "|").append(constant.name());
        return sb.toString();
    }
}
