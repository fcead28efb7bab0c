package driven.common.util;

import driven.common.util.logging.DrivenLogger;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * <p>
 * This is the debug settings for the UI.
 * <p>
 * Individual reflective public, non-static and non-final, boolean type fields are toggle-able via queryParameters by prefixing with the
 * value of {@value #HTTP_QUERY_PARAMETER_PREFIX}.
 */
public class DebugFlags implements Serializable {
	public static final String HTTP_ATTRIBUTE_NAME = DebugFlags.class.getName() + ".attribute";
	public static final String HTTP_QUERY_PARAMETER_PREFIX = "drivenDebug.";
	public static final String HTTP_QUERY_PARAMETER_CLEAR = "drivenDebugClear";
	public Boolean useOldStacktrace;
	public Boolean showExceptionResolution;

	public static final DebugFlags DEFAULT = new DebugFlags();

	/**
	 * Only DEFAULT and build create instances, so every settable Boolean flag starts as FALSE
	 * instead of null.
	 */
	private DebugFlags() {
		final Field[] boolFileds = DebugFlags.class.getDeclaredFields();
		for (final Field field : boolFileds) {
			// Skips the static constants declared on this class, and anything not public or final.
			if (!isSettable(field))
				continue; // safety fuse

			if (field.getType() == Boolean.class) {
				try {
					if (field.get(this) == null)
						field.set(this, Boolean.FALSE); // default value: let the default false be default, not null
				} catch (final Exception exception) {
					DrivenLogger.LOG.error("failed", exception);
				}
			}
		}
	}

	/**
	 * An empty or null value for a Boolean flag means true, so "?drivenDebug.x" turns x on; any
	 * other value goes through Boolean.valueOf, where only "true" ignoring case gives true.
	 */
	public void setDebugFlagField(final String fieldName, final String value) throws NoSuchFieldException, IllegalAccessException {
		final Field field = DebugFlags.class.getDeclaredField(fieldName);
		// Static and final fields are reported as missing so the public constants cannot be set
		// through parameters.
		if (!isSettable(field)) {
			throw new NoSuchFieldException("settable debug field '" + field.getName() + "' must be public, non-final and non-static.");
		}

		if (field.getType() == String.class) {
			if (!field.get(this).equals(value)) {
				DrivenLogger.LOG.info("setting debug string flag for {} to {}", fieldName, value);
				field.set(this, value);
			}
		} else if (field.getType() == Boolean.class) {
			Boolean boolVal = Boolean.TRUE;
			if (!StringUtil.isEmpty(value))
				boolVal = Boolean.valueOf(value); // when a user says '?drivenDebug.mykey' we just assume 'true'
			// The flag is written and logged only when the value actually changes.
			if (!boolVal.equals(field.get(this))) {
				DrivenLogger.LOG.info("setting debug boolean flag for {} to {}", fieldName, value);
				field.set(this, boolVal);
			}
		} else {
			throw new NoSuchFieldException("'" + fieldName + "' can only be a String or Boolean-as-object-and-not-boolean tpye");
		}
	}

	private static boolean isSettable(final Field field) {
		final int modifiers = field.getModifiers();
		return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers);
	}

	/**
	 * Applies every parameter starting with the prefix to oldFlags, or to a fresh instance when
	 * null or DEFAULT; with no parameters at all DEFAULT is returned even if oldFlags is set.
	 */
	public static DebugFlags build(final Map<String, String[]> parameters, final DebugFlags oldFlags) {
		try {
			if (parameters == null || parameters.size() == 0)
				return DebugFlags.DEFAULT;

			final DebugFlags retVal;
			if (oldFlags == null || oldFlags == DebugFlags.DEFAULT)
				retVal = new DebugFlags();
			else
				retVal = oldFlags;

			for (final Map.Entry<String, String[]> param : parameters.entrySet()) {
				if (!param.getKey().startsWith(HTTP_QUERY_PARAMETER_PREFIX))
					continue;

				try {
					String firstValue = null;
					String[] paramValues = param.getValue();
					// Only the first value of a repeated parameter is used.
					if (paramValues != null && paramValues.length > 0)
						firstValue = paramValues[0];
					// The prefix is stripped to get the field name, e.g.
					// "drivenDebug.useOldStacktrace" sets useOldStacktrace.
					retVal.setDebugFlagField(param.getKey().replaceFirst(HTTP_QUERY_PARAMETER_PREFIX, ""), firstValue);
				} catch (final NoSuchFieldException noSuchFieldException) {
					DrivenLogger.LOG.error("{} for: {}. skipping.", param.getKey(), noSuchFieldException.getMessage());
				} catch (final Throwable throwable) {
					ThrowableUtil.propagateIfVME(throwable);
					DrivenLogger.LOG.error("unable to set debug parameter: '{}'. skipping.", param.getKey(), throwable);
				}
			}

			return retVal;
		} catch (final Throwable throwable) {
			// Virtual machine errors are rethrown; anything else falls back to DEFAULT.
			ThrowableUtil.propagateIfVME(throwable);
			DrivenLogger.LOG.error("unable to build debug object", throwable);
		}

		return DebugFlags.DEFAULT;
	}
}
