package rep;

/**
 * The window's Connect: the host of the manager to join.
 */
public class ConnectionEvent {
	private String host;

	public ConnectionEvent(String host){
		this.host = host;
	}
	public String getHost(){
		return host;
	}
}
