/*
 * Turns video frames into DMX levels for a fixed list of pixels, on its own thread. The
 * constructor clamps the pixel coordinates, allocates one 512-slot row per universe and starts the
 * thread. run then loops forever: it reloads the video when the folder or file changed, builds a
 * transform from the translate and scale values, samples the image at each pixel, applies the CMY
 * and intensity values and publishes a copied frame. Setter values are read by the loop on its
 * next cycle, and getFrame waits while a cycle is in progress.
 */
package dotmatrix;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * This Combines Snapshots with Time based effects
 */
public class Layer extends Thread{
	
	// Pixel Numbers
	// 0: X coord in uncompressed image
	// 1: Y coord in uncompressed image
	// 2: Addr of red channel (absolute)
	// 3: Addr of green channel (absolute)
	// 4: Addr of blue channel (absolute)
	// 5: Universe index
	private int[][] pix;
	
	/**
	 * Source of frames for the current video; null when no valid folder and file is selected,
	 * which makes run zero this layer's pixels.
	 */
	private QTSnapper snapper;
	private int gridWidth;
	private int gridHeight;
	
	// Data out
	private int[][] dmxOut;
	// The last finished frame, a copy that is not written again
	private volatile int[][] frame;
	/**
	 * True while run is computing a cycle; getFrame polls it so callers do not read a half-built
	 * frame.
	 */
	private volatile boolean locked;
	/**
	 * Raised by setFolder or setFile when either value changes; run then calls loadVideo on the
	 * layer thread, and loadVideo clears it.
	 */
	private boolean newFile;
	/**
	 * Last frame fetched, reused between cycles while speed is 0 and the transform is unchanged.
	 */
	private BufferedImage image;
	private AffineTransform transform;
	
	// Values from DMX
	private int intensity;
	private int folder;
	private int file;
	private int rotate;
	private int scaleX;	
	private int scaleY;
	private int translateX;
	private int translateY;
	private int speed;
	private int cyan;
	private int magenta;
	private int yellow;
	
	private String[][] fileList;
	
	/**
	 * The pixel array is modified in place, not copied: X is clamped to 0..width-1 and Y to
	 * 0..height-1 so getRGB stays inside the image. For example, width 32 turns X 40 into 31 and X
	 * -3 into 0.
	 */
	public Layer(int[][] pixelList, int width, int height, int numUniv, String[][] fileLib){
		super();
		
		pix = pixelList;
		
		for (int x = 0; x < pix.length; x++){
			if (pix[x][0] >= width){
				pix[x][0] = width - 1;
			}
			if (pix[x][1] >= height){
				pix[x][1] = height - 1;
			}
			pix[x][0] = Math.max(pix[x][0], 0);
			pix[x][1] = Math.max(pix[x][1], 0);
		}
		
		gridWidth = width;
		gridHeight = height;
		
		// pix[][5] selects the row and pix[][2..4] the slot, so those values must be below numUniv
		// and 512.
		dmxOut = new int[numUniv][512];
		for (int x = 0; x < dmxOut.length; x++){
			for (int y = 0; y < dmxOut[x].length; y++){
				dmxOut[x][y] = 0;
			}
		}
		// All zeros, so getFrame has something to return before the first cycle finishes.
		frame = new int[numUniv][512];
		locked = false;
		newFile = false;
		snapper = null;
		image = null;
		transform = null;
		fileList = fileLib;
		
		// Called last, so run sees every field already set.
		start();
	}
	
	public void run(){
		long startTime = System.currentTimeMillis();
		//Main is reading and processing all the layers
	    while(true){	    
	    	locked = true;
	    	
	    	if (newFile){
	    		loadVideo();
	    	}
	    	
	    	if (snapper != null){
		    	// Calculate the transform
		    	AffineTransform last = transform;
		    	transform = new AffineTransform();
		    	// DMX 128 is the centre for translation and unity for scale: translateX 0 shifts
		    	// by -128, scaleX 64 gives 0.5 and scaleX 128 gives 1.0.
		    	transform.translate(translateX - 128, translateY - 128);
		    	transform.scale(scaleX / 128.0, scaleY / 128.0);
		    	
			    // Set the image, holding the movie's frame while the speed is 0
		    	if (speed > 0 || image == null || !transform.equals(last)){
		    		// Runs when speed is above 0, when no image is held yet, or when the transform
		    		// differs from last cycle's; the boolean tells the snapper whether speed is
		    		// above 0.
		    		image = snapper.getFrame(transform, speed > 0);
		    	}
			    
			    // For each pixel: colour component minus its CMY value, times intensity/255,
			    // floored at 0. Example: red 200, cyan 50 and intensity 128 give 150 × 0.502 =
			    // 75.3, which the compound *= truncates to 75; red 30 with cyan 50 gives -20,
			    // clamped to 0.
			    double intMult = intensity / 255.0;
			    for (int y = 0; y < pix.length; y++){
			    	dmxOut[pix[y][5]][pix[y][2]] =
			    			((image.getRGB(pix[y][0], pix[y][1]) & 0x00FF0000) >> 16) - cyan;
			    	dmxOut[pix[y][5]][pix[y][3]] =
			    			((image.getRGB(pix[y][0], pix[y][1]) & 0x0000FF00) >> 8) - magenta;
			    	dmxOut[pix[y][5]][pix[y][4]] =
			    			(image.getRGB(pix[y][0], pix[y][1]) & 0x000000FF) - yellow;
			    	
			    	dmxOut[pix[y][5]][pix[y][2]] *= intMult;
			    	dmxOut[pix[y][5]][pix[y][3]] *= intMult;
			    	dmxOut[pix[y][5]][pix[y][4]] *= intMult;
			    	
			    	dmxOut[pix[y][5]][pix[y][2]] = Math.max(0, dmxOut[pix[y][5]][pix[y][2]]);
			    	dmxOut[pix[y][5]][pix[y][3]] = Math.max(0, dmxOut[pix[y][5]][pix[y][3]]);
			    	dmxOut[pix[y][5]][pix[y][4]] = Math.max(0, dmxOut[pix[y][5]][pix[y][4]]);
			    }
	    	}else{
	    		// No video selected: this layer's pixel channels are forced to 0.
	    		for (int y = 0; y < pix.length; y++){
			    	dmxOut[pix[y][5]][pix[y][2]] = 0;
			    	dmxOut[pix[y][5]][pix[y][3]] = 0;
			    	dmxOut[pix[y][5]][pix[y][4]] = 0;
			    }
	    	}
	    	
	    	// Hand on a copy of the finished frame
		    int[][] done = new int[dmxOut.length][];
		    // Rows are cloned so the published frame never changes after handoff, while dmxOut is
		    // rewritten on the next cycle.
		    for (int x = 0; x < dmxOut.length; x++){
		    	done[x] = dmxOut[x].clone();
		    }
		    // Assigned before locked is cleared, so a getFrame that sees locked false gets this
		    // cycle's frame.
		    frame = done;
	    	// Sleep with time adjustment
		    locked = false;
		    long endTime = System.currentTimeMillis();
		    long timeTaken = endTime - startTime;
		    long wait;
		    if (speed > 0) {
		    	// 0.234375 × 256 = 60, so the period shrinks with speed. Speed 128 with 5 ms of
		    	// work waits 70 - 30 - 5 = 35 ms, and speed 255 gives about 10 ms before the work
		    	// time is subtracted; the max below keeps at least 10 ms.
		    	wait = (long) (70.0 - (speed * 0.234375)) - timeTaken;
		    }
		    else {
		    	wait = 10L;
		    }
		    try {
		      sleep(Math.max(wait, 10L));
		    }
		    catch (Exception e) {
		    }

		    // Reset after the sleep, so timeTaken measures only the next cycle's work.
		    startTime = System.currentTimeMillis();
	    }
	    
	}
	
	
	/**
	 * Polls every 10 ms while a cycle runs. Thread.sleep is static, so it pauses the calling
	 * thread, not the layer. The shared published array is returned, not a fresh copy per call.
	 */
	public int[][] getFrame(){
		// Wait until the current frame is finished
		while (locked){
			try{
				sleep(10);
			}catch (Exception e){
				System.err.println("Exception while sleeping");
			}
		}
		return frame;
	}
	
	
	/**
	 * Folder or file 0 means no video, as do indexes past the table and null entries; each gives a
	 * null snapper. image is cleared so the next cycle fetches from the new source.
	 */
	private void loadVideo(){
		if (folder == 0 || file == 0 || folder >= fileList.length || fileList[folder] == null
				|| file >= fileList[folder].length || fileList[folder][file] == null){
			snapper = null;
		}else{
			snapper = new QTSnapper(fileList[folder][file], gridWidth, gridHeight);
		}
		image = null;
		newFile = false;
	}
	
	/**
	 * Only folder and file changes raise newFile; the other setters just store the value for run's
	 * next cycle.
	 */
	public void setIntensity(int i){
		if (intensity != i){
			intensity = i;
		}
	}
	
	public void setFolder(int i){
		if (folder != i){
			folder = i;
			newFile = true;
		}
	}
	
	public void setFile(int i){
		if (file != i){
			file = i;
			newFile = true;
		}
	}
	
	public void setRotate(int i){
		if (rotate != i){
			rotate = i;
		}
	}
	
	public void setScaleX(int i){
		if (scaleX != i){
			scaleX = i;
		}
	}
	
	public void setScaleY(int i){
		if (scaleY != i){
			scaleY = i;
		}
	}
	
	public void setTranslateX(int i){
		if (translateX != i){
			translateX = i;
		}
	}
	
	public void setTranslateY(int i){
		if (translateY != i){
			translateY = i;
		}
	}
	
	public void setSpeed(int i){
		if (speed != i){
			speed = i;
		}
	}
	
	public void setCyan(int i){
		if (cyan != i){
			cyan = i;
		}
	}
	public void setMagenta(int i){
		if (magenta != i){
			magenta = i;
		}
	}
	public void setYellow(int i){
		if (yellow != i){
			yellow = i;
		}
	}
}
