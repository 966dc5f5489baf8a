/*
 * Writes sessions as XML text in the layout that SessionXMLDecoder reads. The root SessionList
 * holds one manager host element, then one Session element per session. Each Session holds an
 * Editor per editor, carrying an eid attribute, host and port, and a file child only when the
 * editor has a name. A constructor fills the list and host, and sessionListToXML builds the DOM
 * and transforms it to a string, also printing it.
 */
package rep.xml;

import java.io.StringWriter;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rep.Editor;
import rep.Session;
import rep.SessionList;

public class SessionXMLEncoder {
	/**
	 * Initialised here so the single-Session constructor can add to it. The LinkedList and
	 * SessionList constructors replace it with the caller's list.
	 */
	private LinkedList<Session> list = new LinkedList<Session>();
	private String sessionmanagerHost;
	public SessionXMLEncoder(SessionList sessionlist){
		// Only this constructor sets the manager host. The others leave it null.
		sessionmanagerHost = sessionlist.getMaxHost();
		list = sessionlist.getList();
	}
	public SessionXMLEncoder(LinkedList<Session> sessionlist){
		this.list = sessionlist;
	}
	public SessionXMLEncoder(){		
	}
	public SessionXMLEncoder(Session session){
		this.list.add(session);
	}
	public String sessionListToXML(){
		StringWriter writer = null;
		try {
			writer = new StringWriter();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();
            // The root is attached only after it is filled.
            Element root = doc.createElement("SessionList");
            Element elementManagerHost = doc.createElement("host");
            // The host element is always written, but without text when no manager host was given.
            if(sessionmanagerHost!=null){
            	elementManagerHost.setTextContent(sessionmanagerHost);
            }
            root.appendChild(elementManagerHost);
            for(Session session:list){
            	Element elementSession = doc.createElement("Session");
            	root.appendChild(elementSession);
            	LinkedList<Editor> editorlist = session.getEditorList();
            	for(Editor editor:editorlist){
            		Element elementEditor = doc.createElement("Editor");
            		elementEditor.setAttribute("eid", Integer.toString(editor.getEID()));
            		elementSession.appendChild(elementEditor);
            		Element elementHost = doc.createElement("host");
            		elementEditor.appendChild(elementHost);
            		elementHost.setTextContent(editor.getHost());
            		Element elementPort = doc.createElement("port");
            		elementEditor.appendChild(elementPort);
            		elementPort.setTextContent(editor.getPort());
            		// The decoder starts a new Session only at an Editor with a file child. The
            		// first editor of each session therefore needs a name, or it and the nameless
            		// editors after it are lost when decoded.
            		if(editor.getName()!=null){
            			Element elementName = doc.createElement("file");
            			elementEditor.appendChild(elementName);
            			elementName.setTextContent(editor.getName());
            			System.out.println(editor.getName());
            		}
            	}
            }
            doc.appendChild(root);
            TransformerFactory tfactory = TransformerFactory.newInstance();   
            Transformer transformer = tfactory.newTransformer();   
            StreamResult result = new StreamResult(writer);   
            // The default Transformer adds no indentation, so each Editor keeps exactly 2 or 3
            // child nodes, as the decoder's count expects.
            transformer.transform(new DOMSource(doc), result);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// After a caught failure, the text returned is whatever had been written to the writer so
		// far.
		System.out.println(writer.toString());
		return writer.toString();
	}
}
