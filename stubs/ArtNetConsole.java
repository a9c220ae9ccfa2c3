/*
 * Stand-in for a lighting console and an LED node, to drive the .Matrix server and watch its output.
 * Not part of .Matrix: written from the Art-Net layout as dradanix.DradaNixInterface reads and writes it.
 *
 * java stubs/ArtNetConsole.java SERVER-IP UNIVERSE CHANNEL=VALUE...
 * Sends an ArtPoll and one ArtDmx frame of 512 channels (numbered from 1) on UNIVERSE to SERVER-IP:6454,
 * then listens for two seconds on the server's broadcast address and prints what it hears.
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.TreeMap;

public class ArtNetConsole {
	
	public static void main( String[] args ) throws Exception {
		InetAddress server = InetAddress.getByName( args[ 0 ] );
		int universe = Integer.parseInt( args[ 1 ] );
		String broadcast = args[ 0 ].substring( 0, args[ 0 ].indexOf( "." ) ) + ".255.255.255";
		
		DatagramSocket listen = new DatagramSocket( 6454, InetAddress.getByName( broadcast ) );
		DatagramSocket send = new DatagramSocket();
		
		byte[] poll = header( 0x2000, 14 );
		send.send( new DatagramPacket( poll, poll.length, server, 6454 ) );
		
		byte[] dmx = header( 0x5000, 18 + 512 );
		dmx[ 14 ] = ( byte ) ( universe & 0xFF );
		dmx[ 15 ] = ( byte ) ( universe >> 8 );
		dmx[ 16 ] = ( byte ) ( 512 >> 8 );
		dmx[ 17 ] = 0;
		for( int i = 2; i < args.length; i++ ) {
			String[] cv = args[ i ].split( "=" );
			dmx[ 17 + Integer.parseInt( cv[ 0 ] ) ] = ( byte ) Integer.parseInt( cv[ 1 ] );
		}
		send.send( new DatagramPacket( dmx, dmx.length, server, 6454 ) );
		
		//	Last frame heard on each universe
		TreeMap<Integer, byte[]> frames = new TreeMap<Integer, byte[]>();
		long end = System.currentTimeMillis() + 2000;
		byte[] buffer = new byte[ 1024 ];
		while( System.currentTimeMillis() < end ) {
			DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
			listen.setSoTimeout( ( int ) Math.max( 1, end - System.currentTimeMillis() ) );
			try {
				listen.receive( packet );
			} catch( SocketTimeoutException e ) {
				break;
			}
			if( packet.getLength() < 18 || ! new String( buffer, 0, 8, "US-ASCII" ).equals( "Art-Net\0" ) ) {
				continue;
			}
			int opCode = ( buffer[ 8 ] & 0xFF ) + ( ( buffer[ 9 ] & 0xFF ) << 8 );
			if( opCode == 0x2100 ) {
				int len = 0;
				while( len < 18 && buffer[ 26 + len ] != 0 ) {
					len++;
				}
				System.out.println( "ArtPollReply from " + packet.getAddress().getHostAddress() + ": "
					+ new String( buffer, 26, len, "US-ASCII" ) );
			} else if( opCode == 0x5000 ) {
				int uni = ( buffer[ 14 ] & 0xFF ) + ( ( buffer[ 15 ] & 0xFF ) << 8 );
				int len = Math.min( ( ( buffer[ 16 ] & 0xFF ) << 8 ) + ( buffer[ 17 ] & 0xFF ), packet.getLength() - 18 );
				byte[] data = new byte[ len ];
				System.arraycopy( buffer, 18, data, 0, len );
				frames.put( uni, data );
			}
		}
		
		for( int uni : frames.keySet() ) {
			StringBuilder line = new StringBuilder( "Universe " + uni + ":" );
			byte[] data = frames.get( uni );
			for( int i = 0; i < data.length; i++ ) {
				if( data[ i ] != 0 ) {
					line.append( " " + ( i + 1 ) + "=" + ( data[ i ] & 0xFF ) );
				}
			}
			System.out.println( line );
		}
		listen.close();
		send.close();
	}
	
	//	"Art-Net", a zero byte, OpCode low byte first, protocol version 14
	private static byte[] header( int opCode, int length ) {
		byte[] b = new byte[ length ];
		System.arraycopy( "Art-Net".getBytes(), 0, b, 0, 7 );
		b[ 8 ] = ( byte ) ( opCode & 0xFF );
		b[ 9 ] = ( byte ) ( opCode >> 8 );
		b[ 11 ] = 14;
		return b;
	}
}
