/*
 * Keeps per-thread slots for the current request's Parameters, HTTP request and response, and an
 * override date, all reached through public static fields. removeAll empties all four slots on the
 * calling thread.
 */
package DrateFen.Tools;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class LibGlobals
{
  @TrulyStatic("Valid static ThreadLocal, removeAll will remove at the end of each user request")
  public static ThreadLocal<Parameters> parameters = new ThreadLocal<Parameters>();
  @TrulyStatic("Valid static ThreadLocal, removeAll will remove at the end of each user request")
  public static ThreadLocal<HttpServletRequest> httpRequest = new ThreadLocal<HttpServletRequest>();
  @TrulyStatic("Valid static ThreadLocal, removeAll will remove at the end of each user request")
  public static ThreadLocal<HttpServletResponse> httpResponse = new ThreadLocal<HttpServletResponse>();
  /**
   * Holds null until something sets an override date on this thread.
   */
  @TrulyStatic("Valid static ThreadLocal, removeAll will remove at the end of each user request")
  public static ThreadLocal<Date> override_thread_current_date = new ThreadLocal<Date>();
  
  public static void removeAll()
  {
	  // Each slot is removed so that a thread reused for a later request gets null from get() and
	  // not the previous request's value.
	  httpRequest.set(null);
	  httpRequest.remove();	
	  httpResponse.set(null);
	  httpResponse.remove();	
	  parameters.set(null);
	  parameters.remove();	  
	  override_thread_current_date.set(null);
	  override_thread_current_date.remove();	  
  }

}
