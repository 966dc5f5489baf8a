/*
 * Drives one manager, started through main in a daemon thread, over loopback sockets that act as
 * editors and as other managers, and through its window's components. Every test shares that
 * manager, so sessions, editors and peer connections pile up across tests. Each test therefore
 * uses its own file names (put3, own4, …) so row and combo lookups find only its own entries.
 * Peers connected by earlier tests stay connected and may receive broadcasts, which is why
 * receive(channel, cmd) skips other commands. Window lookups read Swing state on the event thread,
 * because the panel changes it there.
 */
package rep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import rep.xml.SessionXMLDecoder;
import rep.xml.SessionXMLEncoder;

/**
 * One manager, started by main, with its window; editors and peer managers are played by sockets.
 */
public class SessionManagerTest {
	/**
	 * A free port is found by binding port 0 and closing the socket, then passed to the manager as
	 * its own port.
	 */
	static int port;
	// the manager that the window's Connect joins
	static ServerSocketChannel joined;
	static JFrame frame;

	@Rule
	public Timeout timeout = Timeout.seconds(20);

	/**
	 * The arguments are the manager's own port, then the port of the joined server socket that the
	 * window's Connect reaches. The thread is a daemon so it does not keep the JVM alive. The
	 * frame loop waits up to 100 × 100 ms.
	 */
	@BeforeClass
	public static void start() throws Exception {
		joined = ServerSocketChannel.open();
		joined.bind(new InetSocketAddress("127.0.0.1", 0));
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		String[] args = {Integer.toString(port), Integer.toString(joined.socket().getLocalPort())};
		Thread manager = new Thread(() -> {
			try {
				SessionManager.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		manager.setDaemon(true);
		manager.start();
		for(int i = 0; frame == null && i < 100; i++){
			for(Frame f : Frame.getFrames()){
				if(f.isShowing() && "SessionManager".equals(f.getTitle())) frame = (JFrame)f;
			}
			Thread.sleep(100);
		}
		// Connecting once, with retries, holds the tests back until the manager is listening.
		connect().close();
	}

	static SocketChannel connect() throws Exception {
		return connect(port);
	}
	static SocketChannel connect(int port) throws Exception {
		// A refused connection is retried every 100 ms; at i == 50 the exception is rethrown, so
		// there are 51 tries, about 5 seconds.
		for(int i = 0; ; i++){
			try {
				return SocketChannel.open(new InetSocketAddress("127.0.0.1", port));
			} catch (java.net.ConnectException e) {
				if(i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}
	static void send(SocketChannel channel, int cmd, int sid, int eid, String text){
		// seq and lineno are always 0 in the packets the tests send.
		new REPPacketSend(channel).send(new REPCommand(cmd, sid, eid, 0, 0, 0, text));
	}
	static REPCommand receive(SocketChannel channel){
		// Replies are read in the packUConv form, a new receiver for each packet.
		return new REPPacketReceive(channel).unpackUConv();
	}
	// skips what other managers' traffic brings first
	static REPCommand receive(SocketChannel channel, int cmd){
		REPCommand command;
		while((command = receive(channel)).cmd != cmd);
		return command;
	}
	static SocketChannel editor() throws Exception {
		SocketChannel editor = connect();
		// The join carries null text; the method returns only after the editors table lists this
		// socket's local port, so later combo lookups can find it.
		send(editor, 41, 0, 0, null);
		waitForRow(1, ":"+editor.socket().getLocalPort());
		return editor;
	}
	static SocketChannel peer() throws Exception {
		SocketChannel peer = connect();
		// The peer announces itself with an empty session list and is ready once command 63 comes
		// back.
		send(peer, 62, 0, 0, new SessionXMLEncoder(new SessionList()).sessionListToXML());
		receive(peer, 63);
		return peer;
	}
	static int put(SocketChannel editor, String file){
		send(editor, 45, 0, 0, file);
		REPCommand answer = receive(editor);
		assertEquals(46, answer.cmd);
		// The editor that puts a file is eid 1 of the new session; the returned sid is what the
		// sessions table shows in its first column.
		assertEquals(1, answer.eid);
		return answer.sid;
	}
	// a session list as another manager writes it: one session, its master on peerhost
	static String sessionXML(String file){
		Editor editor = new Editor();
		editor.setHost("peerhost");
		editor.setPort("1");
		editor.setEID(1);
		editor.setName(file);
		Session session = new Session(editor);
		// The master is added as the first member, since the Session constructor does not add it
		// to the editor list.
		session.addEditor(editor);
		SessionList list = new SessionList();
		list.addSession(session);
		return new SessionXMLEncoder(list).sessionListToXML();
	}
	static String myHost() throws Exception {
		// The loopback's host name followed directly by the manager's port, with no separator; the
		// manager's "host:port" strings for its own editors start with this.
		return InetAddress.getByName("127.0.0.1").getHostName()+port;
	}

	// the window's parts, in the order they stand
	static <T> List<T> parts(Class<T> type){
		// The search is depth-first in layout order: combo 0 holds sessions and combo 1 editors,
		// table 0 sessions and table 1 editors, and text field 0 is the host.
		List<T> found = new ArrayList<T>();
		collect(frame.getContentPane(), type, found);
		return found;
	}
	static <T> void collect(Container container, Class<T> type, List<T> found){
		for(Component c : container.getComponents()){
			if(type.isInstance(c)) found.add(type.cast(c));
			if(c instanceof Container) collect((Container)c, type, found);
		}
	}
	// table 0 lists sessions, table 1 editors; returns the first column of the row naming text
	static Object waitForRow(int table, String text) throws Exception {
		JTable t = parts(JTable.class).get(table);
		while(true){
			Object[] found = new Object[1];
			// Rows are read on the event thread, where the panel adds them; found stays null until
			// a row matches, and then the last matching row wins.
			SwingUtilities.invokeAndWait(() -> {
				for(int row = 0; row < t.getRowCount(); row++){
					if(t.getValueAt(row, 1).toString().endsWith(text)) found[0] = t.getValueAt(row, 0);
				}
			});
			if(found[0] != null) return found[0];
			Thread.sleep(50);
		}
	}
	static void choose(int combo, String text) throws Exception {
		JComboBox<?> box = parts(JComboBox.class).get(combo);
		boolean[] found = new boolean[1];
		// The last item ending with text is selected, and the assert fails if none did.
		SwingUtilities.invokeAndWait(() -> {
			for(int i = 0; i < box.getItemCount(); i++){
				if(box.getItemAt(i).toString().endsWith(text)){
					box.setSelectedIndex(i);
					found[0] = true;
				}
			}
		});
		assertTrue(found[0]);
	}
	static void press(String label) throws Exception {
		for(JButton button : parts(JButton.class)){
			// invokeAndWait returns only after doClick's listeners have run on the event thread.
			if(button.getText().equals(label)) SwingUtilities.invokeAndWait(button::doClick);
		}
	}

	@Test
	public void startOpensWindowAndAcceptsConnections() throws Exception {
		assertTrue(frame.isShowing());
		assertTrue(connect().isConnected());
	}

	@Test
	public void startWithItsOwnPortAlone() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int own = free.getLocalPort();
		free.close();
		// A second manager runs in its own JVM with one argument, its own port, on the same
		// classpath, and is destroyed whatever the outcome.
		Process other = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-cp", System.getProperty("java.class.path"),
				"rep.SessionManager", Integer.toString(own)).inheritIO().start();
		try {
			assertTrue(connect(own).isConnected());
		} finally {
			other.destroy();
		}
	}

	// packets as an editor may send them: a join with empty text, text that isn't UTF-8, a put in two parts
	@Test
	public void packetsEmptyNotUTF8OrInPartsKeepTheStreamInStep() throws Exception {
		SocketChannel editor = connect();
		// The empty-text join must still be listed, as the wait for the row shows.
		send(editor, 41, 0, 0, "");
		waitForRow(1, ":"+editor.socket().getLocalPort());
		// A hand-built packet: six 4-byte ints with cmd 6 and the sixth 1, then the single byte
		// 0xff, which is not valid UTF-8; 6 × 4 + 1 = 25 bytes.
		editor.write(ByteBuffer.allocate(25).putInt(6).putInt(0).putInt(0).putInt(0).putInt(0).putInt(1).put((byte)0xff).flip());
		ByteBuffer put = new REPPacketSend(editor).packUConv(new REPCommand(45, 0, 0, 0, 0, 0, "parts11.txt"));
		int end = put.limit();
		// Only the first 10 bytes go out, and the pause lets the manager see a partial packet;
		// restoring the limit then sends the rest from position 10.
		editor.write(put.limit(10));
		Thread.sleep(300);
		editor.write(put.limit(end));
		// A 46 answer naming the same file shows the manager waited for the whole put and stayed
		// aligned after the odd packets before it.
		REPCommand answer = receive(editor);
		assertEquals(46, answer.cmd);
		assertEquals("parts11.txt", answer.string);
	}

	@Test
	public void editorJoinIsListed() throws Exception {
		SocketChannel editor = editor();
		// choose asserts that the editor appears in the editor combo.
		choose(1, ":"+editor.socket().getLocalPort());
	}

	@Test
	public void putMakesSessionAndTellsOtherManagers() throws Exception {
		// The peer connects first so that it receives the session list sent after the put, as
		// command 65.
		SocketChannel peer = peer();
		int sid = put(connect(), "put3.txt");
		// waitForRow returns the sessions table's SID column, which must equal the sid the put
		// answer carried.
		assertEquals(sid, waitForRow(0, "put3.txt"));
		SessionList told = new SessionXMLDecoder().decode(receive(peer, 65).string);
		assertEquals("put3.txt", told.getList().get(0).getName());
	}

	@Test
	public void selectJoinsOwnSessionOrGoesToOwner() throws Exception {
		int sid = put(connect(), "own4.txt");
		SocketChannel editor = connect();
		send(editor, 47, sid, 0, "x");
		REPCommand answer = receive(editor);
		assertEquals(48, answer.cmd);
		// The putting editor is eid 1, so the next editor to join is 2.
		assertEquals(2, answer.eid);

		SocketChannel owner = peer();
		// The peer sends a session whose master is on another host, so its sid belongs to that
		// manager; selecting it goes to the owner as 47 with the same sid.
		send(owner, 65, 0, 0, sessionXML("remote4.txt"));
		int remote = (Integer)waitForRow(0, "remote4.txt");
		send(editor, 47, remote, 0, "x");
		assertEquals(remote, receive(owner, 47).sid);
	}

	@Test
	public void selectOfUnknownSessionIsIgnored() throws Exception {
		SocketChannel editor = connect();
		send(editor, 47, 9999, 0, "x");
		// No reply comes for the unknown sid 9999, so the next packet on this editor must be the
		// put's 46.
		send(editor, 45, 0, 0, "after.txt");
		assertEquals(46, receive(editor).cmd);
	}

	@Test
	public void selectAnswerReachesEditorOrOtherManagers() throws Exception {
		SocketChannel editor = editor();
		SocketChannel owner = peer();
		SocketChannel other = peer();
		// Text naming this manager and the editor's port makes the manager deliver the answer to
		// that editor as 42 with the given sid and eid.
		send(owner, 48, 3, 5, myHost()+":"+editor.socket().getLocalPort());
		REPCommand answer = receive(editor);
		assertEquals(42, answer.cmd);
		assertEquals(3, answer.sid);
		assertEquals(5, answer.eid);

		// A host and port not belonging to this manager are passed on to the other managers
		// unchanged.
		send(owner, 48, 3, 5, "elsewhere:1");
		assertEquals("elsewhere:1", receive(other, 48).string);
	}

	@Test
	public void editsGoRoundTheRing() throws Exception {
		SocketChannel first = connect();
		int sid = put(first, "ring6.txt");
		SocketChannel second = connect();
		SocketChannel last = connect();
		// Joining editors get eids 2 and 3; the receive after each join takes its 48 answer off
		// the stream.
		send(second, 47, sid, 0, "x");
		receive(second);
		send(last, 47, sid, 0, "x");
		receive(last);

		// Each edit goes to the next editor in joining order.
		send(first, 6, sid, 1, "from first");
		assertEquals("from first", receive(second).string);
		send(second, 6, sid, 2, "from second");
		assertEquals("from second", receive(last).string);
		// after the last comes the first, which has had nothing back from its own edit
		send(last, 6, sid, 3, "from last");
		REPCommand edit = receive(first);
		assertEquals(6, edit.cmd);
		assertEquals("from last", edit.string);
	}

	@Test
	public void connectJoinsAnotherManager() throws Exception {
		// The peer connects before Connect, so it can receive what the joined manager's reply
		// causes.
		SocketChannel other = peer();
		JTextField host = parts(JTextField.class).get(0);
		// The manager connects to this host on the port given as its second argument, which is the
		// joined server socket.
		SwingUtilities.invokeAndWait(() -> host.setText("127.0.0.1"));
		press("Connect");
		SocketChannel master = joined.accept();
		REPCommand join = receive(master);
		assertEquals(62, join.cmd);
		assertTrue(new SessionXMLDecoder().decode(join.string) != null);

		// the larger host name becomes master, and the others are told
		SessionList list = new SessionList();
		// The reply carries a session list whose largest host is zzz7; the manager passes that
		// name on to its peers as 69, and 69 from a peer goes back to the joined manager.
		list.setMaxHost("zzz7");
		send(master, 63, 0, 0, new SessionXMLEncoder(list).sessionListToXML());
		assertEquals("zzz7", receive(other, 69).string);
		send(other, 69, 0, 0, "zzz8");
		assertEquals("zzz8", receive(master, 69).string);
	}

	@Test
	public void sessionListFromManagerIsAddedAndPassedOn() throws Exception {
		SocketChannel from = peer();
		SocketChannel other = peer();
		// A session list from one manager appears in the sessions table and is relayed to the
		// other peer as 65.
		send(from, 65, 0, 0, sessionXML("list8.txt"));
		waitForRow(0, "list8.txt");
		assertEquals("list8.txt", new SessionXMLDecoder().decode(receive(other, 65).string).getList().get(0).getName());
	}

	@Test
	public void newSessionFromMasterIsAddedAndPassedOn() throws Exception {
		SocketChannel master = peer();
		SocketChannel slave = peer();
		// Command 66 carries the sid 1000 and the file name; the session must be listed and passed
		// on as 66.
		send(master, 66, 1000, 0, "new9.txt");
		waitForRow(0, "new9.txt");
		assertEquals("new9.txt", receive(slave, 66).string);
	}

	@Test
	public void windowSelectOfOwnSessionSendsEditorItsIds() throws Exception {
		int sid = put(connect(), "own10.txt");
		SocketChannel editor = editor();
		// Combo entries read "sid: name", so ": own10.txt" picks this session.
		choose(0, ": own10.txt");
		choose(1, ":"+editor.socket().getLocalPort());
		press("Select");
		REPCommand answer = receive(editor);
		assertEquals(42, answer.cmd);
		assertEquals(sid, answer.sid);
		// The putter is eid 1 of this session, so the window's choice joins the editor as eid 2.
		assertEquals(2, answer.eid);
	}

	@Test
	public void windowSelectOfOtherSessionAsksTheOwner() throws Exception {
		SocketChannel owner = peer();
		send(owner, 65, 0, 0, sessionXML("remote10.txt"));
		int sid = (Integer)waitForRow(0, "remote10.txt");
		SocketChannel editor = editor();
		choose(0, ": remote10.txt");
		choose(1, ":"+editor.socket().getLocalPort());
		press("Select");
		// For a session owned elsewhere, the owner gets 47 with the sid, and text naming this
		// manager and the editor's port.
		REPCommand select = receive(owner, 47);
		assertEquals(sid, select.sid);
		assertEquals(myHost()+":"+editor.socket().getLocalPort(), select.string);

		// The owner's 48 answer, carrying eid 7 and the same text, reaches the editor as 42.
		send(owner, 48, sid, 7, select.string);
		REPCommand answer = receive(editor);
		assertEquals(42, answer.cmd);
		assertEquals(sid, answer.sid);
		assertEquals(7, answer.eid);
	}
}
