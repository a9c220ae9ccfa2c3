/*
 * Builds a fixed reply packet as a byte array from a host's dotted IPv4 address. The instance
 * fields and setters mirror the packet's layout, but encode is static and never reads them.
 * Instead it fills a buffer from constants, three text strings and the four parsed address octets.
 * Any exception while parsing the address is printed, and null is returned.
 */
package dradanix.packets;

import java.net.InetAddress;

public class ArtPollReply {
	
	private int[] id = new int[ 8 ];
	private int opCode;
	private int[] ipAddress = new int[ 4 ];
	private int port;
	private int versInfoH, versInfo;
	private int subSwitchH, subSwitch;
	private int oemH, oem;
	private int ubea;
	private int status;
	private int estaMan;
	private int[] shortName = new int[ 18 ];
	private int[] longName = new int[ 64 ];
	private int[] nodeReport = new int[ 64 ];
	private int numPortsH, numPorts;
	private int[] portTypes = new int[ 4 ];
	private int[] goodInput = new int[ 4 ];
	private int[] goodOutput = new int[ 4 ];
	private int[] swin = new int[ 4 ];
	private int[] swout = new int[ 4 ];
	private int swVideo;
	private int swMacro;
	private int swRemote;
	private int[] spare = new int[ 3 ];
	private int style;
	private int macU;
	private int macV;
	private int macW;
	private int macX;
	private int macY;
	private int macZ;
	private int[] filler = new int[ 32 ];
	
	public void setIpAddress( String address ) {
		;
	}
	
	public void setStatus( int indicator, int uapa, int firmware, int rdm, int ubea ) {
		;
	}
	
	public void setShortName( String name ) {
		;
	}
	
	public void setLongName( String name ) {
		;
	}
	
	public void setNodeReport( String name ) {
		;
	}
	
	public void setPorts( int ports ) {
		;
	}
	
	public void setPortType( int port, boolean canOutput, boolean canInput, int type ) {
		;
	}
	
	public void setGoodInput( int port, boolean dataReceived, boolean incDmxTest,
		boolean incDmxSip, boolean incDmxText, boolean isDisabled, boolean errors ) {
		;
	}
	
	public void setGoodOutput( int port, boolean isTrans, boolean incDmxTest,
		boolean incDmxSip, boolean incDmxText, boolean isMerging, boolean shorted, boolean mergeLtp) {
		;
	}
	
	/**
	 * Returns the whole 1024-byte buffer, with every byte not written here left at zero. Returns
	 * null if the address text is not dotted-quad.
	 */
	public static byte[] encode( InetAddress address ) {
		
		try {
			String myIp = address.getHostAddress();
			int oct1, oct2, oct3, oct4;
			int firstDot = myIp.indexOf( "." );
			int secondDot = myIp.indexOf( ".", firstDot + 1 );
			int thirdDot = myIp.indexOf( ".", secondDot + 1 );
			
			oct1 = Integer.parseInt( myIp.substring( 0, firstDot ) );
			oct2 = Integer.parseInt( myIp.substring( firstDot + 1, secondDot ) );
			oct3 = Integer.parseInt( myIp.substring( secondDot + 1, thirdDot ) );
			oct4 = Integer.parseInt( myIp.substring( thirdDot + 1, myIp.length() ) );
			
			// Java zero-fills new arrays, so the gap bytes such as 197 and 198 need no explicit
			// write.
			byte b[] = new byte[ 1024 ];
			
			b[ 0 ] = 65;
			b[ 1 ] = 114;
			b[ 2 ] = 116;
			b[ 3 ] = 45;
			b[ 4 ] = 78;
			b[ 5 ] = 101;
			b[ 6 ] = 116;
			b[ 7 ] = 0;
			b[ 8 ] = 0;
			b[ 9 ] = 33;
			// The byte cast keeps the low eight bits, so 192 becomes -64 but still carries the bit
			// pattern 0xC0.
			b[ 10 ] = ( byte ) oct1;
			b[ 11 ] = ( byte ) oct2;
			b[ 12 ] = ( byte ) oct3;
			b[ 13 ] = ( byte ) oct4;
			// Low byte first, so the two bytes read together as 0x1936, which is 6454.
			b[ 14 ] = 0x36; //	Port lo
			b[ 15 ] = 0x19; //	Port hi
			b[ 16 ] = 0;
			b[ 17 ] = 14;
			b[ 18 ] = 0;
			b[ 19 ] = 0; //	Subswitch
			b[ 20 ] = 0;
			b[ 21 ] = -1; //	OS
			b[ 22 ] = 0;
			b[ 23 ] = -16; //	OEM
			b[ 24 ] = 76; //	L
			b[ 25 ] = 83; //	S
			
			String name = "LJB2of3 DradaNix";
			int x;
			// Each string is copied one char to one byte from its field start (26, 44, 108). Its
			// zero terminator must fall inside its 18-, 64- or 64-byte field. The 16-character
			// name ends at 42, before the long name at 44. Longer text would silently overwrite
			// the next field.
			for( x = 0; x < name.length(); x++ ) {
				b[ 26 + x ] = ( byte ) name.charAt( x );
			}
			b[ 26 + x ] = 0;
			
			name = "LJB2of3 v1.0 DradaNix Input";
			for( x = 0; x < name.length(); x++ ) {
				b[ 44 + x ] = ( byte ) name.charAt( x );
			}
			b[ 44 + x ] = 0;
			
			name = "#0001 [0001] Node is running correctly, have a nice day";
			for( x = 0; x < name.length(); x++ ) {
				b[ 108 + x ] = ( byte ) name.charAt( x );
			}
			b[ 108 + x ] = 0;
			
			b[ 172 ] = 0;
			b[ 173 ] = 1; //	Num Ports
			// -128 is 0x80, only the top bit set.
			b[ 174 ] = -128; //	Port Types 1( Port 0 )
			b[ 175 ] = 0; //	Port Types 1( Port 1 )
			b[ 176 ] = 0; //	Port Types 1( Port 2 )
			b[ 177 ] = 0; //	Port Types 1( Port 3 )
			b[ 178 ] = 0; //	Good Input 1( Port 0 )
			b[ 179 ] = 0; //	Good Input 1( Port 1 )
			b[ 180 ] = 0;
			b[ 181 ] = 0; //	Good Input 1( Port 3 )
			b[ 182 ] = -128; //	Good Output 1( Port 0 )
			b[ 183 ] = 0; //	Good Output 1( Port 1 )
			b[ 184 ] = 0; //	Good Output 1( Port 2 )
			b[ 185 ] = 0; //	Good Output 1( Port 3 )
			b[ 186 ] = 0; //	SwIn( Port 0 )
			b[ 187 ] = 0; //	SwIn( Port 1 )
			b[ 188 ] = 0; //	SwIn( Port 2 )
			b[ 189 ] = 0; //	SwIn( Port 3 )
			b[ 190 ] = 0; //	SwOut( Port 0 )
			b[ 191 ] = 0; //	SwOut( Port 1 )
			b[ 192 ] = 0; //	SwOut( Port 2 )
			b[ 193 ] = 0; //	SwOut( Port 3 )
			b[ 194 ] = 0; //	SwVideo
			b[ 195 ] = 0; //	SwMacro
			b[ 196 ] = 0; //	SwRemote
			b[ 199 ] = 0;
			b[ 200 ] = 0; //	Style
			b[ 201 ] = -112; //	MAC address bytes
			b[ 202 ] = -106;
			b[ 203 ] = -68;
			b[ 204 ] = 35;
			b[ 205 ] = 43;
			
			return b;
		} catch( Exception e ) {
			// The stack trace goes to standard error, and control falls through to return null, so
			// callers must check for null.
			e.printStackTrace();
		}
		return null;
	}

}
