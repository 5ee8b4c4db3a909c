/*
 * Callback interface for reporting a synchronization result string and a finished file.
 */
package Client;

import java.io.File;

public interface FileSynchronizedListener
{
	void fileSynchronizedResult(String res);
	void fileSynchronizedFinished(File file);
}
