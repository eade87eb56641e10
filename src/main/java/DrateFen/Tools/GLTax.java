/*
 * Lists tax slots whose index() gives the ordinal as text, so none gives "0" and tax3 gives "3".
 */
package DrateFen.Tools;

public class GLTax
{
	public static enum whichTax
	{
		none, tax1, tax2, tax3, tax4, tax5, tax6, tax7, tax8;
			
		private final String index;

		private whichTax()
		{
			index = String.valueOf(ordinal());
		}
		public String index()
		{
			return(index);
		}
	};	
	
}
