/*
 * Loads a show chosen from the shows folder, turns its fixtures into pixel and fixed-channel
 * tables, indexes the movie library and drives two Layer threads to output DMX. go fixes the
 * order. The show file is parsed first because it fills the grid size, universe and address
 * fields. The sorted universe list comes next, because pixel and fixed rows store positions in
 * that list rather than universe numbers. Each pass of the loop then adds the two layers' frames,
 * overlays the fixed values, hands 24 input channels to the layers and sends one ArtDmx packet per
 * universe.
 */
package dotmatrix;

import dradanix.DradaNixInterface;
import dradanix.packets.ArtDmx;

import valsafen.fixtures.Cell;
import valsafen.fixtures.FixedChannel;
import valsafen.fixtures.Fixture;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JOptionPane;

public class Main {
    private String show_name;
    private int show_grid_w;
    private int show_grid_h;
    private int show_univ;
    /**
     * 1-based DMX start of the 24 control channels; stays 1 if the show file has no show line.
     */
    private int show_addr = 1;
    //Values from dmx
    public static int[] dmxIn = new int[512];
    /**
     * 0-based index form of show_addr, set in go.
     */
    private static int START_ADDRESS = 0;
    //Number of videos in library
    private int numFiles = 0;
    
    public static void main(String args[]) throws Exception {
    	Main m = new Main();
       	m.go();
    }

    public void go() throws Exception {
 		// load the fixtures from the data file
		ArrayList<Fixture> fixtures = loadDataFile();
		
		// Example: show_addr 1 gives 0, so layer one reads dmxIn[0..11] and layer two reads
		// dmxIn[12..23].
		START_ADDRESS = show_addr - 1;
		
		int[] univ = calcUniverses(fixtures);
		// Row i holds the output for universe univ[i].
		int[][] dmx = new int[univ.length][512];
		int[][] pixels = loadPixels(fixtures, univ);
		int[][] fixed = loadFixed(fixtures, univ);
		String[][] files = loadLibrary();
		
		//Output to console
	    System.out.println("\n.Matrix v1.1");
	    System.out.println("Copyright 2009 Example Vendor\n");
	    
	    System.out.println("SHOW: " + show_name + "\n");
	    System.out.println(".Matrix Server Dmx Address -> " + show_addr);
	    System.out.println(".Matrix Server Universe -> " + show_univ);
	    System.out.println("Loaded " + fixtures.size() + " Fixtures");
	    System.out.println("Loaded " + pixels.length + " Pixels");
	    System.out.println("Loaded " + numFiles + " Videos\n");
	    System.out.println("Generating " + univ.length + " universes of DMX");
    	
    	//open dradanix
        DradaNixInterface dradanix1 = new DradaNixInterface(show_univ);
        ArtDmx dmxPkt = new ArtDmx();
        
        // Both layers get the same pixel array; the constructor's in-place clamp gives the same
        // result when it runs a second time.
        Layer layerOne = new Layer(pixels, show_grid_w, show_grid_h, dmx.length, files);
        Layer layerTwo = new Layer(pixels, show_grid_w, show_grid_h, dmx.length, files);
     
        // Loop
        boolean running = true;
	    while(running){
	    	//Combine the two layers
	    	int[][] dmxOne = layerOne.getFrame();
		   	int[][] dmxTwo = layerTwo.getFrame();
		    for (int x = 0; x < dmxOne.length; x++){
		    	for (int y = 0; y < dmxOne[x].length; y++){
		    		//min(val+val, 255)
		    		dmx[x][y] = Math.min(dmxOne[x][y] + dmxTwo[x][y], 255);
		    	}
		    }
		   	// Set the fixed data
		   	for (int x = 0; x < fixed.length; x++){
		   		dmx[fixed[x][0]][fixed[x][1]] = fixed[x][2];
		   	}
		    // Read in DMX Values here (12 channels per layer)
		   	layerOne.setIntensity(dmxIn[START_ADDRESS + 0]);
		    layerOne.setFolder(dmxIn[START_ADDRESS + 1]);
		    layerOne.setFile(dmxIn[START_ADDRESS + 2]);
		    layerOne.setRotate(dmxIn[START_ADDRESS + 3]);
		    layerOne.setScaleX(dmxIn[START_ADDRESS + 4]);
		    layerOne.setScaleY(dmxIn[START_ADDRESS + 5]);
		    layerOne.setTranslateX(dmxIn[START_ADDRESS + 6]);
		    layerOne.setTranslateY(dmxIn[START_ADDRESS + 7]);
		    layerOne.setSpeed(dmxIn[START_ADDRESS + 8]);
		    layerOne.setCyan(dmxIn[START_ADDRESS + 9]);
		    layerOne.setMagenta(dmxIn[START_ADDRESS + 10]);
		    layerOne.setYellow(dmxIn[START_ADDRESS + 11]);
		    
		    layerTwo.setIntensity(dmxIn[START_ADDRESS + 0 + 12]);
		    layerTwo.setFolder(dmxIn[START_ADDRESS + 1 + 12]);
		    layerTwo.setFile(dmxIn[START_ADDRESS + 2 + 12]);
		    layerTwo.setRotate(dmxIn[START_ADDRESS + 3 + 12]);
		    layerTwo.setScaleX(dmxIn[START_ADDRESS + 4 + 12]);
		    layerTwo.setScaleY(dmxIn[START_ADDRESS + 5 + 12]);
		    layerTwo.setTranslateX(dmxIn[START_ADDRESS + 6 + 12]);
		    layerTwo.setTranslateY(dmxIn[START_ADDRESS + 7 + 12]);
		    layerTwo.setSpeed(dmxIn[START_ADDRESS + 8 + 12]);
		    layerTwo.setCyan(dmxIn[START_ADDRESS + 9 + 12]);
		    layerTwo.setMagenta(dmxIn[START_ADDRESS + 10 + 12]);
		    layerTwo.setYellow(dmxIn[START_ADDRESS + 11 + 12]);
		   	
		    // Write data to dradanix
		    for (int y = 0; y < univ.length; y++){
			    // Each universe gets a fresh packet carrying its full 512-slot row.
			    dmxPkt = new ArtDmx();
		    	dmxPkt.setData(dmx[y]);
		        dmxPkt.setLength(dmx[y].length);
		        dmxPkt.setPhysical( 0 );
		        dmxPkt.setSequence( 0 );
		        dmxPkt.setUniverse( univ[y] );
		        dradanix1.sendPacket( dmxPkt );
		    }
		    // The layers keep their own timing, so the same layer frame can be sent in several
		    // passes.
		    Thread.sleep(10);
	    }
    
	    dradanix1.kill();
    }
    
    /**
	 * Makes an array of libraries
	 * File Format: movies/###/#-filename.mov
	 * 	### is the group of movies
	 * 	1-999
	 * 	#-filename is the movie, starting with 1 within each group
	 * 		file name must not have any spaces
	 * @return absolute paths indexed by [group][movie number]
	 */
	private String[][] loadLibrary(){
			// Only directories named 1 to 999 without a leading zero count as groups. Only files
			// named N-name count as movies, where N is 1 to 999 and name has letters, digits and
			// dots. Example: movies/12/3-intro.mov lands in files[12][3] as an absolute path.
			// Index 0 and unused numbers stay null, which Layer treats as no video.
			String libraryLocation = "movies/";
			File root = new File(libraryLocation);
			File[] folders = root.listFiles();
			int highestFolder = 0;
			int highestFile = 0;
			for (File folder:folders){
				if (folder.getName().matches("[1-9][0-9]{0,2}")){
					highestFolder = Math.max(highestFolder, Integer.parseInt(folder.getName()));
				}
			}
			String[][] files = new String[highestFolder+1][];
			int folderNum = 0;
			int fileNum = 0;
			String fileName = "";
			for (File folder : folders){
				if (folder.getName().matches("[1-9][0-9]{0,2}")){
					folderNum = Integer.parseInt(folder.getName());
					System.out.println("\\ Found folder : " + folderNum);
					File[] movs = folder.listFiles();
					for (File mov : movs){
						fileName = mov.getName();
						if (fileName.matches("[1-9][0-9]{0,2}-[a-zA-Z0-9.]+")){
							highestFile = Math.max(highestFile,
									Integer.parseInt(
											fileName.substring(0, fileName.indexOf("-"))
											)
									);
						}
					}
					// highestFile is not reset per folder, so each row's length is one more than
					// the largest movie number seen in this folder or any folder listed before it.
					files[folderNum] = new String[highestFile + 1];
					for (File mov : movs){
						fileName = mov.getName();
						if (fileName.matches("[1-9][0-9]{0,2}-[a-zA-Z0-9.]+")){
							fileNum = Integer.parseInt(
									fileName.substring(0, fileName.indexOf("-"))
									);
							// When one folder has the same number twice, the file listed last is
							// kept, and numFiles counts both.
							files[folderNum][fileNum] = mov.getAbsolutePath();
							System.out.println(" |- Found video: " + mov.getName());
							numFiles++;
						}
					}
				}
			}
			return files;
	}
	
	/**
	 * The TreeSet keeps distinct universe numbers in ascending order, so fixtures on universes 3,
	 * 1, 3 give [1, 3]. A universe's position in this array is its index everywhere else.
	 */
	private int[] calcUniverses(ArrayList<Fixture> fixtures){
    	TreeSet universesUsed = new TreeSet();
    	for(int x=0; x < fixtures.size(); x++) {
          Fixture fix = fixtures.get(x);
          universesUsed.add(new Integer(fix.universe));
        }
    	int[] univ = new int[universesUsed.size()];
        int counter = 0;
        Iterator it = universesUsed.iterator();
        while (it.hasNext()){
        	univ[counter] = ((Integer) it.next()).intValue();
        	counter++;
        }
        return univ;
	}
	
	/**
	 * Rows follow Layer's six-column layout. Channel columns turn 1-based addresses into 0-based
	 * slots: fixture start 10 and red address 1 give slot 9. The universe column holds the number
	 * until the final loop replaces it with its position in theUnivs.
	 */
	private int[][] loadPixels(ArrayList<Fixture> fixtures, int[] theUnivs){
		// Output[Pixel index][value]
		
		// First Calc the number of pixels
		int numPixels = 0;
		for(int x=0; x < fixtures.size(); x++) {
	          numPixels += fixtures.get(x).cells.size();
		}
		// Make the blank array
		int[][] pixels = new int[numPixels][6];
		
		// Populate that array
		int pixelCounter = 0;
		for(int x=0; x < fixtures.size(); x++) {
			Fixture fix = fixtures.get(x);
			int startAddr = fix.startAddress;
			for(int y=0; y < fix.cells.size(); y++) {
				Cell cell = fix.cells.get(y);
				pixels[pixelCounter][0] = cell.gridX;
				pixels[pixelCounter][1] = cell.gridY;
				pixels[pixelCounter][2] = cell.redAddr + startAddr - 1;
				pixels[pixelCounter][3] = cell.greenAddr + startAddr - 1;
				pixels[pixelCounter][4] = cell.blueAddr + startAddr - 1;
				pixels[pixelCounter][5] = fix.universe;
				pixelCounter++;
			}
		}
		
		//Change the universe[index#]
		for (int x = 0; x < pixelCounter; x++){
			pixels[x][5] = lookupUniv(pixels[x][5], theUnivs);
		}
		return pixels;
	}
	
	/**
	 * Linear search for univ's position in list. univ must be present, which holds for fixture
	 * universes because calcUniverses built the list from them; otherwise the scan runs past the
	 * end and throws ArrayIndexOutOfBoundsException.
	 */
	private int lookupUniv(int univ, int[] list){
		int counter = 0;
		while (list[counter] != univ){
			counter++;
		}
		return counter;
	}

	
	/**
	 * Each row holds the universe index, the 0-based slot (channel + start address - 1) and the
	 * value written on every pass of the loop.
	 */
	private int[][] loadFixed(ArrayList<Fixture> fixtures, int[] theUnivs){
		// Calculate how many fixed values we will have
		int numFixed = 0;
		for (int x = 0; x < fixtures.size(); x++){
			numFixed += fixtures.get(x).fixed.size();
		}
		// Allocate the array
		int[][] fixed = new int[numFixed][3];
		// Fill the array
		int fixedCounter = 0;
		for(int x=0; x < fixtures.size(); x++) {
			Fixture fix = fixtures.get(x);
			for(int y=0; y < fix.fixed.size(); y++) {
				FixedChannel fixChan = fix.fixed.get(y);
				//Change the universe[index#]
				fixed[fixedCounter][0] = lookupUniv(fix.universe, theUnivs);
				fixed[fixedCounter][1] = fixChan.channel + fix.startAddress - 1;
				fixed[fixedCounter][2] = fixChan.value;
				fixedCounter++;
			}
		}
		return fixed;
	}
    
	/**
	 * Show files use ~ where the dialog shows a space, so a~b is listed as "a b" and mapped back
	 * before opening. Any exception, such as a null choice when the dialog is cancelled or a bad
	 * number, is printed, and the fixtures finished so far are returned.
	 */
	private ArrayList<Fixture> loadDataFile(){
		ArrayList<Fixture> fixtures = new ArrayList<Fixture>();
		try{
			String show_filename = "";
			File showFolder = new File("shows" + File.separatorChar);
			File[] files = showFolder.listFiles();
			if (files.length < 1){
				JOptionPane.showMessageDialog(null, "No Shows to Open", "Open Failed", JOptionPane.ERROR_MESSAGE);
			}else{
				String names[] = new String[files.length];
				for (int x = 0; x < files.length; x++){
					names[x] = files[x].getName().replace("~", " ");
				}
				
				String fileToOpen = (String) JOptionPane.showInputDialog(null, "Choose a Show to Open", "Open", JOptionPane.QUESTION_MESSAGE,
						null, names, names[0]);
				show_filename = fileToOpen.replace(" ", "~");
				File showFile = new File("shows" + File.separatorChar
						+ show_filename);
				FileInputStream fis = new FileInputStream(showFile);
				BufferedReader in = new BufferedReader(new InputStreamReader(fis));
				// Done initializing
				String line;
				Fixture tmpFixture = null;
				Cell tmpCell = null;
				FixedChannel tmpFixed = null;
				String[] tmpArray = null;
				// Marker lines set the mode; other lines are split on commas. Show: name, gridW,
				// gridH, universe, address. Fixture: name, channels, rotation, start, universe.
				// Pixels: x, y, red, green, blue. Fixed: channel, value.
				int mode = 0; // 0 none, 1 show, 2 fixture, 3 cells, 4 fixed
				for (line = in.readLine(); line != null; line = in.readLine()){
					if (line.equals("-- Show --")){
						mode = 1;
					}else if (line.equals("-- Fixture --")){
						mode = 2;
					}else if (line.equals("-- Pixels --")){
						mode = 3;
					}else if (line.equals("-- Fixed --")){
						mode = 4;
					}else if (line.equals("-- Fixture Done --")){
						// Cells and fixed rows attach to the current fixture until this marker
						// adds it to the list. Rows with no current fixture are dropped, and a
						// fixture that is never closed is not returned.
						if (tmpFixture != null){
							fixtures.add(tmpFixture);
							tmpFixture = null;
						}
					}else if (line.equals("-- Show Done --")){
						mode = 0;
					}else{
						// data mode
						tmpArray = line.split(",");
						// Data lines in mode 0 match no case and are ignored.
						switch(mode){
						case 1:
							show_name = tmpArray[0];
							show_grid_w = Integer.parseInt(tmpArray[1]);
							show_grid_h = Integer.parseInt(tmpArray[2]);
							show_univ = Integer.parseInt(tmpArray[3]);
							show_addr = Integer.parseInt(tmpArray[4]);
							break;
						case 2:
							tmpFixture = new Fixture();
							tmpFixture.name = tmpArray[0];
							tmpFixture.numChannels = Integer.parseInt(tmpArray[1]);
							tmpFixture.rotation = Integer.parseInt(tmpArray[2]);
							tmpFixture.startAddress = Integer.parseInt(tmpArray[3]);
							tmpFixture.universe = Integer.parseInt(tmpArray[4]);
							break;
						case 3:
							tmpCell = new Cell();
							tmpCell.gridX = Integer.parseInt(tmpArray[0]);
							tmpCell.gridY = Integer.parseInt(tmpArray[1]);
							tmpCell.redAddr = Integer.parseInt(tmpArray[2]);
							tmpCell.greenAddr = Integer.parseInt(tmpArray[3]);
							tmpCell.blueAddr = Integer.parseInt(tmpArray[4]);
							if (tmpFixture != null){
								tmpFixture.cells.add(tmpCell);
							}
							tmpCell = null;
							break;
						case 4:
							tmpFixed = new FixedChannel();
							tmpFixed.channel = Integer.parseInt(tmpArray[0]);
							tmpFixed.value = Integer.parseInt(tmpArray[1]);
							if (tmpFixture != null){
								tmpFixture.fixed.add(tmpFixed);
							}
							tmpFixed = null;
						break;
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return fixtures;
	}
}
