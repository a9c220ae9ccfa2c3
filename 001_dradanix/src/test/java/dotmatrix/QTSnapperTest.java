/*
 * Checks QTSnapper against movies written by Movies. Frames come in order and wrap back to the
 * first, a transform moves and scales the drawn frame, and a path that cannot be read gives black
 * frames.
 */
package dotmatrix;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class QTSnapperTest {
	
	/**
	 * Each channel may differ by up to 12, which allows for H.264 being lossy on pure colours.
	 */
	private static void assertColour(Color expected, int rgb){
		Color c = new Color(rgb);
		assertEquals(expected.getRed(), c.getRed(), 12);
		assertEquals(expected.getGreen(), c.getGreen(), 12);
		assertEquals(expected.getBlue(), c.getBlue(), 12);
	}
	
	@Test
	public void framesComeInTurnLoopAndTakeTheTransform() throws Exception {
		String movie = Movies.write("snapper/1-rgb.mov",
				new Color[] { Color.RED }, new Color[] { Color.GREEN }, new Color[] { Color.BLUE });
		QTSnapper snapper = new QTSnapper(movie, 4, 2);
		AffineTransform none = new AffineTransform();
		assertColour(Color.RED, snapper.getFrame(none, true).getRGB(3, 1));
		assertColour(Color.GREEN, snapper.getFrame(none, true).getRGB(3, 1));
		assertColour(Color.BLUE, snapper.getFrame(none, true).getRGB(0, 0));
		// A fourth call with next true finds no frame left, so getFrame seeks to frame 0 and red
		// comes back.
		assertColour(Color.RED, snapper.getFrame(none, true).getRGB(0, 0));
		
		// The same frame again, as Layer builds the transform: moved 2 pixels right, half as wide
		AffineTransform transform = new AffineTransform();
		transform.translate(2, 0);
		transform.scale(0.5, 1);
		// With next false the red frame is drawn again; translate 2 then scale 0.5 maps x from
		// 0..4 to 2..4, so columns 0 and 1 stay black.
		BufferedImage frame = snapper.getFrame(transform, false);
		assertColour(Color.BLACK, frame.getRGB(1, 0));
		assertColour(Color.RED, frame.getRGB(2, 0));
		assertColour(Color.RED, frame.getRGB(3, 1));
	}
	
	@Test
	public void aMovieItCannotReadGivesBlackFrames() throws Exception {
		QTSnapper snapper = new QTSnapper("snapper/none.mov", 4, 2);
		assertColour(Color.BLACK, snapper.getFrame(new AffineTransform(), true).getRGB(0, 0));
	}
}
