/*
 * A marker annotation with no members, allowed on types only and kept for reflection at runtime.
 */
package DrateFen.Tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface LazyCache
{
}
