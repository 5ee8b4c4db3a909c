/*
 * Records one file event: the file name, an action label, an optional new name and the moment the
 * object was created. The four constants give the labels used for action, though both constructors
 * accept any string.
 */
package Client;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Action {
	
	public final static String ACTION_RENAME = "RENAME";
	public final static String ACTION_DELETE = "DELETE";
	public final static String ACTION_MODIFY = "MODIFY";
	public final static String ACTION_CREATE = "CREATE";
	
	private String filename;
	private String action;
	private String newfilename;
	private String result;
	/**
	 * Taken from the clock in each constructor, so it marks when the object was built.
	 */
	LocalDateTime dateTime;

	Action(String filename, String action, String newfilename) {
		this.filename= filename;
		this.action= action;
		this.newfilename = newfilename;
		this.dateTime = LocalDateTime.now();
	}
	
	/**
	 * For events with no target name: newfilename stays null, and toString then prints "newfile:
	 * null".
	 */
	Action(String filename, String action) {
		this.filename= filename;
		this.action= action;
		this.newfilename = null;
		this.dateTime = LocalDateTime.now();
	}
	
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		// The pattern gives two-digit day, month and year, then 24-hour time with seconds.
		res.append("dateTime: ").append(dateTime.format(DateTimeFormatter.ofPattern("dd.MM.uu HH:mm:ss")))
		.append("\n")
		.append("action: ").append(this.action).append("\n")
		.append("file: ").append(this.filename).append("\n")
		.append("newfile: ").append(this.newfilename);
		return res.toString();
	}
	
	public String getFilename() {
		return filename;
	}

}
