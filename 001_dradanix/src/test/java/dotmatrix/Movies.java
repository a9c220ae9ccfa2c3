package dotmatrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.jcodec.api.awt.AWTSequenceEncoder;

/**
 * Writes the tests' movies: H.264, made with JCodec.
 */
public class Movies {
	
	/**
	 * One frame for each array of colours, laid out as columns from left to right
	 * @return the movie's absolute path
	 */
	public static String write(String path, Color[]... frames) throws Exception {
		File file = new File(path);
		// The path must name a parent folder; folders that already exist are kept.
		file.getParentFile().mkdirs();
		// 25 frames per second.
		AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(file, 25);
		for (Color[] columns : frames){
			BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = image.createGraphics();
			for (int x = 0; x < columns.length; x++){
				g.setColor(columns[x]);
				// Columns are 32 / n pixels wide, so two columns are 16 pixels each.
				g.fillRect(x * 32 / columns.length, 0, 32 / columns.length, 16);
			}
			encoder.encodeImage(image);
		}
		encoder.finish();
		return file.getAbsolutePath();
	}
}
