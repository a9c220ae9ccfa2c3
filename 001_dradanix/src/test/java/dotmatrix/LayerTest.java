package dotmatrix;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Arrays;

import org.junit.Test;

public class LayerTest {
	
	// The pixel's red, green and blue once its blue is near the value given
	private int[] waitFor(Layer layer, int blue) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (Math.abs(layer.getFrame()[0][2] - blue) > 3 && System.currentTimeMillis() < end){
			Thread.sleep(20);
		}
		Thread.sleep(200);
		return Arrays.copyOf(layer.getFrame()[0], 3);
	}
	
	@Test
	public void coloursSubtractThenIntensityScales() throws Exception {
		String[][] files = { null, { null, Movies.write("layer/1-magenta.mov", new Color[] { Color.MAGENTA }) } };
		// One pixel at (0, 0), red, green and blue on channels 0, 1 and 2 of universe index 0
		Layer layer = new Layer(new int[][] { { 0, 0, 0, 1, 2, 0 } }, 2, 2, 1, files);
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
		int[] out = waitFor(layer, 255);
		assertEquals(200, out[0], 3);
		assertEquals(0, out[1]);
		assertEquals(255, out[2], 3);
		
		// a fifth of what is left
		layer.setIntensity(51);
		layer.setYellow(205);
		out = waitFor(layer, 10);
		assertEquals(40, out[0], 2);
		assertEquals(0, out[1]);
		assertEquals(10, out[2], 2);
		
		// movie 2 is not in the library: the layer goes dark
		layer.setFile(2);
		assertArrayEquals(new int[] { 0, 0, 0 }, waitFor(layer, 0));
	}
}
