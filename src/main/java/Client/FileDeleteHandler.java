/*
 * Holds a file and a socket channel for a deletion task; run has an empty body, so running it does
 * nothing.
 */
package Client;

import java.io.File;
import java.nio.channels.SocketChannel;

/**
 * Обработчик удаления файла.
 */


public class FileDeleteHandler implements Runnable {

    private SocketChannel channel;
    private File f;

    public FileDeleteHandler(File f, SocketChannel channel)
    {
        this.f = f;
        this.channel = channel;
    }

	@Override
	public void run() {
    }
}
