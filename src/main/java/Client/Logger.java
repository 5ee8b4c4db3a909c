/*
 * Static console logging helpers. console prints a timestamped line. syscons and one-argument
 * debug drop their message. Leveled debug prints only for levels zero or below.
 */
package Client;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Logger
{
	Logger()
	{
	}

	public static void console(String message)
	{
		LocalDateTime dateTime = LocalDateTime.now(); // Gets the current date and time
		System.out.println(dateTime.format(DateTimeFormatter.ofPattern("dd.MM.uu HH:mm:ss")) + " " + message);
	}

	public static void syscons(String message) {
	}

	public static void debug(String message) {
	}

	public static void debug(int debugLevel, String message) {
		if (debugLevel <= 0) {
			Logger.console(message);
		}
	}
}
