/*
 * Runtime-retained annotation for types, carrying one required reason string readable through
 * reflection.
 */
package DrateFen.Tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidRunnable {
	String reason();
}
