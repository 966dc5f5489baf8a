/*
 * Runs a session manager. A selector loop accepts connections from editors and other session
 * managers, reads each packet with REPPacketReceive.unpackUConv and hands it to manager, which
 * dispatches on the command number. A GUI thread started in openWindow calls back through
 * connectionOccured and ActionOccured, which register channels and send commands from that thread.
 * For that reason registerChannel, manager, sm_join and ActionOccured synchronize on this, and the
 * loop briefly takes the same lock before each select. Managers exchange their session lists as
 * XML and agree on a master by keeping the lexically largest host identifier in maxHost.
 */
package rep;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

import rep.xml.SessionXMLDecoder;
import rep.xml.SessionXMLEncoder;

public class SessionManager implements ConnectionListener,REPActionListener{
	private SessionList sessionlist;
	private SessionManagerGUI gui;
	private Selector selector;
	private SessionManagerList smList;
	/**
	 * Local host name followed by the listening port, for example 'hostA8766'; it stays null until
	 * setMyHostName sets it.
	 */
	private String myHost;
	/**
	 * Starts true and is cleared by setMaster when another manager's host identifier compares
	 * larger.
	 */
	private boolean isMaster = true;
	private EditorList allEditorList;
	/**
	 * Largest host identifier seen so far by String.compareTo; it is also handed to sessionlist.
	 */
	private String maxHost;
	
	static final int DEFAULT_PORT = 8766;
	
	/**
	 * Creates the GUI only; openWindow starts its thread and sessionManagerNet opens the listening
	 * socket.
	 */
	public SessionManager(int port){
		gui = new SessionManagerGUI();
		
	}
	
	public void openSelector() throws IOException{
		selector = Selector.open();
	}
	
	/**
	 * Opens a non-blocking listening socket on port and then runs the event loop forever;
	 * openSelector must have been called first. The session, manager and editor lists are created
	 * here before the loop starts, so packets are handled only after they exist.
	 */
	public void sessionManagerNet(int port) throws InterruptedException, IOException{
			ServerSocketChannel ssc = ServerSocketChannel.open();
			ssc.configureBlocking(false);
			// Calling setReuseAddress before bind lets a restarted manager bind the port while old
			// connections linger.
			ssc.socket().setReuseAddress(true);
			ssc.socket().bind(new InetSocketAddress(port));
			ssc.register(selector, SelectionKey.OP_ACCEPT);
		
		// sessionlist を生成
		sessionlist = new SessionList();
		smList =new SessionManagerList();
		allEditorList = new EditorList();
		
		// メインループ(イベントループ)
		while (true) {
			synchronized(this){} // waits while the window's thread registers a channel, so that select sees it
			selector.select();
			for (SelectionKey key : selector.selectedKeys()) {
				SocketChannel channel;
				// Accepted channels are registered for reads only, so their later packets arrive
				// in the isReadable branch.
				if(key.isAcceptable()){
					//accept準備の整ったチャンネル
					ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();
					// 新規に来たコネクション
					channel = serverChannel.accept();
					// コネクションも selector に登録する
					registerChannel(selector, channel, SelectionKey.OP_READ);
					channel = null;
				}else if(key.isReadable()){
					//読み取り準備の整ったチャンネル
					channel = (SocketChannel) key.channel();
					REPPacketReceive receive = new REPPacketReceive(channel); 
					receive.setkey(key);
					// unpackUConv returns null when no full packet is read or the channel was
					// closed; manager ignores null.
					REPCommand receivedCommand = receive.unpackUConv();
					
					manager(channel,receivedCommand);
				}else if(key.isConnectable()){
					System.out.println("Connectable");
					
				}
				
			}
			// The selector never removes keys from the selected set by itself; without this the
			// same keys would be handled again after the next select.
			selector.selectedKeys().clear();
		}
	}
    /**
     * Works with the empty synchronized block in the event loop: wakeup makes a blocked select
     * return, and the loop then waits on this lock until register has finished.
     */
    private synchronized void registerChannel( Selector selector,
			SelectableChannel channel,int ops) throws IOException {
	if (channel == null) {
	    return; // could happen
	}

	// set the new channel non-blocking
	channel.configureBlocking(false);

	// register it with the selector, wakeup selector so that it returns
	// IMMIDIATELY.
	selector.wakeup();
	channel.register(selector, ops);

    }
	    
	private synchronized void manager(SocketChannel channel,REPCommand receivedCommand){
		if(receivedCommand == null) return;
		// The reply is a copy, so the received command stays as it was read, for example for
		// forwarding in case 47.
		REPCommand sendCommand = receivedCommand.clone();
		REPPacketSend send = new REPPacketSend(channel);
		switch(receivedCommand.cmd){
//================================================
// Editor Command
//================================================
			case 41:{
				// Registers a new editor under a fresh id from allEditorList and shows it in the
				// GUI; no reply is sent.
				Editor tempEditor = new Editor(channel);
				tempEditor.setHost(myHost);
				int tempeid = allEditorList.addEditor(tempEditor);
				gui.setComboEditor(tempeid, channel);
				break;
			}
			case 3:
				break;
			case 42:
				break;
			case 45://サセクエストから新規セッションの作成
				Editor editor = new Editor(channel);
				editor.setHost(myHost);
				allEditorList.addEditor(editor);
				// The creating editor always gets EID 1 in its new session.
				editor.setEID(1);
				editor.setName(receivedCommand.string);
				Session session = new Session(editor);
				session.setOwner(true);
				
				session.addEditor(editor);
				//SessionListにセッションを登録
				sessionlist.addSession(session);
				//GUIに登録
				gui.setComboSession(session.getSID(),session.getName());
				gui.setComboEditor(editor.getEID(),editor.getChannel());
				session.addToRoutingTable(editor);
				
				//作成したエディタ・セッションのID
				//IDをサセクエストに送信
				sendCommand.setCMD(46);
				sendCommand.setEID(1);
				sendCommand.setSID(session.getSID());
				editor.send(sendCommand);
				
				//他SMへのセッション追加通知
				SessionXMLEncoder sessionEncoder = new SessionXMLEncoder(session);
				REPCommand command = new REPCommand();
				command.setSID(session.getSID());
				command.setString(sessionEncoder.sessionListToXML());
				command.setCMD(65);
				smList.sendExcept(channel,command);

				break;
			case 47://参加要求をマスターに送信
				//エディタをマスターに
				if(receivedCommand.sid < 1 || receivedCommand.sid > sessionlist.getList().size()){
					break;
				}
				editor = new Editor(channel);
				session = sessionlist.getSession(receivedCommand.sid);
				// The owner assigns the editor id and replies with 48 at once; otherwise the
				// unchanged request goes to the session's master and the editor is kept here to
				// await the answer.
				if(session.isOwner()){
					int eid2 = session.addEditor(editor);
					editor.setEID(eid2);
					sendCommand.setCMD(48);
					sendCommand.setEID(eid2);
					send.send(sendCommand);
				}
				
				else{
					Editor master = session.getMaster();
					master.send(receivedCommand);
					session.addEditor(editor);
				}
				break;
				
			case 48://マスターから参加したエディタにエディタＩＤ転送
				String hostport = receivedCommand.string;
				// The text carries the editor's host:port as sent by ActionOccured; if no local
				// editor matches, the reply is passed on to the other managers.
				Editor editor2 = allEditorList.getEditor(hostport);
				if(editor2!=null){
				
					REPCommand command2 = new REPCommand();
					command2.setCMD(42);
					command2.setSID(receivedCommand.sid);
					command2.setEID(receivedCommand.eid);
					editor2.send(command2);
				}else{
					this.smList.sendExcept(channel, receivedCommand);
				}
				break;
//================================================
// SessionManger Command
//================================================
							

			case 62:
				// The first packet from a joining manager carries its session list as XML.
				smList.add(channel);
				//sessionlistの送信
				
				SessionXMLDecoder decoder = new SessionXMLDecoder();
				SessionList receivedSessionList = decoder.decode(receivedCommand.string);
				sessionlist.update(channel,receivedSessionList);
				//最大ホスト名のチェック
				if(myHost==null){
					// myHost is set here on first contact, before setMaxHost, which needs it.
					setMyHostName(getLocalHostName(channel));
				}
				if(setMaxHost(channel,receivedSessionList.getMaxHost())){
					sendCommand = new REPCommand();
					sendCommand.setCMD(69);
					sendCommand.setString(maxHost);
					smList.sendExcept(channel,sendCommand);
				}
				
				
				// The reply is this manager's merged session list; after that, the joiner's own
				// list goes to the other managers as 65.
				SessionXMLEncoder sessionlistEncoder= new SessionXMLEncoder(sessionlist);
								//送信
				sendCommand = new REPCommand();
				sendCommand.setCMD(63);
				sendCommand.setString(sessionlistEncoder.sessionListToXML());


				send.send(sendCommand);
				sendCommand = new REPCommand();
				sendCommand.setCMD(65);
				sendCommand.setString(receivedCommand.string);
				smList.sendExcept(channel,sendCommand);
				
				break;
			case 63:
				decoder = new SessionXMLDecoder();
				receivedSessionList = decoder.decode(receivedCommand.string);
				
				// Only the largest host identifier is taken from the peer's list.
				if(setMaxHost(channel,receivedSessionList.getMaxHost())){
					sendCommand = new REPCommand();
					sendCommand.setCMD(69);
					sendCommand.setString(maxHost);
					smList.sendExcept(channel,sendCommand);
				}
				
				break;
			
			case 65://セッション情報の更新とその他マネージャへの通知
				//SessionListの更新
				decoder = new SessionXMLDecoder();
				receivedSessionList = decoder.decode(receivedCommand.string);
				sessionlist.update(channel,receivedSessionList);
				//他SMへ通知
				smList.sendExcept(channel,receivedCommand);
				
				//GUIへの登録
				for(Session session3:receivedSessionList.getList()){
					gui.setComboSession(session3.getSID(),session3.getName());
				}
							
				break;	
			case 66:	
				//新規セッションの場合、セッションの追加
				if(receivedCommand.sid > sessionlist.getList().size()){
					editor = new Editor(channel);
					editor.setName(receivedCommand.string);
					session = new Session(editor);
					session.addEditor(editor);
					sessionlist.addSession(session);
					
					//GUIへの登録
					gui.setComboSession(session.getSID(),session.getName());
				}
				smList.sendToSlave(receivedCommand);
								
				break;
			case 69:
				// A 69 is passed on only when it raised maxHost, so each manager forwards a given
				// maximum once and the flood stops.
				if(setMaxHost(channel,receivedCommand.string)){
					sendCommand = new REPCommand();
					sendCommand.setCMD(69);
					sendCommand.setString(maxHost);
					smList.sendExcept(channel,sendCommand);
				}
				break;
//================================================
// Common Command
//================================================
			default:
				// Any other command number goes to sessionlist to be passed on to the next editor.
				sessionlist.sendToNextEditor(channel,receivedCommand);
				break;
		
			
		}
	}
	
	private String setUTF16(String string){
		Charset charset = Charset.forName ("UTF-16");
		ByteBuffer buffer = ByteBuffer.allocateDirect(string.length()*2);
		try {
			buffer = charset.encode(string);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		buffer.rewind();
		String text = null;
		for(int i = 0; i < string.length(); i++){
			text += buffer.getChar();
		}
		
		return text;
	}
	/**
	 * Compares host identifiers as strings. With maxHost 'hostA8766', the value 'hostB8766' is
	 * larger, so it becomes maxHost, the channel it came from is handed to smList as master, and
	 * this manager stops being master. Returns true only on such a change, which tells callers to
	 * send 69. myHost must be set first, since comparing against a null maxHost throws
	 * NullPointerException.
	 */
	private boolean setMaxHost(SocketChannel channel, String string){
		if(maxHost==null){
			maxHost=myHost;
			sessionlist.setMaxHost(maxHost);
		}
		
		if(string.compareTo(maxHost)>0){
			maxHost = string;
			sessionlist.setMaxHost(maxHost);
			setMaster(false, channel);
			return true;
		}
		return false;
	}
	
	private void setMyHostName(String hostname){
		// No separator is used: host 'hostA' and port 8766 give 'hostA8766'.
		myHost = hostname+myPort;
		if(maxHost==null){
			maxHost=myHost;
			sessionlist.setMaxHost(maxHost);
		}
		allEditorList.setHost(myHost);
	}
	
	private void setMaster(boolean b, SocketChannel channel) {
		isMaster = b;
		 System.out.println("isMaster = "+b);
		smList.setMaster(channel);
	}
	
	/**
	 * Listening port, set in main from the first argument and appended to the host name.
	 */
	private static int myPort;
	/**
	 * Port used when connecting out to another manager, taken from the second argument; both ports
	 * default to 8766.
	 */
	private static int connectPort;
	public static void main(String[] args) throws InterruptedException, IOException {
		int port = DEFAULT_PORT;
		int port_s = DEFAULT_PORT;
		if(args.length>0 ){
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
	
	
	private void openWindow(){
		Thread th = new Thread(gui);
		th.start();
		gui.addConnectionListener(this);
		gui.addREPActionListener(this);
	}
	
	/**
	 * Runs on the GUI thread: it connects in blocking mode, then registerChannel switches the
	 * channel to non-blocking for the selector before sm_join sends the join packet.
	 */
	private void connectSession(String host) {
		InetSocketAddress addr = new InetSocketAddress(host,connectPort);
		SocketChannel sessionchannel;
		try {
			sessionchannel = SocketChannel.open();
			sessionchannel.configureBlocking(true);
			sessionchannel.connect(addr);
			// Once a blocking connect has returned, finishConnect returns true, so the loop body
			// does not run.
			while(!sessionchannel.finishConnect()){
				System.out.print("test afro");
			}
			System.out.println("");
			registerChannel(selector, sessionchannel, SelectionKey.OP_READ);
			sm_join(sessionchannel);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sends 62 with this manager's session list and records the channel as a manager connection;
	 * myHost is set from the local address of the new connection before the list is encoded.
	 */
	private synchronized void sm_join(SocketChannel channel) {
		REPCommand command = new REPCommand();		
		command.setCMD(62);
		setMyHostName(getLocalHostName(channel));
		SessionXMLEncoder encoder = new SessionXMLEncoder(sessionlist);
		String xml = encoder.sessionListToXML();
		command.setString(xml);
		REPPacketSend send = new REPPacketSend(channel);
		send.send(command);
		smList.add(channel);
	}
	
	 private String getLocalHostName(SocketChannel channel)
    {
        // Uses the local end of the connection, so the name is that of the interface used to reach
        // the peer.
        return channel.socket().getLocalAddress().getHostName();
    }

	//*****************************
	// ConnectinonListener method
	//*****************************
   public void connectionOccured(ConnectionEvent e) {
	   connectSession(e.getHost());
	   
   }
	
   //*****************************
	// REPActionListener method
	//*****************************
	 public synchronized void ActionOccured(REPActionEvent e) {
		 // The GUI supplies the editor channel and the chosen session id. If this manager owns the
		 // session, it assigns the editor id and answers with 42 itself. Otherwise it keeps the
		 // editor locally and asks the master with 47, putting host:port in the text so that the
		 // 48 reply can be matched in case 48.
		 SocketChannel channel = e.getEditorChannel();
		 int sid = e.getSID();
		 Session session = sessionlist.getSession(sid);
		 
		 if(session.isOwner()){
			 int eid = session.addEditor(new Editor(channel));
				REPCommand sendCommand = new REPCommand();
				sendCommand.setCMD(42);
				sendCommand.setEID(eid);
				sendCommand.setSID(sid);
				REPPacketSend sender = new REPPacketSend(channel);
				sender.send(sendCommand);
		 }else{
				Editor editor = new Editor(channel);
				editor.setHost(myHost);
				//先ほど作った編集子を保存しておく
				session.addEditor(editor);
				Editor owner = session.getMaster();
				REPCommand command = new REPCommand();
				command.setCMD(47);
				command.setSID(sid);
				command.setString(editor.getHost()+":"+editor.getPort());
				owner.send(command);
		 }
		}
	
}
