/*
 * Builds, numbers, serializes and parses the datagrams of the SPIT protocol. createConnect and
 * createDisconnect go through create, which takes the next number from one counter shared by every
 * message in the process and reuses an instance handed back by addEmpty. getMessageBytes writes
 * the header and OP fields in DataOutputStream form. The byte[] constructor reads the same layout
 * back from a received buffer and leaves parts null rather than throwing. The pool, the counter
 * and addEmpty's clearing are all changed only under the lock on s_EmptyMessages.
 */
package SPITLibraryPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One SPIT datagram: a header (SPIT mark, message number, OP code) followed by the fields of its OP
 * part.
 */
public class SPIT_Message {

	/**
	 * Also the size receivers give their buffers; getMessageBytes refuses anything larger, so a
	 * datagram never gets cut short by such a buffer.
	 */
	static public final int s_MAX_BYTES = 512;
	static private final int s_MARK = 0x53504954;
	static private final byte s_OP_CONNECT = 1;
	static private final byte s_OP_DISCONNECT = 2;

	/**
	 * Last number handed out, so the first message created gets 1.
	 */
	static private int s_MessageNumber = 0;
	/**
	 * Emptied messages; create takes the last one added first.
	 */
	static private final ArrayList<SPIT_Message> s_EmptyMessages = new ArrayList<SPIT_Message>();

	private Header m_Header;
	private OPPart m_OPPart;

	// ===============================================================

	static public class Header {
		private final int m_MessageNumber;

		Header(int p_MessageNumber) {
			m_MessageNumber = p_MessageNumber;
		}

		public int getMessageNumber() {
			return m_MessageNumber;
		}
	}

	static public class OPPart {
		private final byte m_OPCode;

		OPPart(byte p_OPCode) {
			m_OPCode = p_OPCode;
		}

		/**
		 * Writes the fields after the OP code. This base version writes none, so a Disconnect
		 * datagram is just the 9 header bytes: 4 for the mark, 4 for the number and 1 for the OP
		 * code.
		 */
		void write(DataOutputStream p_DataOutputStream) throws IOException {
		}
	}

	static public class Connect extends OPPart {
		private final String m_ClientComputerName;
		private final String m_ClientName;
		private final String m_LoginName;
		private final String m_LoginPassword;
		private final String m_ServerIP;
		private final int m_ServerPort;

		Connect(String p_ClientComputerName, String p_ClientName, String p_LoginName, String p_LoginPassword, String p_ServerIP, int p_ServerPort) {
			super(s_OP_CONNECT);
			m_ClientComputerName = p_ClientComputerName;
			m_ClientName = p_ClientName;
			m_LoginName = p_LoginName;
			m_LoginPassword = p_LoginPassword;
			m_ServerIP = p_ServerIP;
			m_ServerPort = p_ServerPort;
		}

		void write(DataOutputStream p_DataOutputStream) throws IOException {
			p_DataOutputStream.writeUTF(m_ClientComputerName);
			p_DataOutputStream.writeUTF(m_ClientName);
			p_DataOutputStream.writeUTF(m_LoginName);
			p_DataOutputStream.writeUTF(m_LoginPassword);
			p_DataOutputStream.writeUTF(m_ServerIP);
			p_DataOutputStream.writeInt(m_ServerPort);
		}

		public String getClientName() {
			return m_ClientName;
		}

		public String getLoginName() {
			return m_LoginName;
		}
	}

	static public class Disconnect extends OPPart {
		Disconnect() {
			super(s_OP_DISCONNECT);
		}
	}

	// ===============================================================

	private SPIT_Message() {
	}

	/**
	 * Parses a received datagram; p_Bytes may be longer than the message. Header or OP part stay null
	 * when they can't be read.
	 */
	public SPIT_Message(byte[] p_Bytes) {
		try {
			DataInputStream o_DataInputStream = new DataInputStream(new ByteArrayInputStream(p_Bytes));
			// A wrong mark leaves both parts null. A read past the end of p_Bytes throws
			// EOFException, which the catch below swallows, so a short buffer keeps whatever parts
			// were set before the failing read.
			if (o_DataInputStream.readInt() != s_MARK)
				return;
			m_Header = new Header(o_DataInputStream.readInt());

			// An OP code that is neither value leaves the header set and the OP part null.
			byte byteOPCode = o_DataInputStream.readByte();
			if (byteOPCode == s_OP_CONNECT)
				m_OPPart = new Connect(o_DataInputStream.readUTF(), o_DataInputStream.readUTF(), o_DataInputStream.readUTF(),
						o_DataInputStream.readUTF(), o_DataInputStream.readUTF(), o_DataInputStream.readInt());
			else if (byteOPCode == s_OP_DISCONNECT)
				m_OPPart = new Disconnect();
		} catch (Exception e) {
		}
	}

	static public SPIT_Message createConnect(String p_ClientComputerName, String p_ClientName, String p_LoginName, String p_LoginPassword, String p_ServerIP,
			int p_ServerPort) {
		return create(new Connect(p_ClientComputerName, p_ClientName, p_LoginName, p_LoginPassword, p_ServerIP, p_ServerPort));
	}

	static public SPIT_Message createDisconnect() {
		return create(new Disconnect());
	}

	// Reuses a message kept by addEmpty before making a new one.
	static private SPIT_Message create(OPPart p_OPPart) {
		synchronized (s_EmptyMessages) {
			SPIT_Message o_SPIT_Message;
			if (s_EmptyMessages.size() > 0)
				o_SPIT_Message = s_EmptyMessages.remove(s_EmptyMessages.size() - 1);
			else
				o_SPIT_Message = new SPIT_Message();
			s_MessageNumber++;
			o_SPIT_Message.m_Header = new Header(s_MessageNumber);
			o_SPIT_Message.m_OPPart = p_OPPart;
			return o_SPIT_Message;
		}
	}

	// Empties a sent message and keeps it for create; one already empty is not kept twice.
	static public void addEmpty(SPIT_Message p_SPIT_Message) {
		synchronized (s_EmptyMessages) {
			// The null OP part check also skips a message parsed with an unknown OP code.
			if (p_SPIT_Message == null || p_SPIT_Message.m_OPPart == null)
				return;
			p_SPIT_Message.m_Header = null;
			p_SPIT_Message.m_OPPart = null;
			s_EmptyMessages.add(p_SPIT_Message);
		}
	}

	public Header getHeader() {
		return m_Header;
	}

	public OPPart getOPPart() {
		return m_OPPart;
	}

	/**
	 * The datagram bytes, or null for an emptied message or one longer than the 512 bytes a receiver reads.
	 */
	public byte[] getMessageBytes() {
		// Each field is read once into a local, so an addEmpty on another thread between the check
		// and the writes can't turn them null here.
		Header o_Header = m_Header;
		OPPart o_OPPart = m_OPPart;
		if (o_Header == null || o_OPPart == null)
			return null;

		try {
			ByteArrayOutputStream o_ByteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream o_DataOutputStream = new DataOutputStream(o_ByteArrayOutputStream);
			o_DataOutputStream.writeInt(s_MARK);
			o_DataOutputStream.writeInt(o_Header.getMessageNumber());
			o_DataOutputStream.writeByte(o_OPPart.m_OPCode);
			o_OPPart.write(o_DataOutputStream);
			// Checked after writing, since only then is the length known. A 600-character computer
			// name alone takes 602 bytes, so that message gives null. Text over 65535 encoded
			// bytes makes writeUTF throw, and that also gives null.
			if (o_DataOutputStream.size() > s_MAX_BYTES)
				return null;
			return o_ByteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

}
