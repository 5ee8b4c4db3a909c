/*
 * Callback interface with a single method to ask for a server reconnection.
 */
package Client;

public interface ReconnectServerListener
{
	void reconnectServer();
}
