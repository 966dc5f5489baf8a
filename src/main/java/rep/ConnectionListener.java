/*
 * Callback for the window's Connect, called with the typed host.
 */
package rep;

public interface ConnectionListener {
	public void connectionOccured(ConnectionEvent event);
}
