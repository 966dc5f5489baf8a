/*
 * Keeps the channels of connected peer managers in insertion order, plus one channel marked as
 * master, and sends REPCommands to subsets of them: all, all but a given channel, all but the
 * master, or only the master. Each send builds a new REPPacketSend for its target. sendUpdateUp
 * and sendUpdateDown overwrite the code on the command passed in before sending.
 */
package rep;

import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;

import rep.xml.SessionXMLEncoder;

public class SessionManagerList {
	private List<SocketChannel> list = new LinkedList<SocketChannel>();

	private int mySMID;

	/**
	 * Set by SessionManager when a peer reports a larger maxHost; sendToMaster and sendUpdateUp
	 * need it set.
	 */
	private SocketChannel master;

	public SessionManagerList() {

	}

	public void add(SocketChannel channel) {
		list.add(channel);
	}

	public void sendUpdate(int i, String st) {
		for(SocketChannel channel : list){
			REPPacketSend send = new REPPacketSend(channel);
			send.send(new REPCommand(65,0,mySMID,0,0,st.length(),st));
		}
		
	}

	public void sendJoin(REPCommand command) {
		for(SocketChannel channel : list){
			REPPacketSend send = new REPPacketSend(channel);
			send.send(command);
		}
	}

	public void sendUpdateUp(REPCommand command) {
		REPPacketSend send = new REPPacketSend(master);
		// Changes the caller's command object itself, not a copy.
		command.setCMD(67);
		send.send(command);
	}

	public void sendUpdateDown(REPCommand command) {
		command.setCMD(68);
		REPPacketSend send;
		for(SocketChannel channel:list){
			if(channel == master)continue;
			send = new REPPacketSend(channel);
			send.send(command);
		}
	}

	public void setMaster(SocketChannel channel) {
		this.master = channel;
	}

	public void sendSessionList(SessionList sessionlist, REPCommand command) {
		SessionXMLEncoder encoder = new SessionXMLEncoder(sessionlist);
		command.setString(encoder.sessionListToXML());
		for(SocketChannel channel: list){
			REPPacketSend send = new REPPacketSend(channel);
			send.send(command);
		}
	}

	public void send(SocketChannel channel, REPCommand repCmd) {
		
	}

	public void sendToMaster(REPCommand repCmd) {
		REPPacketSend send = new REPPacketSend(master);
		send.send(repCmd);
	}

	public void sendToSlave(REPCommand repCmd) {
		for(SocketChannel channel:list){
			if(channel.equals(master))continue;
			REPPacketSend send = new REPPacketSend(channel);
			send.send(repCmd);
		}
	}

	/**
	 * If exceptChannel is not in the list, every peer receives the command.
	 */
	public void sendExcept(SocketChannel exceptChannel, REPCommand command) {

		for(SocketChannel channel: list){
			if(channel.equals(exceptChannel))continue;
			REPPacketSend send = new REPPacketSend(channel);
			send.send(command);
		}
	}

}
