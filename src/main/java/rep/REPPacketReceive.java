/*
 * Reads one REP packet from a socket channel and turns it into a REPCommand. A packet is a 24-byte
 * header of six big-endian ints (command, session id, editor id, sequence id, line number, text
 * length) followed by the text. unpack reads the text as UTF-16 chars, while unpackUConv decodes
 * it as UTF-8. Both read the header, then call readRest to keep reading until each buffer is full.
 * On end of stream or an I/O error they cancel the selection key, close the channel and return
 * null; setkey must be called before unpacking for the key to be cancelled.
 */
package rep;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class REPPacketReceive {
	SocketChannel socketchannel;
	
	/**
	 * Six 4-byte ints; the sixth is the text length.
	 */
	static final int HEADER_SIZE = 24;
	private final int MAX_BYTES_PER_CHAR = 3;
	/**
	 * Upper bound in bytes on the text length field; a larger or negative value closes the
	 * channel.
	 */
	private final int MAX_TEXT_SIZE = 1024*1024;

	/**
	 * Set through setkey; when it is null, closing skips the cancel.
	 */
	SelectionKey key;
	public REPPacketReceive(SocketChannel sc){
		socketchannel = sc;
	}
	public void setkey(SelectionKey key){
		this.key = key;
	}
	
	/**
	 * パケットを解析してREPCommandオブジェクトを返す
	 */
	public REPCommand unpack(){

		ByteBuffer header = ByteBuffer.allocateDirect(HEADER_SIZE);
		long len = 0;
		header.clear();
		try {
			len = socketchannel.read(header);
			// A non-blocking read can return 0 when nothing has arrived; only when some header
			// bytes came does readRest wait for the rest, so len becomes 24 or -1.
			if(len > 0) len = readRest(header);
			// -1 means the peer closed the stream; cancelling the key stops the selector from
			// reporting this channel again.
			if(len == -1){
				if(key != null)	key.cancel();
				socketchannel.close();
				return null;
			}
			else if(len == 0){

				// No data yet: the caller gets null and the channel stays open.
				return null;
			}

			
		} catch (IOException e1) {
			e1.printStackTrace();
			closeChannel();
			return null;
		}
		if(len != HEADER_SIZE){
			System.out.println("てす");
		}
		
		header.rewind();
		String text = "";
		
		int cmd = header.getInt();
		int sid = header.getInt();
		int eid = header.getInt();
		int seqid = header.getInt();
		int lineno = header.getInt();
		// The length field counts bytes and each UTF-16 char takes two, so a field of 10 gives 5
		// chars.
		int textsiz = header.getInt()/2;
		
		// The bound is checked in chars here: at most 524288 chars, which is 1 MiB of text.
		if(textsiz < 0 || textsiz > MAX_TEXT_SIZE/2){
			closeChannel();
			return null;
		}
		ByteBuffer textBuffer = ByteBuffer.allocateDirect(textsiz * 2);
		try {
			len = readRest(textBuffer);
		} catch (IOException e1) {
			e1.printStackTrace();
			closeChannel();
			return null;
		}
		
		if(len != textsiz*2){
			System.out.println("あと");
		}
		textBuffer.rewind();
		for(int i = 0; i < textsiz; i++){
			// getChar reads two bytes as one big-endian char.
			text += textBuffer.getChar();
		}

		REPCommand repcommand = new REPCommand(cmd,sid,eid,seqid, lineno, textsiz, text);
		System.out.println("received command: "+repcommand.toString());
		return repcommand;

	}

	public REPCommand unpackUConv(){
		ByteBuffer header = ByteBuffer.allocateDirect(HEADER_SIZE);
		long len = 0;
		header.clear();
		try {
			len = socketchannel.read(header);
			if(len > 0) len = readRest(header);
			if(len == -1){
				if(key != null)	key.cancel();
				socketchannel.close();
				return null;
			}
			else if(len == 0){
				return null;
			}

			
		} catch (IOException e1) {
			e1.printStackTrace();
			closeChannel();
			return null;
		}

		if(len != HEADER_SIZE){
			System.out.println("てす");
		}
		
		header.rewind();

		int cmd = header.getInt();
		int sid = header.getInt();
		int eid = header.getInt();
		int seqid = header.getInt();
		int lineno = header.getInt();
		// Here the field is the UTF-8 byte count and is used as is.
		int textsiz = header.getInt();
		
		if(textsiz < 0 || textsiz > MAX_TEXT_SIZE){
			closeChannel();
			return null;
		}
		ByteBuffer textBuffer = ByteBuffer.allocateDirect(textsiz);
			
			try {
				len = readRest(textBuffer);
				if(len == -1){
					if(key != null)	key.cancel();
					socketchannel.close();
					return null;
				}
				else if(len == 0 && textsiz > 0){
					return null;
				}

				
			} catch (IOException e1) {
				e1.printStackTrace();
				closeChannel();
				return null;
			}
			
		if(len != textsiz){
			System.out.println("あと");
		}
		textBuffer.rewind();
		Charset charset = Charset.forName ("UTF-8");
		CharsetDecoder decoder = charset.newDecoder ();
		
		CharBuffer cb = null;
		try {
			// After rewind, decode reads the whole filled buffer; malformed UTF-8 drops the packet
			// but leaves the channel open.
			cb = decoder.decode (textBuffer);
		} catch (CharacterCodingException e) {
			e.printStackTrace();
			return null;
		}
		cb.rewind();
		
		String message = cb.toString();
		
		// The command stores the char count, not the byte count: six bytes holding two three-byte
		// characters give 2.
		textsiz = message.length();
		if(textsiz > 2)
			System.out.println(message);
		REPCommand repcommand = new REPCommand(cmd,sid,eid,seqid, lineno, textsiz, message);
		System.out.println("UnPack Packet: => "+ "cmd:"+cmd+" sid:"+sid+" eid:"+eid+"seqid:"+seqid+" lineno:"+lineno+" textsiz:"+textsiz+" text: "+ message);
		System.out.println("received command: "+repcommand.toString());
		return repcommand;
	}

	// reads on until the buffer is full, as a packet may come in several parts; -1 at the end of the stream
	private long readRest(ByteBuffer buffer) throws IOException{
		while(buffer.hasRemaining()){
			if(socketchannel.read(buffer) == -1) return -1;
		}
		// The position is the number of bytes now in the buffer, for example 24 for a full header.
		return buffer.position();
	}

	private void closeChannel(){
		if(key != null)	key.cancel();
		try {
			socketchannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits the command text on ':', takes the last token as the port and the one before it as
	 * the host, and cuts ':host:port' from the end of the text; the +2 counts the two colons. For
	 * 'abc:h:80' the port is '80', the host is 'h' and the cut is 5, leaving 'abc'. Commands with
	 * cmd 41 are left unchanged.
	 */
	private void getSocket(REPCommand command){
		if(command.cmd == 41) return ;
		String str = command.string;
		StringTokenizer st=new StringTokenizer(str,":");
		LinkedList<String> tokenized = new LinkedList<String>();
		while (st.hasMoreTokens()) {
			tokenized.add(st.nextToken());
		}
		String port = tokenized.getLast();
		tokenized.removeLast();
		
		
		
		String host = tokenized.getLast();
		int socketInfoLength = host.length()+port.length()+2;
		System.out.println(host.length()+":"+port.length()+":"+socketInfoLength);
		command.setString(str.substring(0, str.length()-socketInfoLength));
		command.setHost(host);
		command.setPort(port);
		
	}
}
