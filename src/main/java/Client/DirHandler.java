/*
 * Holds a folder's path with its last-modified time in epoch milliseconds, and offers that time as
 * a number, text, a Date or a formatted string. Instances order by path first, then by time, so
 * entries for one folder sort together from oldest to newest.
 */
package Client;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DirHandler implements Comparable<DirHandler> {

	/**
	 * Дата последнего изменения в Unix epoch формате.
	 */
	long lastModified;

	/**
	 * Полное имя папки, включая путь.
	 */
	String dirname;

	/**
	 * Дата последнего изменения в виде даты.
	 */
	Date dirdate;

	/**
	 * This form leaves dirdate null, so getLastModifiedDate returns null for it.
	 */
	public DirHandler() {
		lastModified = 0;
		dirname = null;
	}

	public DirHandler(long lastModified, String dirname) {
		this.lastModified = lastModified;
		this.dirname = dirname;
		dirdate = new Date(lastModified);

	}

	public DirHandler(long lastModified, Path dir) {
		this.lastModified = lastModified;
		this.dirname = dir.toString();
		dirdate = new Date(lastModified);
	}


	/**
	 * Получает дату папки в виде числа.
	 */
	public long getLastModified() {
		return lastModified;
	}

	public String getLastModifiedString() {
		String str = Long.toString(lastModified);
		return str;
	}

	public Date getLastModifiedDate() {
		return dirdate;
	}

	public String getLastModifiedDateString() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		// SimpleDateFormat.format takes the long as milliseconds since the epoch and uses the
		// default time zone.
		return sdf.format(lastModified);
	}

	public String getDirName() {
		return dirname;
	}

	@Override
	public int compareTo(DirHandler o) {
		int result = dirname.compareTo(o.dirname);
		if (result == 0)
			result = Long.compare(lastModified, o.lastModified);
		return result;
	}
}
