/*
 * Interface for a DMX plugin: initialise, then set or read channel values.
 */
package dorravex;

public interface DmxPlugin {

	public void initPlugin();
	
	public void setChannel(int address, int value);
	
	public int getChannel(int address);

}
