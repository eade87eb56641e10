package DrateFen.Tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that may be placed on a static class modifier in order to designate
 * the reason why the static field is truly static, as in is expected to only be stored
 * in a single application instance. In other words, the field is not specifically 
 * dependent on data stored for a particular organization or language.
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TrulyStatic
{
	/**
	 * Included as a stipulation of the class. If a field does not declare a reason
	 * substantial enough, then there should be a need to remove the field and 
	 * re-architect how it will be dealt with.
	 */
	String value();
}
