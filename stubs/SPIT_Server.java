// Stand-in for the SPIT server, which can't be had here; not the real server. It binds the UDP port
// given on its command line on 127.0.0.1, prints the OP and sender of each SPIT_Message that arrives
// (so each Disconnect too), and answers each Connect with a Connect of its own that carries the
// sender's IP and port as server IP and port.
// Start: java -cp target/classes stubs/SPIT_Server.java <port>

import SPITLibraryPackage.SPIT_Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SPIT_Server {

	public static void main(String[] args) throws Exception {
		DatagramSocket o_DatagramSocket = new DatagramSocket(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
		System.out.println("SPIT_Server listening on " + o_DatagramSocket.getLocalSocketAddress());
		byte[] o_BytesReceived = new byte[SPIT_Message.s_MAX_BYTES];

		while (true) {
			DatagramPacket o_DatagramPacket = new DatagramPacket(o_BytesReceived, o_BytesReceived.length);
			o_DatagramSocket.receive(o_DatagramPacket);

			SPIT_Message.OPPart o_OPPart = new SPIT_Message(o_DatagramPacket.getData()).getOPPart();
			String stringOP = (o_OPPart == null) ? "unreadable message" : o_OPPart.getClass().getSimpleName();
			System.out.println("SPIT_Server <- " + stringOP + " from " + o_DatagramPacket.getSocketAddress());

			if (o_OPPart instanceof SPIT_Message.Connect) {
				SPIT_Message.Connect o_Connect = (SPIT_Message.Connect) o_OPPart;
				byte[] o_AnswerBytes = SPIT_Message.createConnect(InetAddress.getLocalHost().getHostName(), "SPIT_Server", o_Connect.getLoginName(), "",
						o_DatagramPacket.getAddress().getHostAddress(), o_DatagramPacket.getPort()).getMessageBytes();
				o_DatagramSocket.send(new DatagramPacket(o_AnswerBytes, o_AnswerBytes.length, o_DatagramPacket.getSocketAddress()));
			}
		}
	}

}
