/*
 * Annotation for servlet methods, kept at run time so it can be read by reflection, that declares
 * logon, menu, profile, access, license, token, peak-load, address and resource-rule settings.
 * Every element has a default (false, empty text, zero, none or an empty array), so a method names
 * only the settings it needs.
 */
package DrateFen.Tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Control and security settings of a servlet function, read at run time through ServletFunction.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ANServletFunction
{
	boolean userLogon() default false;
	boolean adminLogon() default false;
	String menuID() default "";
	int profile() default 0;
	AccessEnum access() default AccessEnum.none;
	long licenseRequired() default 0;
	boolean validateToken() default false;
	boolean disableDuringPeakLoadPeriods() default false;
	boolean privilegedAddress() default false;
	boolean openAPI() default false;
	boolean redesignedCUI() default false;
	ResourceIsolationRule[] resourceIsolationRules() default {};
	ResourceLimitedSiteRule[] resourceLimitedSiteRules() default {};
	ResourceLimitedDepartmentRule[] resourceLimitedDepartmentRules() default {};
}
