/*
 * Marker annotation with no members, kept in class files and readable by reflection at runtime,
 * and placeable only on fields, methods and types.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Simply an annotation to suppress animal-sniffer.
 */
@Target({
		ElementType.FIELD,
		ElementType.METHOD,
		ElementType.TYPE
})
@Retention(RetentionPolicy.RUNTIME)
public @interface IgnoreInAnimalSniffer {
}
