/*
 * Checks that both packet forms survive a trip over a real loopback connection, with text that
 * mixes multi-byte and ASCII characters. Both packets go over one stream in turn. The second
 * unpack only succeeds if the first read exactly its own packet.
 */
package rep;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

public class REPPacketTest {
	@Test(timeout = 10000)
	public void bothFormsRoundTripNonAsciiText() throws Exception {
		// Port 0 lets the system pick a free port, and getLocalAddress then gives the client the
		// real one.
		ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		SocketChannel out = SocketChannel.open(server.getLocalAddress());
		SocketChannel in = server.accept();
		REPCommand command = new REPCommand(6, 2, 3, 4, 5, 0, "編集 é line");
		REPPacketSend send = new REPPacketSend(out);
		REPPacketReceive receive = new REPPacketReceive(in);

		out.write(send.pack(command));
		// Equality is checked through toString, which covers the six header fields and the text.
		assertEquals(command.toString(), receive.unpack().toString());
		out.write(send.packUConv(command));
		assertEquals(command.toString(), receive.unpackUConv().toString());
	}
}
