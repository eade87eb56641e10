/*
 * Checked exception holding a message and, depending on the constructor, a locale message or an
 * integer error code; whichever is not set stays null or 0. toString returns only the message, or
 * "NPE" when it is null.
 */
package DrateFen.Tools;

public class SDIException extends Exception {
		private static final long serialVersionUID = SerialVersion.serial_version;

		private	int error_code;

		private String localeMessage;

		public SDIException() {
		}

		public SDIException(String message, String localeMessage) {
			super(message);
			this.localeMessage = localeMessage;
		}

		public SDIException(String message) {
			super(message);
		}

		public SDIException(String message, int error_code) {
			super(message);
			this.error_code = error_code;
		}

		public String getLocaleMessage() {
			return localeMessage;
		}

		public int getErrorCode() {
			return error_code;
		}

		public String toString() {
			String s = super.getMessage();
			return s == null ? "NPE" : s;
		}
	}
