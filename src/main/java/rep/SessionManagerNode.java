/*
 * Empty class whose constructor accepts a channel and keeps no state.
 */
package rep;

import java.nio.channels.SocketChannel;

public class SessionManagerNode {

	public SessionManagerNode(SocketChannel channel) {
	}
}
