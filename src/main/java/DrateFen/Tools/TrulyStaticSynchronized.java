package DrateFen.Tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose static synchronization is meant to apply across the whole application;
 * value holds the reason.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TrulyStaticSynchronized {
	
	/**
	 * Included as a stipulation of the class. If a method does not declare a reason
	 * substantial enough, then there should be a need to remove the field and 
	 * re-architect how it will be dealt with.
	 */
	String value();
}
