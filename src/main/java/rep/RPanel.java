/*
 * Builds the manager's window: a host field with Connect, two combo boxes (sessions, editors) with
 * Select, and a sessions table beside an editors table. Button clicks become a ConnectionEvent or
 * a REPActionEvent for the one registered listener of each kind. The manager's threads add
 * sessions and editors through the set methods, which queue the changes on the Swing event thread.
 * Each combo entry's sid or channel is kept in a parallel list at the same index. Select therefore
 * maps the chosen indices back to real values.
 */
package rep;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The window's panel: Connect to a host, Select an editor into a session, and the tables of both.
 */
public class RPanel extends JPanel implements ActionListener {
	private JTextField hostField = new JTextField(20);
	private JButton connectButton = new JButton("Connect");
	private JComboBox<String> sessionCombo = new JComboBox<String>();
	private JComboBox<String> editorCombo = new JComboBox<String>();
	private JButton selectButton = new JButton("Select");
	/**
	 * Table models are filled only through setTableSession and setTableEditor, one row per call,
	 * so a session or editor reported twice shows twice.
	 */
	private DefaultTableModel sessionTable = new DefaultTableModel(new String[]{"SID", "Session"}, 0);
	private DefaultTableModel editorTable = new DefaultTableModel(new String[]{"EID", "Editor"}, 0);
	// sids and channels of the combo boxes' entries, by index
	private LinkedList<Integer> sids = new LinkedList<Integer>();
	private LinkedList<SocketChannel> channels = new LinkedList<SocketChannel>();
	/**
	 * One listener of each kind; a second add call replaces the first rather than adding to it.
	 */
	private ConnectionListener connectionListener;
	private REPActionListener actionListener;

	public RPanel(){
		super(new BorderLayout());
		JPanel north = new JPanel(new GridLayout(2, 1));
		JPanel connectPanel = new JPanel();
		connectPanel.add(new JLabel("Host"));
		connectPanel.add(hostField);
		connectPanel.add(connectButton);
		JPanel selectPanel = new JPanel();
		selectPanel.add(sessionCombo);
		selectPanel.add(editorCombo);
		selectPanel.add(selectButton);
		north.add(connectPanel);
		north.add(selectPanel);
		add(north, BorderLayout.NORTH);
		JPanel tables = new JPanel(new GridLayout(1, 2));
		tables.add(new JScrollPane(new JTable(sessionTable)));
		tables.add(new JScrollPane(new JTable(editorTable)));
		add(tables, BorderLayout.CENTER);
		connectButton.addActionListener(this);
		selectButton.addActionListener(this);
	}
	public void addConnectionListener(ConnectionListener listener){
		connectionListener = listener;
	}
	public void addREPActionListener(REPActionListener listener){
		actionListener = listener;
	}
	public void actionPerformed(ActionEvent e){
		if(e.getSource() == connectButton && connectionListener != null){
			connectionListener.connectionOccured(new ConnectionEvent(hostField.getText()));
		}else if(e.getSource() == selectButton && actionListener != null){
			// Combo index i matches list index i because each entry and its value are added in the
			// same event-thread task.
			int session = sessionCombo.getSelectedIndex();
			int editor = editorCombo.getSelectedIndex();
			// getSelectedIndex gives -1 while a combo has no selection, so Select with either
			// combo empty sends nothing.
			if(session >= 0 && editor >= 0){
				actionListener.ActionOccured(new REPActionEvent(channels.get(editor), sids.get(session)));
			}
		}
	}
	// entries are added on the event thread, where Select reads them
	public void setComboSession(int sid, String name){
		SwingUtilities.invokeLater(() -> {
			// The list is added to before the combo, in the same task, so any selection the combo
			// reports already has its sid.
			sids.add(sid);
			sessionCombo.addItem(sid+": "+name);
		});
	}
	public void setTableSession(int sid, String name){
		SwingUtilities.invokeLater(() -> sessionTable.addRow(new Object[]{sid, name}));
	}
	public void setComboEditor(int eid, SocketChannel channel){
		SwingUtilities.invokeLater(() -> {
			channels.add(channel);
			editorCombo.addItem(eid+": "+address(channel));
		});
	}
	public void setTableEditor(int eid, SocketChannel channel){
		SwingUtilities.invokeLater(() -> editorTable.addRow(new Object[]{eid, address(channel)}));
	}
	/**
	 * The remote socket address's text ends in ":" and the remote port, which is what the tests
	 * match with endsWith.
	 */
	private String address(SocketChannel channel){
		return channel.socket().getRemoteSocketAddress().toString();
	}
}
