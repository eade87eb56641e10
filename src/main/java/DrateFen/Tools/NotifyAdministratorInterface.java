/*
 * Declares sending a message to an administrator and resetting the last-notified state.
 */
package DrateFen.Tools;

public interface NotifyAdministratorInterface
{
  public void notifyAdministrator(String message);
  public void resetLastNotified();
}
