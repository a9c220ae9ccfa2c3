package dotmatrix;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Arrays;

import org.junit.Test;

public class LayerTest {
	
	// Waits for pixel 0's red, green and blue to be those given
	private void expect(Layer layer, int red, int green, int blue) throws Exception {
		// Pixel 0 is polled every 20 ms and fails only after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		// Only the first three values of pixel 0 are compared: red, green and blue.
		int[] out = Arrays.copyOf(layer.getFrame()[0], 3);
		while (!Arrays.equals(new int[] { red, green, blue }, out)){
			assertTrue("pixel 0 is " + Arrays.toString(out), System.currentTimeMillis() < end);
			Thread.sleep(20);
			out = Arrays.copyOf(layer.getFrame()[0], 3);
		}
	}
	
	@Test(timeout = 60000)
	public void coloursSubtractThenIntensityScales() throws Exception {
		String[][] files = { null, { null, Movies.write("layer/1-magenta.mov", new Color[] { Color.MAGENTA }),
				Movies.write("layer/2-red.mov", new Color[] { Color.RED }) } };
		// Pixel 0 at (0, 0) on channels 0, 1 and 2 of universe index 0, pixel 1 off the grid at (-1, -1) on channels 3, 4 and 5
		Layer layer = new Layer(new int[][] { { 0, 0, 0, 1, 2, 0 }, { -1, -1, 3, 4, 5, 0 } }, 2, 2, 1, files);
		layer.setScaleX(128);
		layer.setScaleY(128);
		layer.setTranslateX(128);
		layer.setTranslateY(128);
		layer.setSpeed(100);
		layer.setIntensity(255);
		layer.setCyan(55);
		layer.setMagenta(5);
		layer.setFolder(1);
		layer.setFile(1);
		// Magenta (255, 0, 255) less cyan 55 gives red 200. Green is already 0, so magenta 5 takes
		// nothing.
		expect(layer, 200, 0, 255);
		// This keeps the returned array itself, so a later write into it would show.
		int[] handedOn = layer.getFrame()[0];
		// pixel 1 takes the grid's edge
		assertEquals(200, handedOn[3]);
		
		// a fifth of what is left
		layer.setIntensity(51);
		layer.setYellow(205);
		// Yellow 205 leaves blue 255 - 205 = 50. Intensity 51 is a fifth, so red 200 becomes 40
		// and blue 50 becomes 10.
		expect(layer, 40, 0, 10);
		// a frame handed on is not written again
		assertEquals(255, handedOn[2]);
		
		// speed 0 holds the frame, but it still moves, and another movie still shows
		layer.setSpeed(0);
		layer.setTranslateX(130);
		// Moved by 2 more, the picture no longer covers pixel 0.
		expect(layer, 0, 0, 0);
		layer.setTranslateX(128);
		expect(layer, 40, 0, 10);
		layer.setFile(2);
		// Red (255, 0, 0) less cyan 55 is 200, and a fifth of that is 40.
		expect(layer, 40, 0, 0);
		
		// movie 3 is not in the library: the layer goes dark
		layer.setFile(3);
		expect(layer, 0, 0, 0);
	}
}
