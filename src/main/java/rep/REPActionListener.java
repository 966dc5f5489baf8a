/*
 * Callback for the window's Select, with an editor and a session.
 */
package rep;

public interface REPActionListener {
	public void ActionOccured(REPActionEvent event);
}
