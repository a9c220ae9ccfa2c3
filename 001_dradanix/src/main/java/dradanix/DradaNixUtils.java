package dradanix;

public class DradaNixUtils {
	
	//	The byte's unsigned value, 0 to 255
	public static int toInt( byte b ) {
		return b & 0xFF;
	}

}
