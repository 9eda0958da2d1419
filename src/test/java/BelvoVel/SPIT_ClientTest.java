/*
 * Drives a SPIT_ClientSocket, taken from a new SPIT_Client, against a DatagramSocket the test
 * owns, so each test can read what the client sends and answer it. setUp captures System.out
 * because the client reports its state only through printed text, which waitPrinted polls.
 * tearDown disconnects, closes the server and restores the stream. The answers built here draw on
 * the same SPIT_Message number counter as the client's own messages.
 */
package BelvoVel;

import static org.junit.Assert.*;

import SPITLibraryPackage.SPIT_Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of SPIT_Client and its SPIT_ClientSocket; the test's own DatagramSocket on 127.0.0.1 plays
 * the server.
 */
public class SPIT_ClientTest {

	private PrintStream m_Out;
	private ByteArrayOutputStream m_Printed;
	private DatagramSocket m_Server;
	private SPIT_ClientSocket m_SPIT_ClientSocket;

	@Before
	public void setUp() throws Exception {
		m_Out = System.out;
		m_Printed = new ByteArrayOutputStream();
		// Autoflush, so each println reaches m_Printed at once for waitPrinted.
		System.setOut(new PrintStream(m_Printed, true));
		// Port 0 lets the system pick a free port. The 5 s timeout makes receive throw instead of
		// hanging when the client sends nothing.
		m_Server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		m_Server.setSoTimeout(5000);
		m_SPIT_ClientSocket = new SPIT_Client("client").getSPIT_ClientSocket();
	}

	@After
	public void tearDown() {
		m_SPIT_ClientSocket.disconnect();
		m_Server.close();
		System.setOut(m_Out);
	}

	private boolean connect() throws Exception {
		return m_SPIT_ClientSocket.connect(InetAddress.getByName("127.0.0.1"), m_Server.getLocalPort(), null, 0, "login", "pw");
	}

	private DatagramPacket receive() throws Exception {
		// The whole buffer is parsed; the parser ignores the bytes after the message.
		DatagramPacket o_DatagramPacket = new DatagramPacket(new byte[SPIT_Message.s_MAX_BYTES], SPIT_Message.s_MAX_BYTES);
		m_Server.receive(o_DatagramPacket);
		return o_DatagramPacket;
	}

	private SPIT_Message.OPPart receiveOPPart() throws Exception {
		return new SPIT_Message(receive().getData()).getOPPart();
	}

	private void send(byte[] p_Bytes, DatagramPacket p_To) throws Exception {
		// Answers go back to the address and port the packet came from, the client's own socket.
		m_Server.send(new DatagramPacket(p_Bytes, p_Bytes.length, p_To.getSocketAddress()));
	}

	private void waitPrinted(String p_Text) throws Exception {
		// Up to 100 tries of 50 ms, about 5 s, before the assert fails.
		for (int intTry = 0; intTry < 100 && m_Printed.toString().contains(p_Text) == false; intTry++)
			Thread.sleep(50);
		assertTrue(p_Text, m_Printed.toString().contains(p_Text));
	}

	@Test
	public void connectSendsConnectAndTheAnswerConnects() throws Exception {
		assertTrue(connect());
		DatagramPacket o_DatagramPacket = receive();
		SPIT_Message.Connect o_Connect = (SPIT_Message.Connect) new SPIT_Message(o_DatagramPacket.getData()).getOPPart();
		assertEquals("login", o_Connect.getLoginName());
		assertEquals("client", o_Connect.getClientName());
		// The sender port the server sees must be the one getPort reports.
		assertEquals(o_DatagramPacket.getPort(), m_SPIT_ClientSocket.getPort());

		// An answering Connect built after the client's own Connect, so its number is higher on
		// the shared counter.
		send(SPIT_Message.createConnect("server", "server", "login", "", "127.0.0.1", o_DatagramPacket.getPort()).getMessageBytes(), o_DatagramPacket);
		waitPrinted("SPIT_ClientSocket CONNECTED Server: /127.0.0.1");

		// Each further connect tears the session before it down; the new one must stay open.
		for (int intConnect = 0; intConnect < 10; intConnect++) {
			assertTrue(connect());
			assertTrue(receiveOPPart() instanceof SPIT_Message.Disconnect);
			assertTrue(receiveOPPart() instanceof SPIT_Message.Connect);
		}
		// Waits before expecting a send on the last session to be accepted.
		Thread.sleep(100);
		assertTrue(m_SPIT_ClientSocket.sendSPIT_Message(SPIT_Message.createDisconnect()));
	}

	@Test
	public void connectRefusesBadArguments() throws Exception {
		InetAddress o_InetAddress = InetAddress.getByName("127.0.0.1");
		assertFalse(m_SPIT_ClientSocket.connect(null, 1, null, 0, "login", "pw"));
		assertFalse(m_SPIT_ClientSocket.connect(o_InetAddress, -1, null, 0, "login", "pw"));
		assertFalse(m_SPIT_ClientSocket.connect(o_InetAddress, 65536, null, 0, "login", "pw"));
		assertFalse(m_SPIT_ClientSocket.connect(o_InetAddress, 1, null, 65536, "login", "pw"));
		// The last call passes the address and port m_Server already holds, which must also be
		// refused.
		assertFalse(m_SPIT_ClientSocket.connect(o_InetAddress, 1, "127.0.0.1", m_Server.getLocalPort(), "login", "pw"));
	}

	@Test
	public void sendDeliversInOrderAndRefusesNullOrEmptiedMessages() throws Exception {
		assertTrue(connect());
		// Discards the Connect that connect sent.
		receive();
		assertTrue(m_SPIT_ClientSocket.sendSPIT_Message(SPIT_Message.createConnect("computer", "client", "first", "pw", "127.0.0.1", 1)));
		assertTrue(m_SPIT_ClientSocket.sendSPIT_Message(SPIT_Message.createConnect("computer", "client", "second", "pw", "127.0.0.1", 1)));
		assertEquals("first", ((SPIT_Message.Connect) receiveOPPart()).getLoginName());
		assertEquals("second", ((SPIT_Message.Connect) receiveOPPart()).getLoginName());

		assertFalse(m_SPIT_ClientSocket.sendSPIT_Message(null));
		SPIT_Message o_Emptied = SPIT_Message.createDisconnect();
		SPIT_Message.addEmpty(o_Emptied);
		// An emptied message has no bytes, so the send fails. o_Emptied now sits in the pool,
		// where a later create may hand it out again.
		assertFalse(m_SPIT_ClientSocket.sendSPIT_Message(o_Emptied));
	}

	@Test
	public void receiveDropsStaleAndUnreadableMessages() throws Exception {
		assertTrue(connect());
		DatagramPacket o_DatagramPacket = receive();
		byte[] o_AnswerBytes = SPIT_Message.createConnect("server", "server", "login", "", "127.0.0.1", 1).getMessageBytes();
		send(o_AnswerBytes, o_DatagramPacket);
		// The same bytes twice: the second copy's number is not above the first, so the client
		// must drop it and print CONNECTED only once.
		send(o_AnswerBytes, o_DatagramPacket);
		// Needs SPIT_ClientSocket.s_DEBUGON to be true, since checkParseSPIT_Message prints
		// DROPPED only then.
		waitPrinted("DROPPED");
		// Counts CONNECTED in the captured text as the number of split pieces minus one.
		assertEquals(1, m_Printed.toString().split("CONNECTED").length - 1);

		// Eight bytes whose first int is not the mark, so the parsed message has no header.
		send(new byte[8], o_DatagramPacket);
		waitPrinted("SPIT_Message_Header is NULL");
	}

	@Test
	public void disconnectSendsDisconnectAndClosesTheLink() throws Exception {
		// Right after connect, so the Disconnect is queued while the Connect may still be sending.
		assertTrue(connect());
		assertTrue(m_SPIT_ClientSocket.disconnect());
		assertTrue(receiveOPPart() instanceof SPIT_Message.Connect);
		assertTrue(receiveOPPart() instanceof SPIT_Message.Disconnect);
		assertFalse(m_SPIT_ClientSocket.sendSPIT_Message(SPIT_Message.createDisconnect()));
	}

	@Test
	public void cleanIPAddressDropsSlashAndZone() {
		assertEquals("127.0.0.1", SPIT_Client.cleanIPAddress("/127.0.0.1"));
		assertEquals("fe80::1", SPIT_Client.cleanIPAddress("fe80::1%lo"));
	}

}
