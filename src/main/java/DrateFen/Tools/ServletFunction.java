/*
 * Describes one callable function, either a reflected Method with an external class name or a hook
 * point identified by a key string. The static find methods choose one entry from a map of
 * function name to candidates. The security and control accessors read the ANServletFunction
 * annotation on the method. When there is no method or no annotation, they fall back to fixed
 * defaults: false, "", 0, AccessEnum.none, or an empty array.
 */
package DrateFen.Tools;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

// This class is for handling control\security parameters of external servlet functions and hook functions
public class ServletFunction
{
	private String class_name = null; // external class name
	private Method method = null;
	/**
	 * Only the hook-point constructor sets this; the other constructors leave it null.
	 */
	private String external_key = null;

	public ServletFunction()
	{
	}

	public ServletFunction(String class_name, Method method)
	{
		this.class_name = class_name;
		this.method = method;
	}

	// Used for hook points
	public ServletFunction(String external_key)
	{
		this.external_key = external_key;
	}

	/**
	 * Because the class name passed on is null, this finds an entry only when exactly one
	 * candidate is registered under the name.
	 */
	public static ServletFunction find(Map<String, List<ServletFunction>> servlet_functions, String function)
	{
		return ServletFunction.find(servlet_functions, function, null);
	}

	/**
	 * A missing or empty list yields null. A single candidate is returned whatever its class name,
	 * even when it differs from class_name. With several candidates, a non-empty class_name is
	 * required, and the first exact match in list order wins. For example, with candidates for
	 * classes "A" and "B" and class_name "B", the second is returned; with class_name null, the
	 * result is null.
	 */
	public static ServletFunction find(Map<String, List<ServletFunction>> servlet_functions, String function, String class_name)
	{
		List<ServletFunction> funcs = servlet_functions.get(function);

		if (funcs == null || funcs.isEmpty())
			return null;
		else if (funcs.size() == 1)
			return funcs.get(0);
		else if (class_name == null || class_name.isEmpty())
			return null;

		for (ServletFunction sf : funcs)
		{
			if (sf.class_name != null && sf.class_name.equals(class_name))
				return sf;
		}

		return null;
	}

	public Method getMethod()
	{
		return method;
	}

	/**
	 * This returns null both when there is no method and when the method lacks the annotation, so
	 * every accessor below checks for null.
	 */
	private ANServletFunction af()
	{
		if (method != null)
			return method.getAnnotation(ANServletFunction.class);
		else
			return null;
	}

	public String methodName()
	{
		if (method != null)
			return method.getName();
		else
			return "";
	}

	public String externalKey()
	{
		return external_key;
	}

	/**
	 * The parts are joined with colons, and empty parts are skipped. For example, class "a.B",
	 * method "run" and key "k" give "a.B:run:k". A hook-only entry gives "k". A class with no
	 * method gives "a.B:", because methodName returns "".
	 */
	public String displayName()
	{
		StringBuilder sb = new StringBuilder();
		if (this.className() != null && this.className().length() > 0)
			sb.append(this.className()).append(":");
		sb.append(this.methodName());
		if (this.externalKey() != null && this.externalKey().length() > 0) {
			if (sb.length() > 0)
				sb.append(":");
			sb.append(this.externalKey());
		}
		return sb.toString();
	}

	/**
	 * This is true whenever a class name was given, even an empty one.
	 */
	public boolean externalClass()
	{
		return class_name != null;
	}

	public String className()
	{
		return class_name;
	}

	public Class functionClass() throws ClassNotFoundException
	{
		return class_name == null ? null : Class.forName(class_name);
	}

	public boolean userLogon()
	{
		ANServletFunction af = af();
		if (af != null)
			return af.userLogon();
		return false;
	}

	public boolean adminLogon()
	{
		ANServletFunction af = af();
		if (af != null)
			return af.adminLogon();
		return false;
	}

	public String menuID()
	{
		ANServletFunction af = af();
		if (af != null)
			return af.menuID();
		return "";
	}

	public int profile()
	{
		ANServletFunction af = af();
		if (af != null)
			return af.profile();
		return 0;
	}

	public AccessEnum access()
	{
		ANServletFunction af = af();
		if (af != null)
			return af.access();
		return AccessEnum.none;
	}

	/**
	 * A required value of 0 always allows the function. Otherwise, any shared bit is enough. For
	 * example, required 6 with site 4 gives 4 and is allowed, while site 9 gives 0 and is denied.
	 */
	public boolean allowedByLicense(long site_license)
	{
		long license_required = 0;

		ANServletFunction af = af();
		if (af != null)
			license_required = af.licenseRequired();

		return license_required == 0 || ((license_required & site_license) != 0);
	}

	public boolean needToValidateToken()
	{
		ANServletFunction af = af();
		if (af != null)
			return af.validateToken();
		return false;
	}

	public boolean disableDuringPeakLoadPeriods()
	{
		ANServletFunction af = af();
		if (af != null)
			return af.disableDuringPeakLoadPeriods();
		return false;
	}

	public boolean isForPrivilegedAddress()
	{
		ANServletFunction af = af();
		if (af != null)
			return af.privilegedAddress();

		return false;
	}

	public boolean isOpenAPI()
	{
		ANServletFunction af = af();
		if (af != null)
			return af.openAPI();

		return false;
	}

	public boolean isRedesignedCUI()
	{
		ANServletFunction af = af();
		if (af != null)
			return af.redesignedCUI();

		return false;
	}

	/**
	 * This returns an empty array instead of null, so callers can loop without checking.
	 */
	public ResourceIsolationRule[] getResourceIsolationRules()
	{
		ANServletFunction af = af();
		if (af != null) {
			return af.resourceIsolationRules();
		}

		return new ResourceIsolationRule[0];
	}

	public ResourceLimitedSiteRule[] getResourceLimitedSiteRules(){
		ANServletFunction af = af();
		if (af != null){
			return af.resourceLimitedSiteRules();
		}

		return new ResourceLimitedSiteRule[0];
	}

	public ResourceLimitedDepartmentRule[] getResourceLimitedDepartmentRules(){
		ANServletFunction af = af();
		if (af != null){
			return af.resourceLimitedDepartmentRules();
		}

		return new ResourceLimitedDepartmentRule[0];
	}

	public String toString()
	{
		// When both flags are set, adminLogon wins, so staff is shown.
		return "class name=" + (class_name == null ? "--" : class_name)
			+ ", method name=" + methodName()
			+ ", logon=" + (adminLogon() ? "staff" : userLogon() ? "public" : "--")
			+ ", validate token=" + needToValidateToken()
			+ ", disable dur PLP=" + disableDuringPeakLoadPeriods()
			+ ", menu id=" + menuID();
	}
}
