package rep;

import java.nio.channels.SocketChannel;

/**
 * The window's Select: the chosen editor and the chosen session.
 */
public class REPActionEvent {
	private SocketChannel editorChannel;
	private int sid;

	public REPActionEvent(SocketChannel editorChannel, int sid){
		this.editorChannel = editorChannel;
		this.sid = sid;
	}
	public SocketChannel getEditorChannel(){
		return editorChannel;
	}
	public int getSID(){
		return sid;
	}
}
