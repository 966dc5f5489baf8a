/*
 * Encodes a session list to XML, decodes it and compares the result, covering the max host,
 * session order, each session's editors and an editor with no name. Helper editors are built field
 * by field, the way a list from another manager would describe them.
 */
package rep.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import rep.Editor;
import rep.Session;
import rep.SessionList;

public class SessionXMLTest {
	static Editor editor(String host, String port, int eid, String file){
		Editor editor = new Editor();
		editor.setHost(host);
		editor.setPort(port);
		editor.setEID(eid);
		editor.setName(file);
		return editor;
	}

	@Test
	public void sessionListRoundTrips(){
		SessionList list = new SessionList();
		list.setMaxHost("manager8766");
		Session first = new Session(editor("h1", "101", 1, "a.txt"));
		// Each master is added to its own editor list by hand; the Session constructor does not
		// add it.
		first.addEditor(first.getMaster());
		// A joined editor with a null name checks that a missing name decodes as null rather than
		// as text.
		first.addEditor(editor("h2", "102", 2, null));
		list.addSession(first);
		Session second = new Session(editor("h3", "103", 1, "b.txt"));
		second.addEditor(second.getMaster());
		list.addSession(second);

		SessionList decoded = new SessionXMLDecoder().decode(new SessionXMLEncoder(list).sessionListToXML());
		assertEquals("manager8766", decoded.getMaxHost());
		assertEquals(2, decoded.getList().size());
		assertEquals("a.txt", decoded.getList().get(0).getName());
		assertEquals("b.txt", decoded.getList().get(1).getName());
		Editor joined = decoded.getList().get(0).getEditorList().get(1);
		assertEquals("h2:102", joined.getHost()+":"+joined.getPort());
		assertEquals(2, joined.getEID());
		assertNull(joined.getName());
		// The second session has only its master, so its decoded editor list has one entry.
		assertEquals(1, decoded.getList().get(1).getEditorList().size());
	}
}
