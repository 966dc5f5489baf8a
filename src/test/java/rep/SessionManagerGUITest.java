/*
 * Starts the GUI's main with no arguments, then polls every 100 ms until a showing frame titled
 * SessionManager appears. It checks that the frame's first content component is an RPanel.
 */
package rep;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import javax.swing.JFrame;

import org.junit.Test;

public class SessionManagerGUITest {
	@Test(timeout = 20000)
	public void windowOpensAlone() throws Exception {
		SessionManagerGUI.main(new String[0]);
		JFrame frame = null;
		while(frame == null){
			for(Frame f : Frame.getFrames()){
				if(f.isShowing() && "SessionManager".equals(f.getTitle())) frame = (JFrame)f;
			}
			Thread.sleep(100);
		}
		assertTrue(frame.getContentPane().getComponent(0) instanceof RPanel);
	}
}
