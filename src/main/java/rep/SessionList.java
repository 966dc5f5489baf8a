/*
 * Holds this manager's sessions in a list where each session's sid is its 1-based position,
 * assigned by a counter when addSession runs. Commands for a session are routed by indexing the
 * list with sid-1: sendCmd reaches all editors except the sender, or only those after it, while
 * sendToNextEditor reaches just the editor after the sender, wrapping to the first. Session lists
 * from peers are appended through update, each session getting a fresh local sid. It also stores
 * the manager's maxHost.
 */
package rep;

import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import rep.xml.SessionXMLEncoder;

public class SessionList {
	/**
	 * Index i holds the session with sid i+1, which stays true only while sessions are added
	 * through addSession.
	 */
	LinkedList<Session> sessionLinkedList = new LinkedList<Session>();
	LinkedList<String> stringlist = new LinkedList<String>();
	/**
	 * Last sid handed out; nothing here decrements it.
	 */
	private int sessionID = 0;
	private int editorCount = 0;
	private SocketChannel smchannel;
	/**
	 * Reused by the three-argument sendCmd as a "sender passed" flag and reset at the start of
	 * each call.
	 */
	private boolean channelequals = false;
	/**
	 * Sessions added here get sid 0 and are not visible through getList.
	 */
	private LinkedList<Session> tmpSessionList = new LinkedList<Session>();
	private String maxHost;
	
	public SessionList(){
		makeDefaultSession();
	}
	//dummy channel registory
	public void add(SocketChannel socketChannel){
	
	}

	public void makeDefaultSession() {
		
	}
	public int getEditorNumber(){
		return 0;
		
	}
	public void add(SocketChannel socketChannel, int sid) {
		
	}
	public int addSession(SocketChannel socketChannel, String name) {
		// Incremented before use, so the first session gets sid 1.
		sessionID++;
		sessionLinkedList.add(new Session(sessionID, name, socketChannel));

		return sessionID;
	}
	
	public void addEditor(SocketChannel socketChannel, int sid, REPCommand repcmd) {
		int editorID = repcmd.eid;

		sessionLinkedList.get(sid-1).addEditor(editorID, socketChannel);

	}
	public int getSessionID(SocketChannel socketChannel) {
		return 0;
		
	}

	/**
	 * Returns a new number on each call (1, 2, 3, ...) rather than a count of editors.
	 */
	public int getNumberOfEditor() {
		editorCount++;
		return editorCount;
	}

	public void sendCmd(SocketChannel channel2,
			REPCommand repcmd) {
				LinkedList<Editor> editorList = sessionLinkedList.get(repcmd.sid-1).getEditorList();

		for(Editor editor: editorList){
			SocketChannel channel = editor.getChannel();
			if(channel.equals(channel2)){
				System.out.println("equals");
				continue;
			}
			REPPacketSend repSend = new REPPacketSend(channel);
			repSend.send(repcmd);
		}
		
	}
	/**
	 * Sends only to editors after the sender in list order: with [A,B,C] and sender B only C
	 * receives it; if the sender is absent, nobody does.
	 */
	public void sendCmd(SocketChannel channel,
			REPCommand repCmd, boolean ring) {
		LinkedList<Editor> editorList = sessionLinkedList.get(repCmd.sid-1).getEditorList();

		REPPacketSend repsend = null;
		channelequals = false;
		for(Editor editor : editorList){
			SocketChannel channel2 = editor.getChannel();
			if(channel.equals(channel2)){
				System.out.println("equals");
				channelequals = true;
				continue;
			}
			if(channelequals == true){				
				repsend = new REPPacketSend(channel2);
				repsend.send(repCmd);
			}
		}
	}
	public void addSessionManager(SocketChannel smchannel, REPCommand repCmd) {
		this.smchannel = smchannel;
	}
	public String getSessionList(){
		if(sessionLinkedList != null){
			System.out.println(sessionLinkedList.toString());
			return sessionLinkedList.toString();
		}
		return "{}";
	}
	// forwards the command to the editor following the sender in the session's ring
	public void sendToNextEditor(SocketChannel channel,
			REPCommand repCmd) {
		Editor editor1 = null;
		Editor editor;
		// Out-of-range sids are dropped rather than throwing.
		if(repCmd.sid < 1 || repCmd.sid > sessionLinkedList.size()){
			return;
		}
		LinkedList<Editor> editorList = sessionLinkedList.get(repCmd.sid-1).getEditorList();
		
		for(Editor editor2: editorList){
			SocketChannel channel2 = editor2.getChannel();
			// If the channel appears twice, the later editor is kept.
			if(channel.equals(channel2)){
				editor1 = editor2;
			}
		}
		
		int size = editorList.size();
		Editor lastEditor = size == 0 ? null : editorList.getLast();
		
		if(size == 0){
			editor = null;
		}
		else if(editor1 == lastEditor){
			editor = editorList.get(0);
		}
		else{
			// With [A,B,C], A sends to B and C wraps to A; an absent sender gives indexOf -1, so
			// the first editor receives it.
			editor = editorList.get(editorList.indexOf(editor1) + 1);
		}	
		if (editor != null){
			REPPacketSend send = new REPPacketSend(editor.getChannel());
			send.send(repCmd);
		}
		
	}
	public void addEditor(SocketChannel editorChannel, int sid, int eid) {
		sessionLinkedList.get(sid-1).addEditor(eid, editorChannel);
	}
	public void sendSelect(int sid) {
		SocketChannel channel = sessionLinkedList.get(sid-1).getMaster().getChannel();
		REPPacketSend send = new REPPacketSend(channel);
		send.send(new REPCommand(47,sid,0,0,0,0,""));
		
	}
	public void addSession(SocketChannel socketChannel, String name, int sid) {
		tmpSessionList.add(new Session(0 ,name ,socketChannel));		
	}
	public LinkedList<Session> getList() {
		return sessionLinkedList;
	}
	public String toXML() {
		SessionXMLEncoder encoder = new SessionXMLEncoder(sessionLinkedList);
		encoder.sessionListToXML();
		
		return null;
	}
	/**
	 * Overwrites any sid the session already had, such as one decoded from a peer.
	 */
	public int addSession(Session session){
		sessionID++;
		session.setSID(sessionID);
		sessionLinkedList.add(session);
		return sessionID;
	}
	public void addToRoutingTable(SocketChannel channel) {
		
	}
	/**
	 * No bounds check: a sid outside 1..size throws IndexOutOfBoundsException.
	 */
	public Session getSession(int sid){
		return sessionLinkedList.get(sid-1);
	}
	public void setMaxHost(String myHost) {
		this.maxHost = myHost;
	}
	public String getMaxHost() {
		return maxHost;
	}
	public void setList(LinkedList<Session> list) {
		this.sessionLinkedList = list;
	}
	/**
	 * Each received session must have at least one editor; the first one's channel becomes the
	 * peer's, so traffic for it goes back there. With 2 local sessions, a peer's sessions 1 and 2
	 * become local sids 3 and 4.
	 */
	public void update(SocketChannel channel, SessionList receivedSessionList) {
		LinkedList<Session> list = receivedSessionList.getList();
		int sid = 0;
		for(Session session : list){
			Editor editor = session.getEditorList().get(0);
			editor.setChannel(channel);
			sid++;
			int newSID = addSession(session);
			setTranslationTable(channel,sid,newSID);
		}
		
	}
	private void setTranslationTable(SocketChannel channel, int i, int sid) {
		
	}
}
