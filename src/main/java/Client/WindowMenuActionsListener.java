/*
 * A single-method callback that is invoked when a restart is requested.
 */
package Client;

public interface WindowMenuActionsListener {
	public void restartAction();
}
