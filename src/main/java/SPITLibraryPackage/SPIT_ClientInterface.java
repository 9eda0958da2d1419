package SPITLibraryPackage;

/**
 * What SPIT_ClientSocket needs of the client that owns it.
 */
public interface SPIT_ClientInterface {

	/**
	 * In SPIT_Client, after this any positive message number is accepted.
	 */
	public void resetMessageNumberReceived();

	public String getClientComputerName();

	public String getName();

}
