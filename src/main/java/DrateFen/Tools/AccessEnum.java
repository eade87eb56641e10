package DrateFen.Tools;

/**
 * The access a servlet function asks for; none when it declares nothing.
 */
public enum AccessEnum
{
	/**
	 * The only value, and the default of ANServletFunction.access.
	 */
	none
}
