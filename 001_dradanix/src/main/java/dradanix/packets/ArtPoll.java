/*
 * Stores one integer talk-to-me value, written and read through a plain setter and getter.
 */
package dradanix.packets;

public class ArtPoll {
	
	private int talkToMe;
	
	public void setTalkToMe( int ttm ) {
		talkToMe = ttm;
	}
	
	public int getTalkToMe( ) {
		return talkToMe;
	}

}
