package dradanix;

import dradanix.packets.ArtDmx;
import dradanix.packets.ArtPoll;
import dradanix.packets.ArtPollReply;

import dotmatrix.Main;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Art-Net node on UDP port 6454. It copies ArtDmx data for one universe into Main.dmxIn, answers
 * ArtPoll, and broadcasts ArtDmx.
 */
public class DradaNixInterface extends Thread {
	private DatagramSocket socket = null;
	private boolean running = true;
	private String broadcastAddr = "";
	private InetAddress toAddr = null;
	private int universe = 0;
	private boolean gotFirstPacket = false;
	
	public DradaNixInterface( int uni ) 
		throws Exception {
		try{
			String myIp = "";
			InetAddress addresses[] = InetAddress.getAllByName( InetAddress.getLocalHost().getHostName() );
			String addrStr;
			
			// The last address starting with "10." or "2." wins if several match.
			for( InetAddress addr : addresses ) {
				addrStr = addr.getHostAddress();
				if( addrStr.startsWith( "10." ) || addrStr.startsWith( "2." ) ) {
					myIp = addrStr;
				}
			}
			// The dradanix.ip system property overrides the address picked from the host.
			myIp = System.getProperty( "dradanix.ip", myIp );
			
			if( myIp.equals( "" ) ) {
				throw new Exception("No Art-Net compatable IP interfaces found!");
			} else {
				socket = new DatagramSocket( 6454, InetAddress.getByName( myIp ) );
			}
						
			String classA = myIp.substring( 0, myIp.indexOf( "." ) );
			broadcastAddr = classA + ".255.255.255";
			toAddr = InetAddress.getByName( broadcastAddr );
			
			universe = uni;
			
			System.out.println("Listening on: " + myIp );
			System.out.println("Broadcasting DMX to: " + broadcastAddr );
			
		} catch( Exception e ) {
			throw( e );
		}
		
		// The thread starts only after every field is set; if setup throws, no thread runs.
		start();
	}
	
	/**
	 * Closing the socket first unblocks the pending receive with a SocketException, which run
	 * ignores, so the loop ends without a stack trace.
	 */
	public void kill() {
		socket.close();
		running = false;
	}
	
	public void run() {
		try {
			sendArtPollReply();
			doLoop();
		} catch( Exception e ) {
			if( ! ( e instanceof SocketException ) ) {
				e.printStackTrace();
			}
		}
	}
	
	private void sendArtPollReply()
		throws Exception {
		DatagramPacket packet = null;
		byte[] b = ArtPollReply.encode( socket.getLocalAddress() );
		
		packet = new DatagramPacket( b, b.length, toAddr, 6454 );
		socket.send( packet );
	}
	
	private void doLoop()
		throws Exception {
		byte buffer[] = new byte[1024];
		DatagramPacket packet = null;
		int[] dmx;
		Object dPacket = null;
		
		while( running ) {
			// The packet is recreated each pass so its length resets to the full buffer; the
			// buffer itself is reused.
			packet = new DatagramPacket( buffer, buffer.length );
			socket.receive( packet );
			dPacket = decode( packet.getData() );
						
			if( dPacket instanceof ArtPoll ) {
				sendArtPollReply();
			} else if( dPacket instanceof ArtDmx ) {				
				// ArtDmx for other universes is dropped.
				if( ( ( ArtDmx ) dPacket ).getUniverse() == universe ) {
					if( ! gotFirstPacket ) {
						gotFirstPacket = true;
						System.out.println( "DMX Input being recieved from: " +
							packet.getAddress().getHostAddress() );
					}
					dmx = ( ( ArtDmx ) dPacket ).getData();
					
					// Only the overlapping slots are copied, so a short frame leaves the higher
					// channels unchanged.
					int count = Math.min( dmx.length, Main.dmxIn.length );
					for( int i = 0; i < count; i++ ) {
						if( dmx[ i ] != Main.dmxIn[ i ] ) {
							Main.dmxIn[ i ] = dmx[ i ];	
						}
					}
				}
			}
		}
	}
	
	public void sendPacket( Object obj ) 
		throws Exception {
		DatagramPacket packet = null;
		byte[] b = encode( obj );
		
		// encode returns an empty array for anything but ArtDmx.
		if( b.length == 0 ) {
			throw new Exception( "invalid packet" );
		}
		
		packet = new DatagramPacket( b, b.length, toAddr, 6454 );
		socket.send( packet );
	}
	
	/**
	 * Returns null for a bad header or any opcode other than ArtPoll or ArtDmx. Callers must
	 * handle null.
	 */
	public Object decode( byte[] array ) {
		int opCode;
		int protoVer;
		Object obj = null;
		
		if( array.length >= 18 &&
			array[ 0 ] == 65 && array[ 1 ] == 114 && array[ 2 ] == 116 && array[ 3 ] == 45 &&
			array[ 4 ] == 78 && array[ 5 ] == 101 && array[ 6 ] == 116 && array[ 7 ] == 0) {
			// The opcode is little-endian (low byte first): bytes 0x00, 0x50 give 0x5000.
			opCode = array[ 8 ] + ( array[ 9 ] << 8 );
			protoVer = array[ 11 ] + ( array[ 10 ] << 8 );
			int len;
			int dmx[];
			
			if( opCode == 0x2000 ) { obj = new ArtPoll(); }			
			
			if( opCode == 0x5000 ) {
				obj = new ArtDmx();
				( ( ArtDmx ) obj ).setSequence( array[ 12 ] );
				( ( ArtDmx ) obj ).setPhysical( array[ 13 ] );
				//	Bytes are signed; mask them before combining
				( ( ArtDmx ) obj ).setUniverse( ( array[ 14 ] & 0xFF ) + ( ( array[ 15 ] & 0xFF ) << 8 ) );
				len = ( ( array[ 16 ] & 0xFF ) << 8 ) + ( array[ 17 ] & 0xFF );
				// The clamp keeps the copy loop inside the array. Here the array is the whole
				// 1024-byte receive buffer, so len is at most 1006.
				len = Math.min( len, array.length - 18 );
				( ( ArtDmx ) obj ).setLength( len );
				
				dmx = new int[ len ];
				for( int i = 0; i < len; i++ ) {
					dmx[ i ] = DradaNixUtils.toInt( array[ i + 18 ] );					
				}
				( ( ArtDmx ) obj ).setData( dmx );
			}
			
		} else {
			System.out.println("Garbage Data, Ignoring");
		}
		
		return obj;
	}
	
	public byte[] encode( Object packet ) {
		
		byte array[] = new byte[0];
		int uni;
		int len;
		int tmpData[];
		
		if( packet instanceof ArtDmx ) {
			// Data must hold at least getLength() values, or the copy loop below runs past its
			// end.
			array = new byte[ 18 + ( ( ArtDmx ) packet ).getLength() ];
			
			//	Set the header string
			array[ 0 ] = 65;
			array[ 1 ] = 114;
			array[ 2 ] = 116;
			array[ 3 ] = 45;
			array[ 4 ] = 78;
			array[ 5 ] = 101;
			array[ 6 ] = 116;
			array[ 7 ] = 0;
			
			//	OpCode
			array[ 8 ] = 0;
			// Opcode 0x5000 (80 is 0x50), low byte first, matching decode.
			array[ 9 ] = 80;
			
			//	Protocol Version
			array[ 10 ] = 0;
			array[ 11 ] = 14;
			
			//	Sequence
			array[ 12 ] = 0;
			
			//	Physical
			array[ 13 ] = ( byte ) ( ( ArtDmx ) packet ).getPhysical();
			
			//	Universe
			uni = ( ( ArtDmx ) packet ).getUniverse();
			array[ 14 ] = ( byte ) ( uni & 0xFF );
			// Universe goes low byte first, but length goes high byte first: 512 becomes 0x02,
			// 0x00.
			array[ 15 ] = ( byte ) ( uni >> 0x08 );
			
			//	Length of data field
			len = ( ( ArtDmx ) packet ).getLength();
			array[ 16 ] = ( byte ) ( len >> 0x08 );
			array[ 17 ] = ( byte ) ( len & 0xFF );
			
			//	Actual DMX data, finally.
			tmpData = ( ( ArtDmx ) packet ).getData();
			for( int x = 18; x < array.length; x++ ) {
				// The byte cast keeps the low 8 bits, so 255 goes out as 0xFF.
				array[ x ] = ( byte ) tmpData[ x - 18 ];
			}
			
		}
		
		return array;
	}

}
