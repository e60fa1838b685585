package org.zeroturnaround.jrebel.ide.common.utils;

/**
 * Various assertions methods.
 */
public class Assertions {

	private Assertions() {
	}

	/**
	 * Asserts that the object is null
	 *
	 * @param message Exception message
	 * @param objectToCheck Object to check
	 */
	public static void assertNull(String message, Object objectToCheck) {
		if (objectToCheck != null) {
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Asserts that the object is not null
	 *
	 * @param message Exception message
	 * @param objectToCheck Object to check
	 */
	public static void assertNotNull(String message, Object objectToCheck) {
		if (objectToCheck == null) {
			throw new NullPointerException(message);
		}
	}

	/**
	 * Asserts that the objects are not null
	 *
	 * @param message Exception message
	 * @param objectsToCheck Objects to check
	 */
	public static void assertNotNull(String message, Object... objectsToCheck) {
		assertNotNull(message, (Object) objectsToCheck);
		for (Object obj : objectsToCheck) {
			if (obj == null) {
				throw new NullPointerException(message);
			}
		}
	}

	/**
	 * Asserts that the two objects are same
	 *
	 * @param message Exception message
	 * @param etalon Objects which has to be on the right side of the "=="
	 * @param toCheck Objects to check
	 */
	public static void assertSame(String message, Object etalon, Object toCheck) {
		assertNotNull("Etalon must not be null", etalon);

		if (etalon != toCheck) {
			throw new IllegalArgumentException(message);
		}
	}
}
