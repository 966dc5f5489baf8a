/*
 * Builds a Swing window containing an RPanel on its own thread and forwards the manager's calls to
 * that panel, putting each editor and session into both a combo box and a table.
 * addConnectionListener waits until run has created the panel; the other methods use it directly,
 * so they need that wait to have happened first.
 */
package rep;

import java.awt.Container;
import java.nio.channels.SocketChannel;

import javax.swing.JFrame;

public class SessionManagerGUI implements Runnable {

	private RPanel rp;
	private JFrame frame;

	/**
	 * Shows the window by itself, without a session manager.
	 */
	public static void main(String[] args) {
		SessionManagerGUI conn = new SessionManagerGUI();
		Thread th = new Thread(conn);
		th.start();
	}

	public void run() {
		frame = new JFrame( "SessionManager" );
		// set window size.
		frame.setBounds(100, 100, 600, 300);

		rp = new RPanel();

		Container cont=frame.getContentPane();
		cont.add( rp );

		frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

		frame.setVisible(true);

	}
	public void addConnectionListener(ConnectionListener listener){
		System.out.print("waiting for launching GUI.");
		// Polls every 200 ms until run has assigned the panel.
		while(rp==null){
			System.out.print(".");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		System.out.println("");
		rp.addConnectionListener(listener);
	}
	public void setComboEditor(int eid,SocketChannel channel){
		rp.setComboEditor(eid,channel);
		rp.setTableEditor(eid,channel);
	}
	public void addREPActionListener(REPActionListener listener) {

		rp.addREPActionListener(listener);		
	}
	public void setComboSession(int sid , String name) {
		rp.setComboSession(sid, name);
		rp.setTableSession(sid,name);
	}
}
