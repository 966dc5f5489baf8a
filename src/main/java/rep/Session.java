package rep;

import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * A session: its master editor and the editors in joining order, the ring that edits go round.
 */
public class Session {
	private int sid;
	private String name;
	private boolean owner = false;
	private Editor master;
	private LinkedList<Editor> editorList = new LinkedList<Editor>();

	public Session(Editor master){
		this.master = master;
		name = master.getName();
	}
	public Session(int sid, String name, SocketChannel channel){
		this.sid = sid;
		this.name = name;
		master = new Editor();
		master.setChannel(channel);
	}
	public int getSID(){
		return sid;
	}
	public void setSID(int sid){
		this.sid = sid;
	}
	public String getName(){
		return name;
	}
	public boolean isOwner(){
		return owner;
	}
	public void setOwner(boolean owner){
		this.owner = owner;
	}
	public Editor getMaster(){
		return master;
	}
	public LinkedList<Editor> getEditorList(){
		return editorList;
	}
	// returns the editor's number in the session, counted from 1
	public int addEditor(Editor editor){
		editorList.add(editor);
		return editorList.size();
	}
	public void addEditor(int eid, SocketChannel channel){
		Editor editor = new Editor(channel);
		editor.setEID(eid);
		editorList.add(editor);
	}
	public void addToRoutingTable(Editor editor){
		
	}
}
