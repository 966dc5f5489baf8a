/*
 * Builds REP packets from a REPCommand and writes them to a socket channel, using the header
 * layout that REPPacketReceive reads. pack writes the text as UTF-16 chars and packUConv writes it
 * as UTF-8; send always uses packUConv. A null text is replaced by 'test' on the command itself
 * before packing.
 */
package rep;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class REPPacketSend {
	SocketChannel socketchannel;
	
	/**
	 * Room reserved per char for UTF-8 output, so the buffer can be allocated before the encoded
	 * size is known.
	 */
	final int MAX_BYTES_PER_CHAR = 5;
	
	public REPPacketSend(SocketChannel sc){
		socketchannel = sc;
	}
	/**
	 * REPCommandオブジェクトからパケットを作成する
	 */
	public ByteBuffer pack(REPCommand command){
		System.out.println("send command: "+command.toString());
		//送信する文字列が空の場合は適当にテスト文字列を入れる
		if(command.string == null){
			command.setString("test");
		}
		ByteBuffer buffer = ByteBuffer.allocateDirect(REPPacketReceive.HEADER_SIZE+command.string.length()*2);
		buffer.clear();
		
		buffer.putInt(command.cmd);
		buffer.putInt(command.sid);
		buffer.putInt(command.eid);
		buffer.putInt(command.seq);
		buffer.putInt(command.lineno);

		// The length field is in bytes, two per char: 3 chars give 6.
		buffer.putInt(command.string.length()*2);

		for(int i = 0; i < command.string.length(); i++){
			buffer.putChar(command.string.charAt(i));
		}
		// flip sets the limit to the bytes written and the position to 0, ready for writing to a
		// channel.
		buffer.flip();

		return buffer;
	}
	public ByteBuffer packUConv(REPCommand command){
		System.out.println("send command byUTF8: "+command.toString());
		
		if(command.string == null){
			command.setString("test");
		}
		
		ByteBuffer buffer = ByteBuffer.allocateDirect(REPPacketReceive.HEADER_SIZE+command.string.length()*MAX_BYTES_PER_CHAR);
		buffer.clear();
		
		buffer.putInt(command.cmd);
		buffer.putInt(command.sid);
		buffer.putInt(command.eid);
		buffer.putInt(command.seq);
		buffer.putInt(command.lineno);
		int pos = buffer.position();
		// Placeholder for the byte length, filled in at pos once the text is encoded.
		buffer.putInt(0);

		CharBuffer cb = CharBuffer.wrap(command.string);
		
		Charset charset = Charset.forName ("UTF-8");
		CharsetEncoder encoder = charset.newEncoder ();
	
		try {
			encoder.encode(cb, buffer, true);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		// Counts the bytes written after the 4-byte length field: for 'ab' the position ends at 26
		// and pos is 20, so textlen is 2.
		int textlen = buffer.position()-pos-4;
		System.out.println("UTF-8: Set REPComand textlen(Byte) : "+textlen);
		if(textlen < 0)
			textlen = 0;
		buffer.putInt(pos,textlen);

		// Limits the packet to header plus text, so the unused reserve is not sent.
		buffer.limit(REPPacketReceive.HEADER_SIZE+textlen);
		buffer.rewind();

		return buffer;
	}

	
	public void send(REPCommand command){
		try {
			ByteBuffer buffer = packUConv(command);
			// a non-blocking channel may take only a part at a time
			while(buffer.hasRemaining()) socketchannel.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
