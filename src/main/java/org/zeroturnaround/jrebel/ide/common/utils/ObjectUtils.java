package org.zeroturnaround.jrebel.ide.common.utils;

/**
 * Utility methods around objects
 */
public final class ObjectUtils {

	/**
	 * Unwraps the provided object and returns the other value if it is null
	 *
	 * @param object                The nullable object
	 * @param defaultNotNullable    Something which is not <code>null</code>, the default value
	 * @param <T>                   Generic class of {@code object}
	 * @return The non-null-value of {@code object} or {@code defaultNotNullable}
	 */
	public static <T> T notNullable(T object, T defaultNotNullable) {
		Assertions.assertNotNull("The Not-null default value must not be null", defaultNotNullable);
		return object == null ? defaultNotNullable : object;
	}
}
