/*
 * Keeps what a manager knows of one editor: its socket channel, eid, host and port, and the file
 * name it put. The channel constructor fills host and port from the connected socket, and send
 * writes a command on that channel. Code that matches an editor by "host:port" relies on port
 * being held as a string.
 */
package rep;

import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * An editor as a manager knows it: its channel, eid, address and the file it put.
 */
public class Editor {
	private SocketChannel channel;
	private int eid;
	private String host;
	private String port;
	private String name;

	public Editor(){
	}
	/**
	 * Host and port come from the remote end of the socket, so an editor that connects from local
	 * port 50123 gets port "50123".
	 */
	public Editor(SocketChannel channel){
		this.channel = channel;
		Socket socket = channel.socket();
		host = socket.getInetAddress().getHostName();
		port = Integer.toString(socket.getPort());
	}
	public SocketChannel getChannel(){
		return channel;
	}
	public void setChannel(SocketChannel channel){
		this.channel = channel;
	}
	public int getEID(){
		return eid;
	}
	public void setEID(int eid){
		this.eid = eid;
	}
	public String getHost(){
		return host;
	}
	public void setHost(String host){
		this.host = host;
	}
	public String getPort(){
		return port;
	}
	public void setPort(String port){
		this.port = port;
	}
	public String getName(){
		return name;
	}
	public void setName(String name){
		this.name = name;
	}
	/**
	 * A new REPPacketSend is made on each call, so a channel must be set first; the no-argument
	 * constructor sets none.
	 */
	public void send(REPCommand command){
		REPPacketSend send = new REPPacketSend(channel);
		send.send(command);
	}
}
