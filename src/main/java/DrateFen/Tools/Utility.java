package DrateFen.Tools;

public class Utility
{
	/**
	 * Sleeps the current thread; an interrupt ends the wait early and keeps the interrupt flag.
	 */
	public static void delay(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Set again so that code further up can still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}
}
