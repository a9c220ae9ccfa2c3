package dotmatrix;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

/**
 * Takes frames from a movie, scaled to the grid
 * Movies are decoded with JCodec (H.264 in .mov or .mp4) where QuickTime was used
 */
public class QTSnapper {
	
	private FrameGrab grab;
	private Picture picture;
	private int gridWidth;
	private int gridHeight;
	
	public QTSnapper(String path, int width, int height){
		gridWidth = width;
		gridHeight = height;
		try{
			// When the movie cannot be opened, grab stays null and every later getFrame gives a
			// black frame.
			grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(path)));
		}catch (Exception e){
			// Black frames from now on
			e.printStackTrace();
			grab = null;
		}
	}
	
	/**
	 * The movie's next frame (or the last one again), looping at its end
	 */
	public BufferedImage getFrame(AffineTransform transform, boolean next){
		// A new TYPE_INT_RGB image is all black, so it is returned as it is when there is no movie
		// to draw.
		BufferedImage frame = new BufferedImage(gridWidth, gridHeight, BufferedImage.TYPE_INT_RGB);
		if (grab == null){
			return frame;
		}
		try{
			// With next false the held picture is drawn again, but the first call still decodes
			// one.
			if (next || picture == null){
				picture = grab.getNativeFrame();
			}
			// A null picture here means the movie is past its last frame, so it is read again from
			// frame 0.
			if (picture == null){
				grab.seekToFramePrecise(0);
				picture = grab.getNativeFrame();
			}
			Graphics2D g = frame.createGraphics();
			g.setTransform(transform);
			g.drawImage(AWTUtil.toBufferedImage(picture), 0, 0, gridWidth, gridHeight, null);
			g.dispose();
		}catch (Exception e){
			e.printStackTrace();
			// Any decode or draw error turns all later frames black.
			grab = null;
		}
		return frame;
	}
}
