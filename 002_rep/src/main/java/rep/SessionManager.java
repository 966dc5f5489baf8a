/*
 * Runs one NIO event loop that accepts editor and peer-manager connections, unpacks each readable
 * packet into a REPCommand and dispatches it by command number in manager. A GUI thread runs
 * alongside, and its callbacks (connectionOccured, ActionOccured) open outgoing channels or attach
 * editors to sessions. Because Selector.register blocks during select, registerChannel wakes the
 * selector while holding this object's monitor, and the loop briefly takes that monitor before
 * each select. Peer managers exchange session lists as XML, merged into the local SessionList, and
 * pick a maxHost by string comparison. main must open the selector before the window and the loop;
 * the lists themselves exist only once sessionManagerNet starts.
 */
package rep;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import rep.xml.SessionXMLDecoder;
import rep.xml.SessionXMLEncoder;

/**
 * Implements both GUI listener interfaces so the panel can call back into this instance from its
 * own thread.
 */
public class SessionManager implements ConnectionListener,REPActionListener{
	private SessionList sessionlist;
	private SessionManagerGUI gui;
	private Selector selector;
	private SessionManagerList smList;
	private String myHost;
	/**
	 * Starts true and is changed only by setMaster, which setMaxHost calls with false when a peer
	 * reports a larger host.
	 */
	private boolean isMaster = true;
	private EditorList allEditorList;
	/**
	 * Largest host string seen so far; every change is copied into sessionlist as well.
	 */
	private String maxHost;
	/**
	 * Set in main before construction and appended to the host name in setMyHostName.
	 */
	private static int myPort;
	/**
	 * Port used by connectSession for outgoing connections, taken from the second program
	 * argument.
	 */
	private static int connectPort;
	final static int DEFAULT_PORT = 8766;
	
	/**
	 * Only creates the GUI object; the window appears when openWindow starts its thread.
	 */
	public SessionManager(int port) {
		super();
		gui=new SessionManagerGUI();
	}

	public void openSelector() throws IOException{
		selector = Selector.open();
	}
	public void sessionManagerNet(int port) throws InterruptedException, IOException{
		ServerSocketChannel ssc = ServerSocketChannel.open();
		ssc.configureBlocking(false);
		// Lets a restarted manager bind the port while an earlier socket on it is still closing.
		ssc.socket().setReuseAddress(true);
		ssc.socket().bind( new InetSocketAddress(port) );
		ssc.register(selector, SelectionKey.OP_ACCEPT);

		sessionlist = new SessionList();
		smList = new SessionManagerList();

		allEditorList = new EditorList();
		while ( true ) {
			synchronized(this){} // waits while the window's thread registers a channel, so that select sees it
			selector.select();
			Set<SelectionKey> keys = selector.selectedKeys();
			Iterator<SelectionKey> it = keys.iterator();
			while ( it.hasNext() ) {
				SelectionKey key = it.next();
				// The selector never clears its selected-key set, so without this removal the same
				// key would be handled again on the next pass.
				it.remove();
				if ( key.isAcceptable() ) {
					//get ready if some connection is established
					ServerSocketChannel serverChannel = (ServerSocketChannel)key.channel();
					// accept socket channel
					SocketChannel channel = (SocketChannel) serverChannel.accept();	
					// A non-blocking accept can return null; registerChannel then returns without
					// registering.
					registerChannel( selector, channel, SelectionKey.OP_READ);
					channel = null;
				} else	if (key.isReadable()) {
					SocketChannel channel = (SocketChannel)key.channel();
					REPPacketReceive receive = new REPPacketReceive(channel);
					receive.setkey(key);
					// One command is unpacked per readable event; a null result is dropped at the
					// top of manager.
					REPCommand receivedCommand = receive.unpack();
					manager(channel, receivedCommand);
				} else if (key.isConnectable()) {
					System.out.println("Connectable");
				}
			}
		}
	}
	private synchronized void registerChannel( Selector selector, SelectableChannel channel, int option ) throws IOException{
		if ( channel == null ) {
			return; // could happen
		}
		// set the new channel non-blocking
		channel.configureBlocking( false );
		// register it with the selector
		selector.wakeup();
		channel.register( selector, option );

		
	}
	/**
	 * Synchronized with registerChannel and ActionOccured so network dispatch and GUI actions
	 * never interleave; replies are built from the clone so repCmd can still be forwarded
	 * unchanged.
	 */
	private synchronized void manager(SocketChannel channel, REPCommand repCmd){
		if(repCmd == null){
			return;
		}
		REPCommand sendCommand = (REPCommand)repCmd.clone();
		Session session;
		Editor editor;
		Editor master;
		
		REPPacketSend send = new REPPacketSend(channel);
		
		switch(repCmd.cmd){
		// Codes 3 and 42 are consumed here, unlike the default case, which relays to the next
		// editor.
		case 3:
			break;
		case 42:
			break;
		case 41:{
				// register a connecting editor
				int tempeid = allEditorList.addEditor(channel, repCmd);
				// Shows the new id next to its channel so an editor can later be picked in the
				// GUI, which leads to ActionOccured.
				gui.setComboEditor(tempeid,channel);
				
			break;
		}
		case 45:
			// create a session owned by this manager and announce it to the other managers
			editor = new Editor(channel);
			editor.setHost(myHost);
			allEditorList.addEditor(editor);
			editor.setEID(1);
			editor.setName(repCmd.string);
			session = new Session(editor);
			// Marks the session as local, so join requests for it (code 47 and ActionOccured) are
			// answered here instead of going to a master.
			session.setOwner(true);
			session.addEditor(editor);
			sessionlist.addSession(session);
			gui.setComboSession(session.getSID(), session.getName());
			gui.setComboEditor(editor.getEID(), editor.getChannel());
			session.addToRoutingTable(editor);
			// Reply to the creating editor reuses the received fields with code 46, editor id 1
			// and the newly assigned sid.
			sendCommand.setCMD(46);
			sendCommand.setEID(1);
			sendCommand.setSID(session.getSID());
			editor.send(sendCommand);
			SessionXMLEncoder sessionEncoder = new SessionXMLEncoder(session);
			REPCommand command = new REPCommand();
			command.setSID(session.getSID());
			command.setString(sessionEncoder.sessionListToXML());
			command.setCMD(65);
			smList.sendExcept(channel,command);
			break;
		case 47:
			// Sids are 1-based positions in sessionlist; with 3 sessions, sid 0 or 4 is dropped
			// silently.
			if(repCmd.sid < 1 || repCmd.sid > sessionlist.getList().size()){
				break;
			}
			editor = new Editor(channel);
			session = sessionlist.getSession(repCmd.sid);
			if(session.isOwner()){
				int eid2 = session.addEditor(editor);
				editor.setEID( eid2 );
				
				sendCommand.setCMD(48);
				sendCommand.setEID(eid2); 
				send.send(sendCommand);
			}
			else{ //do redirection
				master = session.getMaster();
				master.send(repCmd);
				session.addEditor(editor);
			}
			break;
		case 48:{
			// This string comes from the join request: it is the host:port text built in
			// ActionOccured, kept because the owner's reply is a clone.
			String hostport = repCmd.string;
			editor = allEditorList.getEditor(hostport);
			if(editor != null){
				//True if Editor was found
				REPCommand command2 = new REPCommand();
				command2.setCMD(42);
				command2.setSID(repCmd.sid);
				command2.setEID(repCmd.eid);
				editor.send(command2);
			}else{
				// No local editor matches, so the reply is passed to every other peer until it
				// reaches the manager holding that editor.
				smList.sendExcept(channel,repCmd);	
			}
			
			break;
		}
		case 62:{
			// another session manager joined: merge its sessions and reply with ours
			smList.add(channel);
			SessionXMLDecoder decoder = new SessionXMLDecoder();
			SessionList receivedSessionList = decoder.decode(repCmd.string);
			sessionlist.update(channel,receivedSessionList);
			// The host name is taken from the local address of the first peer connection if none
			// is known yet.
			if(myHost == null)setMyHostName(getLocalHostName(channel));
			if(setMaxHost(channel,receivedSessionList.getMaxHost())){
				sendCommand = new REPCommand();
				sendCommand.setCMD(69);
				sendCommand.setString(maxHost);
				smList.sendExcept(channel,sendCommand);
			}
			// Replies only to the joining peer with the whole local list, which now includes that
			// peer's merged sessions.
			SessionXMLEncoder sessionlistEncoder = new SessionXMLEncoder(sessionlist);
			sendCommand = new REPCommand();
			sendCommand.setCMD(63);
			sendCommand.setString(sessionlistEncoder.sessionListToXML());
			send.send(sendCommand);
			
			// Relays the joining peer's own XML unchanged to the other peers.
			sendCommand = new REPCommand();
			sendCommand.setCMD(65);
			sendCommand.setString(repCmd.string);
			smList.sendExcept(channel,sendCommand);
			break;
		}
		case 63:{
			SessionXMLDecoder decoder = new SessionXMLDecoder();
			SessionList receivedSessionList = decoder.decode(repCmd.string);
			// The reply is decoded only to read its maxHost; its sessions are not merged here.
			if(setMaxHost(channel,receivedSessionList.getMaxHost())){
				sendCommand = new REPCommand();
				sendCommand.setCMD(69);
				sendCommand.setString(maxHost);
				smList.sendExcept(channel,sendCommand);
			}
			break;
		}
		case 65:{
			SessionXMLDecoder decoder = new SessionXMLDecoder();
			SessionList receivedSessionList = decoder.decode(repCmd.string);
			sessionlist.update(channel,receivedSessionList);
			smList.sendExcept(channel,repCmd);
			for(Session session3 : receivedSessionList.getList()){
				gui.setComboSession(session3.getSID(), session3.getName());
			}
			break;
		}
	
		case 66:
			// Adds a local session only when the sid is past the local count; with 2 sessions, sid
			// 3 creates one that gets sid 3.
			if(repCmd.sid > sessionlist.getList().size()){
				editor = new Editor(channel);
				editor.setName(repCmd.string);
				session = new Session(editor);
				session.addEditor(editor);
				sessionlist.addSession(session);
				gui.setComboSession(session.getSID(),session.getName());
			}
			smList.sendToSlave(repCmd);
			break;
		case 69:
			// Relayed only when it raised maxHost, so the value stops spreading once every manager
			// already holds it instead of echoing forever.
			if(setMaxHost(channel,repCmd.string)){
				sendCommand = new REPCommand();
				sendCommand.setCMD(69);
				sendCommand.setString(maxHost);
				smList.sendExcept(channel,sendCommand);
			}
			break;
		default:
			sessionlist.sendToNextEditor(channel,repCmd);
			break;
		}
	}
	/**
	 * Compares lexicographically: with maxHost "alpha8766" and host "beta8766", beta wins, the
	 * sender becomes master and true is returned; an equal or smaller host returns false.
	 */
	private boolean setMaxHost(SocketChannel channel, String host) {
		if(maxHost == null){
			maxHost = myHost;
			sessionlist.setMaxHost(maxHost);
		}
		if(host.compareTo(maxHost) > 0){
			maxHost = host;
			sessionlist.setMaxHost(maxHost);
			setMaster(false,channel);
			return true;
		}
		
		return false;
	}
	private void setMyHostName(String localHostName) {
		// No separator is added, so host "hostA" with port 8766 gives "hostA8766".
		myHost = localHostName + myPort;
		if(maxHost == null){
			maxHost = myHost;
			sessionlist.setMaxHost(maxHost);
		}
		allEditorList.setHost(myHost);
	}
	private void setMaster(boolean b,SocketChannel channel) {
		isMaster = b;
		System.out.println("isMaster = " + b);
		smList.setMaster(channel);
	}
	/**
	 * First argument is the listening port, second the outgoing port; both default to 8766, and
	 * non-numeric text throws NumberFormatException.
	 */
	public static void main(String[] args) throws InterruptedException, IOException{
		int port=DEFAULT_PORT;
		int port_s=DEFAULT_PORT;
		if (args.length>0 ) {
			port=Integer.parseInt( args[0] );
			if (args.length>1) port_s=Integer.parseInt( args[1] );
		}
		myPort = port;
		connectPort = port_s;
		SessionManager sm = new SessionManager(port);
		sm.openSelector();
		sm.openWindow();
		sm.sessionManagerNet(port);

	}
	private void openWindow() {
		//start gui thread 
		Thread th = new Thread(gui);
		th.start();
		// Blocks until the GUI thread has built its panel, because addConnectionListener polls for
		// it.
		gui.addConnectionListener(this);
		gui.addREPActionListener(this);
	
		
	}
	private void connectSession(String host) {
		int port = DEFAULT_PORT;
		
		port = connectPort;
		
	
		
		InetSocketAddress addr = new InetSocketAddress(host, port);
		try {
			SocketChannel sessionchannel = SocketChannel.open();
			sessionchannel.configureBlocking(true);
			sessionchannel.connect(addr);
			while(!sessionchannel.finishConnect()){
				System.out.print("test afro");;
			}
			System.out.println("");

			// Registered for reads before the join is sent, so the peer's code-63 reply is picked
			// up by the loop.
			registerChannel(selector,sessionchannel,SelectionKey.OP_READ);
			sm_join(sessionchannel);
				
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Unlike case 62, this always resets myHost from this connection, then sends code 62 with the
	 * whole local list and records the peer.
	 */
	private synchronized void sm_join(SocketChannel channel) {
		REPCommand command = new REPCommand();
		command.setCMD(62);
		setMyHostName(getLocalHostName(channel));
		SessionXMLEncoder encoder = new SessionXMLEncoder(sessionlist);
		String string = encoder.sessionListToXML();
		command.setString(string);
		REPPacketSend send = new REPPacketSend(channel);
		send.send(command);
		smList.add(channel);
		
	}
	private String getLocalHostName(SocketChannel channel) {
		String host = null;
		// getHostName may do a reverse lookup and falls back to the textual IP address.
		host = channel.socket().getLocalAddress().getHostName();
		return host;
	}
	public void connectionOccured(ConnectionEvent event) {
		connectSession(event.getHost());
	}
	/**
	 * The GUI picked an editor channel and a sid; sid must be 1..size, since getSession indexes
	 * the list directly. An owned session answers the editor with code 42 and its new id,
	 * otherwise the editor is recorded here and the master gets code 47 carrying host:port.
	 */
	public synchronized void ActionOccured(REPActionEvent event) {
		SocketChannel channel = event.getEditorChannel();
		int sid = event.getSID();
		Session session = sessionlist.getSession(sid);
		Editor editor;
		if(session.isOwner()){
			int eid = session.addEditor(new Editor(channel));
			REPCommand sendCommand = new REPCommand();
			sendCommand.setCMD(42);
			sendCommand.setEID(eid);
			sendCommand.setSID(sid);
			REPPacketSend sender = new REPPacketSend(channel);
			sender.send(sendCommand);
		}else{
			SocketChannel editorChannel = event.getEditorChannel();
			sid = event.getSID();
			
			editor = new Editor(editorChannel);
			editor.setHost(myHost);
			session = sessionlist.getSession(sid);
			session.addEditor(editor);
					
			Editor master = session.getMaster();
			REPCommand command = new REPCommand();
			command.setCMD(47);
			command.setSID(sid);
			command.setString(editor.getHost()+":"+editor.getPort());
			master.send(command);
		}
		
		
		
	}

}
