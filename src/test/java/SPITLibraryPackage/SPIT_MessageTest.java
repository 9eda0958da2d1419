/*
 * Checks SPIT_Message on its own, without sockets: encoding and then parsing, the cases where
 * parsing gives up, and the null bytes and reuse of emptied or oversized messages.
 */
package SPITLibraryPackage;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class SPIT_MessageTest {

	@Test
	public void bytesRoundTripThroughTheReceiveBuffer() {
		SPIT_Message o_Sent = SPIT_Message.createConnect("computer", "client", "login", "pw", "127.0.0.1", 7777);
		byte[] o_Bytes = o_Sent.getMessageBytes();
		byte[] o_Buffer = new byte[SPIT_Message.s_MAX_BYTES];
		// Filler after the message, like the unused tail of a 512-byte receive buffer; the parser
		// must stop at the message's end.
		Arrays.fill(o_Buffer, (byte) 7);
		System.arraycopy(o_Bytes, 0, o_Buffer, 0, o_Bytes.length);

		SPIT_Message o_Received = new SPIT_Message(o_Buffer);
		assertEquals(o_Sent.getHeader().getMessageNumber(), o_Received.getHeader().getMessageNumber());
		SPIT_Message.Connect o_Connect = (SPIT_Message.Connect) o_Received.getOPPart();
		assertEquals("client", o_Connect.getClientName());
		assertEquals("login", o_Connect.getLoginName());
		assertArrayEquals(o_Bytes, o_Received.getMessageBytes());

		SPIT_Message o_Disconnect = new SPIT_Message(SPIT_Message.createDisconnect().getMessageBytes());
		assertTrue(o_Disconnect.getOPPart() instanceof SPIT_Message.Disconnect);
		// Holds when nothing else creates a message between the two creates, since both draw on
		// the shared counter.
		assertEquals(o_Sent.getHeader().getMessageNumber() + 1, o_Disconnect.getHeader().getMessageNumber());
	}

	@Test
	public void unreadableBytesGiveNoHeaderOrNoOPPart() {
		byte[] o_Bytes = SPIT_Message.createConnect("computer", "client", "login", "pw", "127.0.0.1", 7777).getMessageBytes();

		byte[] o_BadMark = o_Bytes.clone();
		// Changing the first byte alters the mark, so no header is set.
		o_BadMark[0]++;
		assertNull(new SPIT_Message(o_BadMark).getHeader());

		byte[] o_UnknownOP = o_Bytes.clone();
		// Byte 8 is the OP code, after the 4-byte mark and the 4-byte number.
		o_UnknownOP[8] = 99;
		SPIT_Message o_Unknown = new SPIT_Message(o_UnknownOP);
		assertNotNull(o_Unknown.getHeader());
		assertNull(o_Unknown.getOPPart());

		// Cutting 2 bytes leaves only 2 of the port's 4, so the read fails after the header is
		// set.
		assertNull(new SPIT_Message(Arrays.copyOf(o_Bytes, o_Bytes.length - 2)).getOPPart());
	}

	@Test
	public void emptiedOrOversizedMessagesHaveNoBytesAndEmptiedOnesAreReused() {
		assertNull(SPIT_Message.createConnect("x".repeat(600), "client", "login", "pw", "127.0.0.1", 7777).getMessageBytes());

		SPIT_Message o_Sent = SPIT_Message.createDisconnect();
		SPIT_Message.addEmpty(o_Sent);
		assertNull(o_Sent.getMessageBytes());
		// The emptied message is the last one kept, so create hands it back with a new header and
		// OP part.
		assertSame(o_Sent, SPIT_Message.createDisconnect());
		assertNotNull(o_Sent.getMessageBytes());
	}

}
