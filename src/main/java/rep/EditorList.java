package rep;

import java.util.LinkedList;

/**
 * Every editor that joined this manager.
 */
public class EditorList {
	private LinkedList<Editor> list = new LinkedList<Editor>();

	// returns the temporary id that the window shows
	public int addEditor(Editor editor){
		list.add(editor);
		return list.size();
	}
	public Editor getEditor(String hostport){
		for(Editor editor : list){
			if((editor.getHost()+":"+editor.getPort()).equals(hostport)) return editor;
		}
		return null;
	}
	public void setHost(String host){
		for(Editor editor : list){
			editor.setHost(host);
		}
	}
}
