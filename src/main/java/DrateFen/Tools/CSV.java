package DrateFen.Tools;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The <code>CSV</code> class provides functionality to manage comma separated files. The file
 * may optionally have a field qualifier. <p>
 *
 */
public class CSV {
	/**
	 * Shared DateFormat instances are not thread-safe, so addDate and addTime must not run at the
	 * same time on different threads.
	 */
	private static final DateFormat date_format = DateFormat.getDateInstance(DateFormat.SHORT);
	private static final DateFormat time_format = DateFormat.getTimeInstance(DateFormat.SHORT);

	private String field_delimiter	= ",";
	private String field_qualifier  = "\"";
	/**
	 * Holds the current line; each add appends a field and a delimiter until write clears it.
	 */
	private StringBuilder s = new StringBuilder();

	/**
	 * Create a new <code>CSV</code> object.
	 */
	public CSV()
	{
		super();
	}

	/**
	 * Create a new <code>CSV</code> object.
	 *
	 * @param field_delimiter as character separating the fields in this record.
	 * @param field_qualifier as character encapsulating strings.
	 */
	public CSV(String field_delimiter, String field_qualifier)
	{
		// Delimiter and qualifier are decoded here, matching the encoded form that getString
		// returns.
		this.field_delimiter = MaliciousCharacters.decode(field_delimiter);
		this.field_qualifier = MaliciousCharacters.decode(field_qualifier);
	}

	/**
	 * Create a CSV string from an array of integer.
	 */
	public static String arrayToCSV(int[] array)
	{
		StringBuilder sb = new StringBuilder();

		if (array == null)
			return sb.toString();

		for (int i : array) {
			if (sb.length() > 0)
				sb.append(",");

			sb.append(i);
		}

		return sb.toString();
	}

	/**
	 * Create a CSV string from an array of Object.
	 */
	public static String arrayToCSV(Object[] array)
	{
		StringBuilder sb = new StringBuilder();

		if (array == null)
			return sb.toString();

		for (Object o : array) {
			if (sb.length() > 0)
				sb.append(",");

			sb.append(o);
		}

		return sb.toString();
	}
	

	/**
	 * Create a CSV string from an array of integer.
	 */
	public static String arrayToCSV(List<Integer> array)
	{
		StringBuilder sb = new StringBuilder();
		for (int i : array) {
			if (sb.length() > 0)
				sb.append(",");

			sb.append(i);
		}

		return sb.toString();
	}
	
	/**
	 * Create a CSV string from a collection of strings.
	 */
	public static String arrayToCSV(Collection<String> array)
	{
		StringBuilder sb = new StringBuilder();
		for (String s : array) {
			if (sb.length() > 0)
				sb.append(",");

			sb.append(s);
		}

		return sb.toString();
	}

	/**
	 * Create a list<String> from a CSV string.
	 */
	public static List<String> csvToStringArray(String csv)
	{
		// StringTokenizer skips empty tokens, so "1,,2" gives two entries, not three.
		StringTokenizer st = new StringTokenizer(csv,",");
		List<String> strings = new ArrayList<String>();
		while (st.hasMoreTokens())
			strings.add(st.nextToken());

		return strings;
	}
	/**
	 * Create an int array from a CSV string.
	 */
	public static int[] csvToArray(String csv)
	{
		StringTokenizer st = new StringTokenizer(csv,",");
		List<String> strings = new ArrayList<String>();
		while (st.hasMoreTokens())
			strings.add(st.nextToken());

		int[] ints = new int[strings.size()];
		for (int i=0; i<strings.size(); i++) {
			try {
				ints[i] = Integer.parseInt(strings.get(i));
			}
			catch (Exception e) {
				// Unparseable entries become 0 instead of failing, keeping the array the same
				// length as the token count.
				ints[i] = 0;
			}
		}

		return ints;
	}

	/**
	 * Replace the current qualifier with a new (may be different) qualifier.
	 * Note that it is acceptable to simply set to an empty string; however, this
	 * creates problems wen processing a string that has a comma inside the field
	 * with no qualifier.  This means that the string will be equivalent to two
	 * fields.
	 */
	public void setQualifier(String field_qualifier)
	{
		this.field_qualifier = MaliciousCharacters.decode(field_qualifier);
	}

	/**
	 * Write the current buffer to the PrintWriter and follow it with a newline.
	 *
	 * @param	pw is a <code>PrintWriter</code> as the output destination.
	 */
	public void write(PrintWriter pw)
	{
		// get the current line
		String output = s.toString();

		// lose the extra delimiter if any (beware of multi-byte delimiters
		int field_delimiter_length = field_delimiter.length();
		if (field_delimiter_length > 0 &&
			output.length() >= field_delimiter_length &&
			output.endsWith(field_delimiter)) {
			// Only one trailing delimiter is removed; it was added after the last field.
			output = output.substring(0, output.length()-field_delimiter_length);
		}

		// add an eol if not empty
		if (output.length() > 0) {
			pw.print(output);
			pw.print("\r\n");
		}

		// reset the buffer
		s.setLength(0);
	}

	/**
	 * Add a new field from a numeric and a field delimiter.
	 */
	public CSV add(int field)
	{
		s.append(field);
		s.append(field_delimiter);
		return this;
	}

	/**
	 * Add a new field from a string and a field delimiter. The Field is
	 * enclosed in quotes if a qualifier is present.
	 */
	public CSV add(String field)
	{
		// An empty field gets no qualifiers, only the delimiter, so it reads back as an empty
		// field.
		if (field.length() > 0) {
			field = MaliciousCharacters.decode(field);
			if (field_qualifier.length() > 0) {
				//
				// escape embedded qualifiers (note that open and close is same so
				//
				int search_index = 0;
				while(true) {
					int index = field.indexOf(field_qualifier,search_index);
					// indexOf returns -1 once nothing more is found, which ends the loop.
					if (index < search_index)
						break;

					//
					// We have to escape the field qualifier with an additional field qualifier
					//
					field = field.substring(0,index) + field_qualifier + field.substring(index);

					//
					// Make sure we don't find the character we just added and don't find the field to the right
					//
					search_index = index + (field_qualifier.length() * 2);
				}
			}

			/*
			 * We can't embed a comma in a CSV without a qualifier therefore
			 * if the delimiter is comma and no qualifiers and it has a comma
			 * force a qualifier
			 */
			if (field_delimiter.equals(",") && field_qualifier.length() == 0 && field.indexOf(',') >= 0) {
				//
				//  Also make sure we have no double quotes if we use single
				//
				if (field.indexOf("\"") != -1)
					field = field.replaceAll("\"", "\"\"");
				
				//
				// Now we need to encapsulate it
				//
				field = "\"" + field + "\"";
			}

			//
			// Now add the string
			//
			s.append(field_qualifier).append(field).append(field_qualifier);
		}

		//
		// Every field is followed by the delimiter; write() drops the trailing one
		//
		s.append(field_delimiter);
		return this;
	}

	/**
	 * Add a new date from a DateXXX and a field delimiter in short format.
	 */
	public CSV addDate(Date d)
	{
		return add(date_format.format(d));
	}

	/**
	 * Add a new time from a DateXXX and a field delimiter in short format.
	 */
	public CSV addTime(Date d)
	{
		return add(time_format.format(d));
	}

	/**
	 * Add a new decimal from a decimal and a separator.
	 */
	public CSV add(BigDecimal bd)
	{
		return add(bd.toString());
	}
	
	//
	// Test Driver
	//
	public static void main(String[] args)
	{
		CSV csv = new CSV(",","");

		//
		// Test harsh data
		//
		csv.add("\"~!@#$%^&*()_+{}|:<>?\" /.,;'[]\"\"");

		//
		// Display the field
		//
		String string = csv.s.toString();
		System.out.println(string);
	}

	/**
	 * Return an <code>Enumeration</code> containing all the fields.
	 */
	public Enumeration<String> fields(String data)
	{
		return new Enumerator(data);
	}

	private class Enumerator implements Enumeration<String> {

		//
		// Current internal "index" into buffer
		//
		int index = 0;

		//
		// Text from file
		//
		String data = null;

		Enumerator(String data)
		{
			this.data = data;
		}

		@Override
		public boolean hasMoreElements()
		{
			// hasMoreElements moves the index past spaces, so it has to be called before each
			// nextElement.
			index = nextNonBlank();
			return (index >=0);
		}

		@Override
		public String nextElement()
		{
			//
			// Remainder of the data from the current index
			//
			String next = data.substring(index);

			//
			// Get rid of any leading field delimiter - send empty string
			//
			if (next.startsWith(field_delimiter)) {
				index += field_delimiter.length();
				index = nextNonBlank();
				return "";
			}
			else if (field_qualifier.length() > 0 && next.startsWith(field_qualifier)) {

				//
				// Need to find enclosed data
				//
				index += field_qualifier.length();

				//
				// Buffer for string resulting from all the pieces
				//
				StringBuilder s = new StringBuilder();

				//
				// Top of QC loop
				//
				while(true) {

					//
					// Now search for next possible closing qualifier
					//
					int last = data.indexOf(field_qualifier,index);
					// An unclosed qualifier drops the rest of the line and gives an empty field.
					if (last < 0) {
						//
						// no close qualifier; no more substring
						//
						index = data.length();
						return "";
					}

					//
					// Extract text up to the qualifier and put at end of buffer
					//
					s.append(data.substring(index,last));

					//
					// Advance the index
					//
					index = last + field_qualifier.length();

					//
					// If nothing more then return what we have
					//
					if (index >= data.length())
						break;

					//
					// We may have a double qualifier signifying an inner qualifier
					//
					index = nextNonBlank();
					// Two qualifiers in a row, possibly separated by spaces, stand for one literal
					// qualifier.
					if (index >= 0 && data.substring(index).startsWith(field_qualifier)) {
						s.append(field_qualifier);
						index += field_qualifier.length();
					}
					else
						break;
				}

				index = nextNonBlank();
				if (index < 0 || index >= data.length()) {
					// good
				}
				else if (data.substring(index).startsWith(field_delimiter)) {
					index += field_delimiter.length();
				}
				return s.toString().trim();
			}
			else {
				//
				// See if we have a delimiter and data all the way to it
				//
				String s = null;
				int last = data.indexOf(field_delimiter,index);
				if (last >= 0) {
					s = data.substring(index,last);
					index = last + field_delimiter.length();
					return s.trim();
				}

				//
				// We have the rest of the line without a delimiter
				//
				s = data.substring(index);
				index = data.length();
				return s.trim();
			}
		}

		private int nextNonBlank()
		{
			//
			// Always at end if this flag is -1
			//
			if (index == -1)
				return index;

			//
			// Find the next non-whitespace character
			//
			for (int i=index; i<data.length(); i++) {
				char c = data.charAt(i);
				// Only the space character is skipped; tabs count as data.
				if (c != ' ')
					return i;
			}

			//
			// No non-blank so we are done with this line
			//
			return -1;
		}
	}
}
