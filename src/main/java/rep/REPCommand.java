/*
 * Holds one packet's six header fields and text, plus a host and port that the constructor does
 * not take and only the setters fill. clone copies every field, and toString prints the header and
 * text but not host or port.
 */
package rep;

/**
 * One packet: the six header fields and the text.
 */
public class REPCommand {
	int cmd;
	int sid;
	int eid;
	int seq;
	int lineno;
	String string;
	private String host;
	private String port;

	public REPCommand(){
	}
	public REPCommand(int cmd, int sid, int eid, int seq, int lineno, int textsiz, String string){
		this.cmd = cmd;
		this.sid = sid;
		this.eid = eid;
		this.seq = seq;
		this.lineno = lineno;
		this.string = string;
	}
	public void setCMD(int cmd){
		this.cmd = cmd;
	}
	public void setSID(int sid){
		this.sid = sid;
	}
	public void setEID(int eid){
		this.eid = eid;
	}
	public void setString(String string){
		this.string = string;
	}
	public void setHost(String host){
		this.host = host;
	}
	public void setPort(String port){
		this.port = port;
	}
	/**
	 * Host and port are copied through the setters because the constructor has no parameters for
	 * them.
	 */
	public REPCommand clone(){
		REPCommand command = new REPCommand(cmd, sid, eid, seq, lineno, 0, string);
		command.setHost(host);
		command.setPort(port);
		return command;
	}
	/**
	 * Host and port are left out, so tests that compare toString output compare only the header
	 * and the text.
	 */
	public String toString(){
		return "cmd:"+cmd+" sid:"+sid+" eid:"+eid+" seq:"+seq+" lineno:"+lineno+" text:"+string;
	}
}
