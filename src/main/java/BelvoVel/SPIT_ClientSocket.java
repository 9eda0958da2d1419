/*
 * Runs a UDP session for a SPIT_Client. connect binds a local DatagramSocket, starts a send thread
 * and a receive thread, and queues a connect message. Outgoing messages enter three parallel
 * queues guarded by m_Sync, and the send thread drains them one datagram at a time. The receive
 * thread builds SPIT_Message objects from datagrams and hands those with a header and an OP part
 * to SPIT_Client.checkParseSPIT_Message. The shared m_StopDatagram flag ends both loops; closing
 * sets it, lets the send thread flush, then closes the socket and joins both threads.
 */
package BelvoVel;

import SPITLibraryPackage.SPIT_ClientInterface;
import SPITLibraryPackage.SPIT_Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class SPIT_ClientSocket {

	static public int SEND_WAITTIME = 5;
	/**
	 * When true, the OP part class of each sent and received message and receive parse errors are
	 * printed to standard output.
	 */
	static public boolean s_DEBUGON = true;

	private SPIT_Client m_SPITClient;

	private DatagramSocket m_DatagramSocket;
	private InetAddress m_ServerInetAddress;
	private int m_ServerPort;

	/**
	 * The three send lists are parallel: entry i of each holds the message, target address and
	 * port of one datagram, so they are only added to, removed from and cleared together, under
	 * m_Sync.
	 */
	private ArrayList<SPIT_Message> m_Send_SPIT_Messages;
	private ArrayList<InetAddress> m_Send_SPIT_Messages_InetAddress;
	private ArrayList<Integer> m_Send_SPIT_Messages_Port;
	private Runnable m_Send_Runnable;
	private Thread m_SendThread;

	private Runnable m_Receive_Runnable;
	private Thread m_ReceiveThread;

	/**
	 * True while no session runs; connect clears it before starting the threads, and
	 * closeDatagramSocket or a receive failure sets it again.
	 */
	private boolean m_StopDatagram;

	/**
	 * Monitor guarding the send lists, the socket field during close, and the wait/notify
	 * handshake between callers and the send thread.
	 */
	private final Object m_Sync = new Object();

	// ===============================================================

	public SPIT_ClientSocket(SPIT_Client p_SPITClient) {
		super();
		initMembers();
		m_SPITClient = p_SPITClient;
	}

	private void initMembers() {

		m_DatagramSocket = null;

		m_ServerInetAddress = null;
		m_ServerPort = 0;

		m_Send_SPIT_Messages = new ArrayList<SPIT_Message>();
		m_Send_SPIT_Messages_InetAddress = new ArrayList<InetAddress>();
		m_Send_SPIT_Messages_Port = new ArrayList<Integer>();

		m_StopDatagram = true;

		initRunnableSend();
		initRunnableReceive();
	}

	/**
	 * Rejects a null server address, a server port outside 0..65535 or a client port above 65535,
	 * then tears down any earlier session. Binds to p_ClientIP, or to the wildcard address when it
	 * is null. Returns false if binding fails, otherwise the result of sending the connect
	 * message.
	 */
	public boolean connect(InetAddress p_ServerInetAddress, int p_ServerPort, String p_ClientIP, int p_ClientPort, String p_LoginName, String p_LoginPassword) {
		if (p_ServerInetAddress == null)
			return false;
		if (p_ServerPort < 0 || p_ServerPort > 65535)
			return false;
		if (p_ClientPort > 65535)
			return false;

		// Ends an earlier session first so its threads and socket are gone before these fields are
		// reused.
		this.disconnect();

		SPIT_ClientInterface o_SPIT_Client = m_SPITClient;
		if (o_SPIT_Client == null)
			return false;

		System.out.println("                SPIT_ClientSocket TRYCONNECT Server: " + p_ServerInetAddress);

		try {

			m_ServerInetAddress = p_ServerInetAddress;
			m_ServerPort = p_ServerPort;

			InetSocketAddress o_InetSocketAddress = (p_ClientIP == null) ? new InetSocketAddress(p_ClientPort) : new InetSocketAddress(p_ClientIP, p_ClientPort);
			m_DatagramSocket = new DatagramSocket(o_InetSocketAddress);

		} catch (Exception e) {
			System.out.println("                SPIT_ClientSocket CONNECTION ERROR Server: " + m_ServerInetAddress);
			System.out.println("                                  ERROR: " + e.getMessage());
			m_ServerInetAddress = null;
			m_ServerPort = 0;
			m_DatagramSocket = null;
			return false;
		}

		try {
			// Asks for 0x40000 * 2 = 524288-byte buffers; a failure here is ignored and the bound
			// socket is kept.
			m_DatagramSocket.setReceiveBufferSize(0x40000 * 2);
			m_DatagramSocket.setSendBufferSize(0x40000 * 2);
		} catch (Exception e) {
		}

		// Reset before the receive thread starts, so no datagram of the new session is handled
		// before it.
		o_SPIT_Client.resetMessageNumberReceived();

		// Must be cleared before the threads start, or both loops would find it set and exit at
		// once.
		m_StopDatagram = false;
		m_SendThread = new Thread(m_Send_Runnable);
		m_SendThread.start();

		m_ReceiveThread = new Thread(m_Receive_Runnable);
		m_ReceiveThread.start();

		SPIT_Message o_SPIT_Message = SPIT_Message.createConnect(o_SPIT_Client.getClientComputerName(), o_SPIT_Client.getName(), p_LoginName, p_LoginPassword,
				SPIT_Client.cleanIPAddress(m_ServerInetAddress.getHostAddress()), m_ServerPort);
		return SPIT_Client.sendMessage(o_SPIT_Message);
	}

	public void connected() {
		System.out.println("                SPIT_ClientSocket CONNECTED Server: " + m_ServerInetAddress);
	}

	/**
	 * Queues the disconnect message before closing, because once closeDatagramSocket sets the stop
	 * flag the queue refuses new messages; the result only tells whether that message was
	 * accepted.
	 */
	public boolean disconnect() {
		System.out.println("                SPIT_ClientSocket DISCONNECT Server: " + m_ServerInetAddress);
		boolean boolOK = this.sendDisconnect();
		this.closeDatagramSocket();
		return boolOK;
	}

	private void initRunnableSend() {
		m_Send_Runnable = new Runnable() {

			// The loop exits when stopped with an empty queue, when the socket is gone after an
			// idle wait, or after the stop flush.
			public void run() {

				// Runs on after a stop while messages are queued, so that the flush below sends them.
				while (m_StopDatagram == false || m_Send_SPIT_Messages.size() > 0) {

					synchronized (m_Sync) {
						if (m_Send_SPIT_Messages.size() <= 0) {
							try {
								// Sleeps up to 2000 ms or until addSPITMessageToSend or
								// closeDatagramSocket calls notifyAll, then rechecks the socket
								// because a close may have cleared it.
								m_Sync.wait(2000);
							} catch (Exception e) {
							}
							if (m_DatagramSocket == null)
								break;
							if (m_DatagramSocket.isClosed() == true)
								break;
						}

						// When stopping, everything still queued is sent in one pass and the thread
						// ends; a send failure drops the rest of the queue.
						if (m_StopDatagram == true) {
							try {
								for (int intMessage = 0; intMessage < m_Send_SPIT_Messages.size(); intMessage++) {

									SPIT_Message o_SPIT_Message = m_Send_SPIT_Messages.get(intMessage);
									InetAddress o_InetAddress = m_Send_SPIT_Messages_InetAddress.get(intMessage);
									int intPort = m_Send_SPIT_Messages_Port.get(intMessage);
									byte[] o_DataBytes = o_SPIT_Message.getMessageBytes();
									if (o_DataBytes == null)
										continue;

									DatagramPacket o_DatagramPacket = new DatagramPacket(o_DataBytes, o_DataBytes.length, o_InetAddress, intPort);
									m_DatagramSocket.send(o_DatagramPacket);
								}
								m_Send_SPIT_Messages.clear();
								m_Send_SPIT_Messages_InetAddress.clear();
								m_Send_SPIT_Messages_Port.clear();
							} catch (Exception e) {
							}
							break;
						} else if (m_Send_SPIT_Messages.size() <= 0)
							continue;
					}

					// The head entry is sent in a second locked block; if a close sets the stop
					// flag in between, this entry still goes out and the next pass flushes the
					// rest.
					DatagramPacket o_DatagramPacket = null;

					// Sending under m_Sync keeps closeDatagramSocket from closing the socket
					// mid-send. A failed send is only logged and the entry is still removed, so
					// one bad datagram cannot stall the queue.
					synchronized (m_Sync) {
						if (m_Send_SPIT_Messages.size() > 0) {
							SPIT_Message o_SPIT_Message = m_Send_SPIT_Messages.get(0);
							InetAddress o_InetAddress = m_Send_SPIT_Messages_InetAddress.get(0);
							int intPort = m_Send_SPIT_Messages_Port.get(0);
							byte[] o_DataBytes = o_SPIT_Message.getMessageBytes();
							if (o_DataBytes != null) {
								o_DatagramPacket = new DatagramPacket(o_DataBytes, o_DataBytes.length, o_InetAddress, intPort);
								try {
									m_DatagramSocket.send(o_DatagramPacket);
								} catch (Exception e) {
									System.out.println("       SPIT_ClientSocket m_Send_Runnable sendDatagramm to: "
											+ o_InetAddress + " Error:");
									System.out.println("             " + e.getMessage());
								}
							}

							m_Send_SPIT_Messages.remove(0);
							m_Send_SPIT_Messages_InetAddress.remove(0);
							m_Send_SPIT_Messages_Port.remove(0);

							// Add message to Empty Messages for later use.
							SPIT_Message.addEmpty(o_SPIT_Message);
						}
					}
				}

				// Clear Messages
				synchronized (m_Sync) {
					// Drops whatever is left when the loop ended by break, such as after a failed
					// flush or a vanished socket.
					m_Send_SPIT_Messages.clear();
					m_Send_SPIT_Messages_InetAddress.clear();
					m_Send_SPIT_Messages_Port.clear();
				}

			}
		};
	}

	// ===============================================================

	private void initRunnableReceive() {
		m_Receive_Runnable = new Runnable() {

			public void run() {

				// One buffer of s_MAX_BYTES is reused for every packet, and each receive
				// overwrites it.
				byte[] o_BytesReceived = new byte[SPIT_Message.s_MAX_BYTES];

				while (m_StopDatagram == false) {

					synchronized (m_Sync) {
						// A missing or closed socket sets the stop flag; continue then re-tests
						// the while condition, which ends the loop.
						if (m_DatagramSocket == null || m_DatagramSocket.isClosed() == true) {
							m_StopDatagram = true;
							continue;
						}
					}

					DatagramPacket o_DatagramPacket = new DatagramPacket(o_BytesReceived, o_BytesReceived.length);

					try {
						// Blocks until a datagram arrives. Closing the socket from
						// closeDatagramSocket makes it throw, which sets the stop flag and ends
						// the loop, while a timeout only retries.
						m_DatagramSocket.receive(o_DatagramPacket);
					} catch (SocketTimeoutException e_SocketTimeoutException) {
						o_DatagramPacket = null;
						continue;
					} catch (Exception e) {
						m_StopDatagram = true;
						o_DatagramPacket = null;
					}

					if (o_DatagramPacket == null)
						continue;

					// Read once into a local so the null check and the hand-off below use the same
					// reference.
					SPIT_Client o_SPITClient = m_SPITClient;

					// ======================================
					// Check SPIT_Message
					// ======================================
					SPIT_Message o_SPIT_Message = new SPIT_Message(o_DatagramPacket.getData());
					// Datagrams whose header or OP part cannot be obtained are skipped, with a log
					// line when debugging is on.
					SPIT_Message.Header o_SPIT_Message_Header = o_SPIT_Message.getHeader();

					if (o_SPIT_Message_Header == null) {
						if (s_DEBUGON == true)
							System.out.println("SPIT_ClientSocket RunnableReceive ERROR SPIT_Message_Header is NULL");
						o_SPIT_Message = null;
						continue;
					}

					SPIT_Message.OPPart o_SPIT_Message_OPPart = o_SPIT_Message.getOPPart();
					if (o_SPIT_Message_OPPart == null) {
						if (s_DEBUGON == true)
							System.out.println("Error SPIT_ClientSocket RunnableReceive ERROR SPIT_Message_OPPart is NULL");
						o_SPIT_Message = null;
						continue;
					}

					if (o_SPITClient == null)
						continue;

					if (s_DEBUGON == true)
						System.out.println("<- Client receiveSPIT_Message OP " + o_SPIT_Message.getOPPart().getClass().getSimpleName());

					o_SPITClient.checkParseSPIT_Message(o_SPIT_Message);
				}
			}
		};
	}

	// ===============================================================

	public int getPort() {
		// Copying the field to a local keeps a concurrent close from nulling it between the check
		// and the call; returns 0 when no socket exists.
		DatagramSocket o_DatagramSocket = m_DatagramSocket;
		if (o_DatagramSocket == null)
			return 0;

		return o_DatagramSocket.getLocalPort();
	}

	/**
	 * Returns an empty string when there is no socket or local address, otherwise the cleaned
	 * local host address.
	 */
	public String getIPAddress() {
		DatagramSocket o_DatagramSocket = m_DatagramSocket;
		if (o_DatagramSocket == null)
			return "";

		InetAddress o_InetAddress = o_DatagramSocket.getLocalAddress();
		if (o_InetAddress == null)
			return "";

		return SPIT_Client.cleanIPAddress(o_InetAddress.getHostAddress());
	}

	/**
	 * Returns null when no socket is bound.
	 */
	public InetAddress getInetAddress() {
		DatagramSocket o_DatagramSocket = m_DatagramSocket;
		if (o_DatagramSocket == null)
			return null;

		return o_DatagramSocket.getLocalAddress();
	}

	/**
	 * Checks the message, the socket and that the message yields bytes, then queues it for the
	 * server set by connect. A true result means queued, not yet sent.
	 */
	public boolean sendSPIT_Message(SPIT_Message p_SPIT_Message) {

		if (p_SPIT_Message == null)
			return false;

		DatagramSocket o_DatagramSocket = m_DatagramSocket;
		if (o_DatagramSocket == null)
			return false;
		else if (o_DatagramSocket.isClosed() == true)
			return false;

		byte[] o_MessageBytes = p_SPIT_Message.getMessageBytes();
		if (o_MessageBytes == null)
			return false;

		if (s_DEBUGON == true)
			System.out.println("-> Client sendSPIT_Message OP " + p_SPIT_Message.getOPPart().getClass().getSimpleName());

		// Add message to send thread.
		return this.addSPITMessageToSend(p_SPIT_Message, m_ServerInetAddress, m_ServerPort);
	}

	// Only place where messages are queued for the send thread.
	private boolean addSPITMessageToSend(SPIT_Message p_SPIT_Message, InetAddress p_InetAddress, int p_Port) {

		if (p_SPIT_Message == null)
			return false;

		// Checking the stop flag under the same lock as the add means nothing enters the queue
		// once closeDatagramSocket has begun, when the send thread may already have flushed and
		// exited.
		synchronized (m_Sync) {
			if (m_StopDatagram == true)
				return false;
			else if (m_DatagramSocket == null)
				return false;
			else if (m_DatagramSocket.isClosed() == true)
				return false;

			m_Send_SPIT_Messages.add(p_SPIT_Message);
			m_Send_SPIT_Messages_InetAddress.add(p_InetAddress);
			m_Send_SPIT_Messages_Port.add(p_Port);

			// Wake up the send thread
			m_Sync.notifyAll();
			return true;
		}
	}

	/**
	 * Order matters: set the stop flag and wake the send thread, then wait up to 2000 ms for it to
	 * flush and exit, and only then close the socket. Joining first gives queued messages the
	 * chance to go out before the close.
	 */
	private void closeDatagramSocket() {

		synchronized (m_Sync) {
			m_StopDatagram = true;
			m_Sync.notifyAll();
		}

		try {
			if (m_SendThread != null)
				m_SendThread.join(2000);
		} catch (Exception e) {
		}

		m_SendThread = null;

		// Socket may be used concurrently by the send thread
		synchronized (m_Sync) {
			try {
				if (m_DatagramSocket != null)
					m_DatagramSocket.close();
			} catch (Exception e) {
			}

			m_DatagramSocket = null;
		}

		try {
			// The receive thread ends when the close above makes receive throw; it is joined so it
			// cannot stop the session of a following connect.
			if (m_ReceiveThread != null)
				m_ReceiveThread.join(2000);
		} catch (Exception e) {
		}

		m_ReceiveThread = null;
	}

	/**
	 * Returns false without a client, otherwise whatever SPIT_Client.sendMessage reports for the
	 * disconnect message.
	 */
	private boolean sendDisconnect() {

		if (m_SPITClient == null)
			return false;

		SPIT_Message o_SPIT_Message = SPIT_Message.createDisconnect();
		return SPIT_Client.sendMessage(o_SPIT_Message);
	}

	public InetAddress getServerInetAddress() {
		return m_ServerInetAddress;
	}

	/**
	 * Empty string when no server is set, as before connect or after a failed bind.
	 */
	public String getServerHostAddress() {
		if (m_ServerInetAddress == null)
			return "";
		return SPIT_Client.cleanIPAddress(m_ServerInetAddress.getHostAddress());
	}

	public int getServerPort() {
		return m_ServerPort;
	}

}
