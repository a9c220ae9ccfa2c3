/*
 * Holds one frame's sequence, physical, universe, length and channel data as plain fields set and
 * read through accessors, without checking that length matches the data array's size.
 */
package dradanix.packets;

public class ArtDmx {
	
	private int sequence;
	private int physical;
	private int universe;
	private int length;
	private int[] data;
	
	public void setSequence( int seq ) {
		sequence = seq;
	}
	
	public void setPhysical( int phys ) {
		physical = phys;
	}
	
	public int getPhysical( ) {
		return physical;
	}
	
	public void setUniverse( int uni ) {
		universe = uni;
	}
	
	public int getUniverse( ) {
		return universe;
	}
	
	public void setLength( int len ) {
		length = len;
	}
	
	public int getLength( ) {
		return length;
	}
	
	/**
	 * Keeps the caller's array itself, so later changes to it show through getData.
	 */
	public void setData( int[] dmx ) {
		data = dmx;
	}
	
	public int[] getData( ) {
		return data;
	}

}
