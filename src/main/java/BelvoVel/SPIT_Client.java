package BelvoVel;

import SPITLibraryPackage.SPIT_ClientInterface;
import SPITLibraryPackage.SPIT_Message;

import java.net.InetAddress;

/**
 * Owner of the link to the SPIT server: creates the SPIT_ClientSocket, sends through it and checks
 * each message it receives.
 */
public class SPIT_Client implements SPIT_ClientInterface {

	// The client whose socket SPIT_Client.sendMessage sends through.
	static private SPIT_Client s_SPIT_Client = null;

	private String m_Name;
	private SPIT_ClientSocket m_SPIT_ClientSocket;
	private int m_MessageNumberReceived;

	// ===============================================================

	public SPIT_Client(String p_Name) {
		super();
		m_Name = p_Name;
		m_MessageNumberReceived = 0;
		m_SPIT_ClientSocket = new SPIT_ClientSocket(this);
		// The newest client replaces any earlier one as the target of the static sendMessage.
		s_SPIT_Client = this;
	}

	/**
	 * Connects to the server named by args (host, port, login name, password), stays until standard
	 * input ends, then disconnects.
	 */
	public static void main(String[] args) throws Exception {
		SPIT_Client o_SPIT_Client = new SPIT_Client(args[2]);
		// args[2] serves as both the client name and the login name.
		o_SPIT_Client.m_SPIT_ClientSocket.connect(InetAddress.getByName(args[0]), Integer.parseInt(args[1]), null, 0, args[2], args[3]);

		// Blocks until standard input reaches end of stream; the bytes read are discarded.
		while (System.in.read() >= 0) {
		}

		o_SPIT_Client.m_SPIT_ClientSocket.disconnect();
	}

	static public boolean sendMessage(SPIT_Message p_SPIT_Message) {
		// Read once, so the null check and the send use the same client.
		SPIT_Client o_SPIT_Client = s_SPIT_Client;
		if (o_SPIT_Client == null)
			return false;
		return o_SPIT_Client.m_SPIT_ClientSocket.sendSPIT_Message(p_SPIT_Message);
	}

	// Drops a leading '/' and an IPv6 zone ('%...').
	static public String cleanIPAddress(String p_IPAddress) {
		String stringIPAddress = p_IPAddress;
		if (stringIPAddress.startsWith("/") == true)
			stringIPAddress = stringIPAddress.substring(1);
		int intZone = stringIPAddress.indexOf('%');
		if (intZone >= 0)
			stringIPAddress = stringIPAddress.substring(0, intZone);
		return stringIPAddress;
	}

	public SPIT_ClientSocket getSPIT_ClientSocket() {
		return m_SPIT_ClientSocket;
	}

	public String getName() {
		return m_Name;
	}

	public String getClientComputerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// An unresolvable local host gives an empty name, not an exception.
			return "";
		}
	}

	public synchronized void resetMessageNumberReceived() {
		m_MessageNumberReceived = 0;
	}

	// A message whose number is not above the last one received since the reset is dropped.
	public synchronized void checkParseSPIT_Message(SPIT_Message p_SPIT_Message) {
		int intMessageNumber = p_SPIT_Message.getHeader().getMessageNumber();
		// Equal numbers are stale too: after 5, a repeated 5 or a 3 is dropped and a 6 is kept.
		// After a reset to 0, any positive number is kept.
		if (intMessageNumber <= m_MessageNumberReceived) {
			if (SPIT_ClientSocket.s_DEBUGON == true)
				System.out.println("SPIT_Client checkParseSPIT_Message DROPPED MessageNumber " + intMessageNumber + " <= " + m_MessageNumberReceived);
			return;
		}
		m_MessageNumberReceived = intMessageNumber;

		// Only a fresh Connect reports the link as connected; a stale one has already returned
		// above.
		if (p_SPIT_Message.getOPPart() instanceof SPIT_Message.Connect)
			m_SPIT_ClientSocket.connected();
	}

}
