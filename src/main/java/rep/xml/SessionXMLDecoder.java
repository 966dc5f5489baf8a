/*
 * Turns session XML text into a SessionList. decode parses the string into a DOM.
 * generateSessionList then walks each Session element's Editor elements into Editor and Session
 * objects, and getSessionManagerHost reads the root's own host child as the list's max host. Any
 * exception in parsing or walking is printed and caught, so callers get null instead of a partial
 * list.
 */
package rep.xml;

import java.io.StringReader;
import java.nio.channels.SocketChannel;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import rep.Editor;
import rep.Session;
import rep.SessionList;

public class SessionXMLDecoder {
	private SocketChannel channel;
	
	public SessionXMLDecoder(String xml){		
		decode(xml);
	}
	public SessionXMLDecoder(){
		
	}
	/**
	 * sessionlist is assigned only after generateSessionList returns, so a parse error or a
	 * malformed Editor leaves it null, and null is returned.
	 */
	public  SessionList decode(String xml) {
        SessionList sessionlist = null;
        System.out.println("");
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // session XML never carries a DTD; refuse one to keep entities out
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource s = new InputSource(new StringReader(xml));
            Document doc = builder.parse(s);
            
            Element root = doc.getDocumentElement();   
            sessionlist = generateSessionList(root);
            sessionlist.setMaxHost(getSessionManagerHost(root));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionlist;
    }
	
	/**
	 * Only direct children of the root are checked, so the host elements nested inside each Editor
	 * are ignored. If there are several root host elements the last one wins, and if there are
	 * none the result is null.
	 */
	private String getSessionManagerHost(Element root){
		NodeList nodelist = root.getChildNodes();
		String host = null;
		for(int i=0;i<nodelist.getLength();i++){
			if(nodelist.item(i).getNodeName().equals("host")){
				host = nodelist.item(i).getTextContent();
			}
		}
		return host;
	}
	private SessionList generateSessionList(Element element){
		SessionList sessionlist = new SessionList();
		// getElementsByTagName matches descendants at any depth in document order, not only direct
		// children.
		NodeList nodelistSession = element.getElementsByTagName("Session");
		for(int i=0;i<nodelistSession.getLength();i++){
			Element elementSession = (Element)nodelistSession.item(i);
			NodeList nodelistEditor = elementSession.getElementsByTagName("Editor");
			Session session = null;
			for(int j=0;j<nodelistEditor.getLength();j++){
				/*-eid-*/
				String eid = ((Element)nodelistEditor.item(j)).getAttribute("eid");
				Element elementEditor = (Element)nodelistEditor.item(j);
				/*-host-*/
				NodeList nodelistEditorHost = elementEditor.getElementsByTagName("host");
				Element elementHost = (Element)nodelistEditorHost.item(0);
				// The host element must contain text, or getFirstChild is null. The resulting
				// NullPointerException reaches decode, which then returns null.
				String host = elementHost.getFirstChild().getNodeValue();
				/*-port-*/
				NodeList nodelistEditorPort = elementEditor.getElementsByTagName("port");
				Element elementPort = (Element)nodelistEditorPort.item(0);
				String port = elementPort.getFirstChild().getNodeValue();
				// The count includes every child node, whitespace text too. With unindented
				// encoder output, host and port give 2 and an added file gives 3, so only editors
				// with a file take this branch.
				if(elementEditor.getChildNodes().getLength()>2){//判断Editor中是否包含文件名
					NodeList nodelistEditorFile = elementEditor.getElementsByTagName("file");
					Element elementFile = (Element)nodelistEditorFile.item(0);
					String file = elementFile.getFirstChild().getNodeValue();
					Editor editor = new Editor();
					editor.setHost(host);
					editor.setPort(port);
					editor.setName(file);
					// A non-numeric eid throws NumberFormatException, which also ends decode with
					// null.
					editor.setEID(Integer.parseInt(eid));
					// Each editor with a file starts a new Session, which is added to the list at
					// once. Later editors without a file reach it through the shared session
					// reference.
					session = new Session(editor);
					session.addEditor(editor);
					sessionlist.addSession(session);
				}else{
					Editor editor = new Editor();
					editor.setHost(host);
					editor.setPort(port);
					editor.setName(null);
					editor.setEID(Integer.parseInt(eid));
					// Editors without a file that come before any file-bearing editor in the same
					// Session element are dropped, because session is still null.
					if(session!=null)
						session.addEditor(editor);
				}
				
			}			
		}
		return sessionlist;
	}
	private SessionList createSessionList(Element root){
		NodeList nodelistSession = root.getChildNodes();
		SessionList sessionlist = new SessionList();
		for(int i=0;i<nodelistSession.getLength();i++){
			Node nodeSession = nodelistSession.item(i);
			NodeList nodelistEditor = nodeSession.getChildNodes();
			Session session = null;
			for(int j=0;j<nodelistEditor.getLength();j++){
				Node nodeEditor = nodelistEditor.item(j);
				NodeList nodelistEditorInfo =  nodeEditor.getChildNodes();
				Editor editor = new Editor();
				String host = nodelistEditorInfo.item(0).getTextContent();
				editor.setHost(host);
				String port = nodelistEditorInfo.item(1).getTextContent();
				editor.setPort(port);
				if(nodelistEditorInfo.getLength()==3){
					String name = nodelistEditorInfo.item(2).getTextContent();
					editor.setName(name);
					session = new Session(editor);
				}
				session.addEditor(editor);
			}
			sessionlist.addSession(session);
		}
		return sessionlist;
	}
}
