/*
 * Runs one session-manager node. A single thread loops on an NIO selector, accepting peer and
 * editor connections and reading packets, and hands each decoded command to manager, which
 * switches on its numeric code. A GUI thread started in openWindow calls back through the two
 * listener interfaces to dial another manager or to add an editor to a session. The selector is
 * shared by both threads, so main opens it before starting either. Managers exchange session lists
 * as XML, and each keeps the greatest host string it has seen as maxHost; a node that learns of a
 * greater one stops being master and relays the new value.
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

public class SessionManager implements ConnectionListener, REPActionListener {
	
	private SessionList sessionlist;
	
	private SessionManagerGUI gui;
	
	private Selector selector;
	
	private SessionManagerList smList;
	
	private String myHost;
	
	private boolean isMaster = true;
	
	private EditorList allEditorList;
	
	/**
	 * Greatest host string seen so far, in the form built by setMyHostName; it starts as this
	 * node's own name.
	 */
	private String maxHost;
	
	/**
	 * Static so that main can set both ports before the instance exists; myPort is the port this
	 * node listens on.
	 */
	private static int myPort;
	
	private static int connectPort;
	
	static final int DEFAULT_PORT = 8766;
	
	public SessionManager(int port){		
		gui =  new SessionManagerGUI();
	}
	
	
	public void openSelector() throws IOException{
		selector = Selector.open();
	}
	
	public void sessionManagerNet(int port) throws InterruptedException, IOException{
		
		ServerSocketChannel ssc = ServerSocketChannel.open();
		ssc.configureBlocking( false ); 
		ssc.socket().setReuseAddress(true);
	    ssc.socket().bind(new InetSocketAddress(port));
	    ssc.register(selector, SelectionKey.OP_ACCEPT);
	    
	    // These three lists are created only here, so every handler that uses them depends on this
	    // method having started.
	    sessionlist = new SessionList();
	    smList = new SessionManagerList();
	    allEditorList = new EditorList();
	    SocketChannel channel;
	    
	    while(true){
	    	synchronized(this){} // waits while the window's thread registers a channel, so that select sees it
	    	selector.select();
			Set keys = selector.selectedKeys();
			for ( Iterator i= keys.iterator(); i.hasNext(); ) {
				final SelectionKey key= (SelectionKey)i.next();
				// The selector never clears its selected-key set itself; without this removal the
				// same key would be handled again on the next pass.
				i.remove();
				if(key.isAcceptable()){
					// Accept the new connection 
		            ServerSocketChannel serverChannel=(ServerSocketChannel)key.channel();
		            // A non-blocking accept can return null, and registerChannel ignores a null
		            // channel.
		            SocketChannel channel2=serverChannel.accept();
		            registerChannel( selector, channel2, SelectionKey.OP_READ ); // Important!! 登録
		            channel2=null;
				}
				else if(key.isReadable()){
					channel = (SocketChannel)key.channel();
					REPPacketReceive receive= new REPPacketReceive( channel );
		            receive.setkey( key );
		            REPCommand receivedCommand = receive.unpack();
		            // unpack may yield null, and manager returns at once in that case.
		            manager(channel, receivedCommand);
				}
				else if(key.isConnectable()){
					System.out.println("Connectable");
				}
			}
	    }
	    
	}
	
	private synchronized void registerChannel( Selector selector, SelectableChannel channel, int ops ) throws IOException{
		if ( channel == null ) return ;
		channel.configureBlocking( false );
		// Wakes a select blocked in the network thread; that thread then waits at the empty
		// synchronized block until this method releases the monitor, so the register call finishes
		// before select runs again.
		selector.wakeup();
		channel.register( selector, ops ); 
	}
	
	private synchronized void manager(SocketChannel channel, REPCommand receivedCommand) {
		if(receivedCommand == null) return;
		// The reply starts as a copy of the request, so any field not overwritten below goes back
		// unchanged.
		REPCommand sendCommand = ((REPCommand) receivedCommand).clone();
		REPPacketSend send = new REPPacketSend(channel);
		switch(((REPCommand) receivedCommand).cmd){	
			case 3:
				break;
			case 41:
				int tempeid = allEditorList.addEditor(channel, receivedCommand);
				gui.setComboEditor(tempeid, channel);
				break;
			case 42:
				break;
			case 45:
				// Code 45 creates a session owned by this node, answers the editor with code 46
				// carrying eid 1 and the new sid, then sends the session's XML to every other
				// manager as code 65.
				Editor editor = new Editor(channel);
				editor.setHost(myHost);
				allEditorList.addEditor(editor);
				// 新しく作ったセッションなのでeid = 1
				editor.setEID(1);
				editor.setName(((REPCommand) receivedCommand).string);
				Session session = new Session(editor);
				session.setOwner(true);
				session.addEditor(editor);
				sessionlist.addSession(session);
				gui.setComboSession(session.getSID(),session.getName());
				gui.setComboEditor(editor.getEID(), editor.getChannel());
				session.addToRoutingTable(editor);
				sendCommand.setCMD(46);
				sendCommand.setEID(1);
				sendCommand.setSID(session.getSID());
				editor.send(sendCommand);
				// 他のセッションマネージャーにもセッションリストの変更を通達する
				SessionXMLEncoder sessionEncoder = new SessionXMLEncoder(session);
				REPCommand command = new REPCommand();
				command.setSID(session.getSID());
				command.setString(sessionEncoder.sessionListToXML());
				command.setCMD(65);
				smList.sendExcept(channel, command);
				break;
			case 47:
				Editor editor2 = new Editor(channel);
				// Code 47 is a join request: the owner assigns an eid and answers with 48 on the
				// same channel, while any other node forwards the untouched request to the
				// session's master editor.
				if(!hasSession(((REPCommand) receivedCommand).sid)) break;
				Session session2 = sessionlist.getSession(((REPCommand) receivedCommand).sid);
				if(session2 == null) break;
				if(session2.isOwner()){
					int eid = session2.addEditor(editor2);
					editor2.setEID(eid);
					sendCommand.setCMD(48);
					sendCommand.setEID(eid);
					send.send(sendCommand);
				}
				else{
					Editor master = session2.getMaster();
					master.send(receivedCommand);
					session2.addEditor(editor2);
				}
				break;
			case 48:
				// The string is used as the key of a local editor; if none matches, the command
				// goes on to the other managers.
				String hostport = ((REPCommand) receivedCommand).string;
				Editor tmp = allEditorList.getEditor(hostport);
				if(tmp!=null){
					REPCommand command2 = new REPCommand();
					command2.setCMD(42);
					command2.setSID(receivedCommand.sid);
					command2.setEID(receivedCommand.eid);
					tmp.send(command2);
				}
				else{
					smList.sendExcept(channel,receivedCommand);
				}
				break;
			case 62:
				// Code 62 comes from a manager that is joining: merge its list, take this node's
				// name from the socket on first contact, reply with our own list as 63, and pass
				// the newcomer's list to the other peers as 65.
				smList.add(channel);
				// セッションリストの交換
				SessionXMLDecoder decoder = new  SessionXMLDecoder();
				SessionList receivedSessionList = decoder.decode(((REPCommand) receivedCommand).string);
				sessionlist.update(channel, receivedSessionList);
				if(myHost == null){
					this.setMyHostName(getLocalHostName(channel));
				}
				if(this.setMaxHost(channel, receivedSessionList.getMaxHost())){
					sendCommand = new REPCommand();
					sendCommand.setCMD(69);
					sendCommand.setString(maxHost);
					smList.sendExcept(channel, sendCommand);
				}
				SessionXMLEncoder sessionlistEncoder= new SessionXMLEncoder(sessionlist);
				sendCommand = new REPCommand();
				sendCommand.setCMD(63);
				sendCommand.setString(sessionlistEncoder.sessionListToXML());
				send.send(sendCommand);
				sendCommand = new REPCommand();
				sendCommand.setCMD(65);
				sendCommand.setString(((REPCommand) receivedCommand).string);
				smList.sendExcept(channel, sendCommand);
				break;
			case 63:
				SessionXMLDecoder decoder2 = new  SessionXMLDecoder();
				SessionList receivedSessionList2 = decoder2.decode(((REPCommand) receivedCommand).string);
				if(this.setMaxHost(channel, receivedSessionList2.getMaxHost())){
					sendCommand = new REPCommand();
					sendCommand.setCMD(69);
					sendCommand.setString(maxHost);
					smList.sendExcept(channel, sendCommand);
				}
				break;
			case 65:
				SessionXMLDecoder decoder3 = new  SessionXMLDecoder();
				SessionList receivedSessionList3 = decoder3.decode(((REPCommand) receivedCommand).string);
				sessionlist.update(channel, receivedSessionList3);
				smList.sendExcept(channel, receivedCommand);
				for(final Session session0: receivedSessionList3.getList()){
					gui.setComboSession(session0.getSID(),session0.getName());
				}
				break;
			case 66:
				// CreateSession
				if(receivedCommand.sid > sessionlist.getList().size()){
					Editor editor3 = new Editor(channel);
					editor3.setName(((REPCommand) receivedCommand).string);
					Session session0 = new Session(editor3);
					session0.addEditor(editor3);
					sessionlist.addSession(session0);
					gui.setComboSession(session0.getSID(),session0.getName());
				}
				smList.sendToSlave(receivedCommand);
				break;
			case 69:
				// Code 69 is relayed only when it raises maxHost, so a value that every node
				// already holds stops spreading.
				if(setMaxHost(channel, ((REPCommand) receivedCommand).string)){
					sendCommand = new REPCommand();
					sendCommand.setCMD(69);
					sendCommand.setString(maxHost);
					smList.sendExcept(channel, sendCommand);
				}
				break;
			default:
				sessionlist.sendToNextEditor(channel, receivedCommand);
		}
	}
	private boolean hasSession(int sid) {
		for(final Session s: sessionlist.getList()){
			if(s.getSID() == sid) return true;
		}
		return false;
	}

	/**
	 * Strings are compared lexicographically: with maxHost "alpha8766", host "beta8766" wins
	 * because 'b' > 'a' and true is returned; an equal or smaller host returns false and leaves
	 * the master unchanged.
	 */
	private boolean setMaxHost(SocketChannel channel, String host) {
		if(maxHost == null){
			maxHost=myHost;
			sessionlist.setMaxHost(maxHost);
		}
		if(host.compareTo(maxHost)>0){
			maxHost = host;
			sessionlist.setMaxHost(maxHost);
			this.setMaster(false, channel);
			return true;
		}
		return false;
	}

	private void setMyHostName(String localHostName) {
		// The port is appended with no separator, so host "pc1" and port 8766 give "pc18766".
		this.myHost = localHostName + myPort;
		if(maxHost == null){
			maxHost=myHost;
			sessionlist.setMaxHost(maxHost);
		}
		allEditorList.setHost(myHost);
	}

	private void setMaster(boolean b, SocketChannel channel) {
		isMaster = b;
		System.out.println("isMaster = " + b);
		smList.setMaster(channel);
		
	}


	/**
	 * args[0] sets the listening port and args[1] the port used to dial peers; each defaults to
	 * 8766, and a non-numeric argument makes parseInt throw.
	 */
	public static void main(String[] args) throws InterruptedException, IOException {
		
		int port = SessionManager.DEFAULT_PORT;
		int port_s = SessionManager.DEFAULT_PORT;
		if(args.length>0){
			port = Integer.parseInt(args[0]);
			if(args.length>1) port_s = Integer.parseInt(args[1]);
		}
		myPort=port;
		connectPort=port_s;
		
		SessionManager sm = new SessionManager(port);
		sm.openSelector();
		sm.openWindow();
		sm.sessionManagerNet(port);
		
	}

	/**
	 * The listeners are added after the GUI thread starts, so they are only in place once this
	 * method returns.
	 */
	private void openWindow() {
		Thread th = new Thread(gui);
		th.start();
		gui.addConnectionListener(this);
		gui.addREPActionListener(this);
	}
	
	private void connectSession(String host) {
		int port = SessionManager.DEFAULT_PORT;
		// The host comes from the GUI event, but the port is always connectPort taken from the
		// command line.
		port = connectPort;
	    InetSocketAddress addr = new InetSocketAddress(host, port);
	    try {
	    	SocketChannel sessionchannel = SocketChannel.open();
			// The connect blocks until it completes, and registerChannel switches the channel to
			// non-blocking, which the selector requires before register.
			sessionchannel.configureBlocking( true );
			sessionchannel.connect( addr );
			while(true) {
				if(sessionchannel.finishConnect()) break;
				System.out.print("test afro");
			}
			System.out.println("");
			this.registerChannel(selector, sessionchannel, SelectionKey.OP_READ );
			this.sm_join(sessionchannel);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	private synchronized void sm_join(SocketChannel channel) {
		REPCommand command = new REPCommand();
		command.setCMD(62);
		// The local address of this outgoing socket names this node from now on.
		this.setMyHostName(this.getLocalHostName(channel));
		SessionXMLEncoder encoder = new SessionXMLEncoder(sessionlist);
		String string =encoder.sessionListToXML();
		command.setString(string);
		REPPacketSend send = new REPPacketSend(channel);
		send.send(command);
		smList.add(channel);
	}	
	
	private String getLocalHostName(SocketChannel channel){
		String host = null;
		// getHostName may perform a reverse DNS lookup and so can be slow.
		host = channel.socket().getLocalAddress().getHostName();
		return host;
	}

	public void connectionOccured(ConnectionEvent event) {
		this.connectSession(event.getHost());
	}

	/*Editor追加時*/
	public synchronized void ActionOccured(REPActionEvent event) {
		System.out.println("Action!");
        SocketChannel editorChannel = event.getEditorChannel();
        int sid = event.getSID();
        Editor editor = new Editor(editorChannel);
		editor.setHost(myHost);
		Session session = sessionlist.getSession(sid);
		session.addEditor(editor);
		Editor master = session.getMaster();
		REPCommand command = new REPCommand();
		command.setCMD(47);
		command.setSID(sid);
		command.setString(editor.getHost()+":"+editor.getPort());
		master.send(command);
	}

}
