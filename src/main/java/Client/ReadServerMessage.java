package Client;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs on its own thread, reading server commands from the channel shared with ServerHandler.
 */
public class ReadServerMessage implements Runnable
{
	boolean commandMode = true;
	boolean fileMode = false;
	File file;
	long filesize = 0;

	ServerHandler serverHandler;
	Client_2 client;

	String rootDir;

	private boolean isInsideRoot(String name)
	{
		try
		{
			// Same root check as FileSyncHelper.isInsideRoot: rootDir must end with a separator.
			File base = new File(rootDir + "_").getCanonicalFile().getParentFile();
			File target = new File(rootDir + name).getCanonicalFile();
			return base != null && !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e)
		{
			return false;
		}
	}

	ReadServerMessage(String dir, ServerHandler srvHndlr)
	{
		this.serverHandler = srvHndlr;
		this.rootDir = dir;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				if (commandMode)
				{
					// One channel read of up to 1024 bytes is treated as one whole message.
					byte[] databyte = new byte[1024];
					ByteBuffer buff = ByteBuffer.allocate(1024); // Let's create a buffer for the bytes.
					if (serverHandler.clientChannel.read(buff) < 0) { // Read from the channel into the buffer
						break; // сервер закрыл соединение
					}
					buff.rewind(); // reset the pointer to the beginning of the buffer
					int position = 0;
					// Loop through the buffer to read all the bytes one by one.
					while (buff.hasRemaining()) { // While there are bytes to read
						databyte[position] = buff.get(); // Copy the bytes one by one
						position = buff.position(); // Let's take the current position
					}
					String msg = new String(databyte, 0, position).trim();
					System.out.println("CLIENT> " + msg); // Messages from the server

					// Matches FILE:<size>:<name> anywhere in the message; size has 1 to 20 digits
					// and name takes the rest of the line.
					Pattern p = Pattern.compile("FILE:([0-9]{1,20}):(.*)");
					Matcher m = p.matcher(msg);
					if (m.find()) {
						// The size and the name must both pass before switching to file mode. The
						// reply asks the server to start sending.
						if (Helper.checkFilename(m.group(1)) && isInsideRoot(m.group(2))) {
							System.out.println("File: \"" + m.group(2) + "\" (" + m.group(1) + " bytes)");
							filesize = Long.parseLong(m.group(1));
							file = new File(rootDir + m.group(2));
							fileMode = true;
							commandMode = false;
							serverHandler.sendMessage("CLIENT_READY_FOR_FILE");
						}
					}
				} else if (fileMode) {
					// Файл идёт в формате ServerHandler.sendRawFile, затем снова команды.
					FileSyncHelper.receiveRawFile(serverHandler.clientChannel, rootDir);
					fileMode = false;
					commandMode = true;
				}
			}

		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
