/*
 * Declares a thread subclass holding an unset datagram socket field, whose run body is empty, so a
 * started thread ends at once.
 */
package dradanix;

import java.net.DatagramSocket;

public class DradaNixIn extends Thread {
	private DatagramSocket socket = null;

	public void run() {
	}

}
