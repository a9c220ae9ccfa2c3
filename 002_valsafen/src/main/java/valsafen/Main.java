/*
 * Main window of a lighting show editor: it builds a list of template fixtures, lays out an Editor
 * with a DetailEditor below it, and sends every menu choice through one actionPerformed switch on
 * command strings. The show's name, file name, grid size, universe and start address live in
 * fields that the new, open and save-as commands set. saveToFile writes those fields and each
 * fixture from the editor as comma-separated lines between marker lines in the "shows" folder.
 * openFromFile reads that layout back and inserts fixtures one at a time.
 */
package valsafen;

import valsafen.fixtures.Cell;
import valsafen.fixtures.FixedChannel;
import valsafen.fixtures.Fixture;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Serves as both the frame and the single listener for every menu item, so each item's action
 * command string must match a branch in actionPerformed.
 */
public class Main extends JFrame implements ActionListener{

    /**
     * The constructor links these two with setDetailEditor before either is added to the frame.
     */
    private Editor edit;
    private DetailEditor detail;

    /**
     * Fixtures offered by "Insert Fixture..."; the first entry is the dialog's default selection,
     * so the list must not be empty when that command runs.
     */
    ArrayList<Fixture> templateFixtures = new ArrayList<Fixture>();

    //Current show parameters.
    private String show_name, show_filename;
    /**
     * Set by the "new" command or by the "-- Show --" line of an opened file, and written back out
     * by saveToFile in the same order: name, width, height, universe, address.
     */
    private int show_grid_w, show_grid_h, show_univ, show_addr;
    
    /**
     * Templates are loaded first so the list is complete before any menu command can reach it.
     */
    public Main() {

		//Load in the template fixtures.
		loadTemplateFixtures();

        //Lay out the main window.
        setLayout(new BorderLayout());
        setTitle(".Matrix Show Editor");
        
        //Create the show editor.
        edit = new Editor();

        //Create the detail editor.
        detail = new DetailEditor();
        edit.setDetailEditor(detail);
        add(detail, BorderLayout.SOUTH);
        
        //Add it all to the main window.
        add(edit);
        setJMenuBar(makeMenu());
        setSize(1024,768);
        setVisible(true);
    }
    
    /**
     * Builds each template cell by cell; every cell takes consecutive red, green and blue channel
     * offsets, and numChannels gives the channel count the fixture uses.
     */
    private void loadTemplateFixtures() {

		int r, g, b, f;
		Cell cell;
		Fixture fix_1044;
		FixedChannel inten;

		fix_1044 = new Fixture();
		fix_1044.name = "JTE PixelLine 1044";

		// Each cell uses three channels, so cell x gets 3x, 3x+1 and 3x+2; the last of the 18
		// cells (x = 17) gets 51, 52 and 53.
		r = 0; g = 1; b = 2;
		for (int x = 0; x < 18; ++x) {
			cell = new Cell();
			cell.gridX = x;
			cell.gridY = 0;
			cell.redAddr = r;
			cell.greenAddr = g;
			cell.blueAddr = b;
			r += 3; g += 3; b += 3;
			fix_1044.cells.add(cell);
		}
		// Channel 60 sits just past the 54 colour channels and is held at 255, which is why
		// numChannels is 61 (offsets 0 to 60).
		inten = new FixedChannel();
		inten.channel = 60;
		inten.value = 255;
		fix_1044.fixed.add(inten);
		fix_1044.numChannels = 61;
		templateFixtures.add(fix_1044);

		// Add some extra test fixtures.

		Fixture generic = new Fixture();
		generic.name = "Generic RGB Cell";

		cell = new Cell();
		cell.gridX = 0;
		cell.gridY = 0;
		cell.redAddr = 0;
		cell.greenAddr = 1;
		cell.blueAddr = 2;
		generic.cells.add(cell);
		generic.numChannels = 3;
		templateFixtures.add(generic);
		
		Fixture avrGrid = new Fixture();
		avrGrid.name = "4x4 AVR Panels";
				
		// Each panel cell uses four channels: three for colour and a fourth, f, that is held fixed
		// at 255.
		r = 0; g = 1; b = 2; f = 3;
		inten = new FixedChannel();
		inten.channel = 60;
		inten.value = 255;
		// Rows run from y = 3 down to 0, so the first cell added is (0,3) on channels 0 to 3 and
		// the sixteenth is (3,0) with red 60, green 61, blue 62 and fixed channel 63.
		for (int y = 3; y >= 0; --y) {
			for (int x = 0; x < 4; ++x) {
				cell = new Cell();
				cell.gridX = x;
				cell.gridY = y;
				cell.redAddr = r;
				cell.greenAddr = g;
				cell.blueAddr = b;
				inten = new FixedChannel();
				inten.channel = f;
				inten.value = 255;
				avrGrid.cells.add(cell);
				avrGrid.fixed.add(inten);
				r += 4; g += 4; b += 4; f += 4;
			}
		}
		
		Fixture fix_8x1 = new Fixture();
		fix_8x1.name = "Custom 8x1 RGB";

		r = 0; g = 1; b = 2;
		for (int x = 0; x < 8; ++x) {
			cell = new Cell();
			cell.gridX = x;
			cell.gridY = 0;
			cell.redAddr = r;
			cell.greenAddr = g;
			cell.blueAddr = b;
			r += 3; g += 3; b += 3;
			fix_8x1.cells.add(cell);
		}
		// Eight cells of three channels each: the last cell (x = 7) uses 21, 22 and 23.
		fix_8x1.numChannels = 24;
		templateFixtures.add(fix_8x1);

		Fixture fix_stagebar = new Fixture();
		fix_stagebar.name = "Stagebar 54 (RGB 6 cells)";

		r = 0; g = 1; b = 2;
		for (int x = 0; x < 6; ++x) {
			cell = new Cell();
			cell.gridX = x;
			cell.gridY = 0;
			cell.redAddr = r;
			cell.greenAddr = g;
			cell.blueAddr = b;
			r += 3; g += 3; b += 3;
			fix_stagebar.cells.add(cell);
		}
		// Six cells of three channels each give 18 channels; the last cell uses 15, 16 and 17.
		fix_stagebar.numChannels = 18;
		templateFixtures.add(fix_stagebar);
    }
                                                 
	/**
	 * Each item's action command is the string actionPerformed compares against, and the displayed
	 * label plays no part in dispatch.
	 */
	private JMenuBar makeMenu() {

		JMenuBar menuBar;
		JMenu fileMenu, toolsMenu, helpMenu;
		JMenuItem tmpItem;
	    
	    menuBar = new JMenuBar();
	    fileMenu = new JMenu("File");
	    toolsMenu = new JMenu("Tools");
	    helpMenu = new JMenu("Help");
	    
	    tmpItem = new JMenuItem("New Show File...");
	    tmpItem.setActionCommand("new");
	    tmpItem.addActionListener(this);
	    fileMenu.add(tmpItem);
	    tmpItem = new JMenuItem("Open Show File...");
	    tmpItem.setActionCommand("open");
	    tmpItem.addActionListener(this);
	    fileMenu.add(tmpItem);
	    tmpItem = new JMenuItem("Save Show File");
	    tmpItem.setActionCommand("save");
	    tmpItem.addActionListener(this);
	    fileMenu.add(tmpItem);
	    tmpItem = new JMenuItem("Save Show File As...");
	    tmpItem.setActionCommand("saveas");
	    tmpItem.addActionListener(this);
	    fileMenu.add(tmpItem);
	    tmpItem = new JMenuItem("Exit");
	    tmpItem.setActionCommand("exit");
	    tmpItem.addActionListener(this);
	    fileMenu.add(tmpItem);

	    tmpItem = new JMenuItem("Insert Fixture...");
	    tmpItem.setActionCommand("insert");
	    tmpItem.addActionListener(this);
	    toolsMenu.add(tmpItem);
	    tmpItem = new JMenuItem("Create Custom Fixutre...");
	    tmpItem.setActionCommand("create");
	    tmpItem.addActionListener(this);
	    toolsMenu.add(tmpItem);
	    tmpItem = new JMenuItem("Zoom In");
	    tmpItem.setActionCommand("zoomIn");
	    tmpItem.addActionListener(this);
	    toolsMenu.add(tmpItem);
	    tmpItem = new JMenuItem("Zoom Out");
	    tmpItem.setActionCommand("zoomOut");
	    tmpItem.addActionListener(this);
	    toolsMenu.add(tmpItem);
	    tmpItem = new JMenuItem("Reset View");
	    tmpItem.setActionCommand("resetView");
	    tmpItem.addActionListener(this);
	    toolsMenu.add(tmpItem);
	    
	    tmpItem = new JMenuItem("About...");
	    tmpItem.setActionCommand("about");
	    tmpItem.addActionListener(this);
	    helpMenu.add(tmpItem);
	    
	    menuBar.add(fileMenu);
	    menuBar.add(toolsMenu);
	    menuBar.add(helpMenu);
	    return menuBar;
	}
    
    public static void main(String[] args) {
        Main m = new Main();
		m.go();
    }
    
    /**
     * A 0 by 0 grid stands until a show is created or opened, and both of those call setGrid again
     * with the show's size.
     */
    public void go() {

	 	//Set the default grid size.
	 	edit.setGrid(0, 0);
	}
	
	/**
	 * Compares the command string against each known command; a command with no branch gets a
	 * warning dialog rather than being ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		
		String command = e.getActionCommand();
		if(command.equals("new")) {
		    
		    String name = JOptionPane.showInputDialog(this, "What is the name of this Show?",
				"Show Name", JOptionPane.QUESTION_MESSAGE);
			//Cancelled: the current show stays.
			if(name == null) {
				return;
			}
			int w, h, univ, addr;
			// Integer.parseInt throws NumberFormatException on null, so pressing Cancel on any of
			// these four prompts lands in the same catch as typing text that is not a number.
			try {
				w = Integer.parseInt(JOptionPane.showInputDialog(this,
					"How wide should the grid be?", "Grid", JOptionPane.QUESTION_MESSAGE));
				h = Integer.parseInt(JOptionPane.showInputDialog(this,
					"How high should the grid be?", "Grid", JOptionPane.QUESTION_MESSAGE));
				univ = Integer.parseInt(JOptionPane.showInputDialog(this,
					"Which Art-Net universe should be used for DMX-IN?", "Art-Net", JOptionPane.QUESTION_MESSAGE));
				addr = Integer.parseInt(JOptionPane.showInputDialog(this,
					"What DMX start address should I listen on?", "DMX", JOptionPane.QUESTION_MESSAGE));
			} catch(NumberFormatException ex) {
				//Cancelled or not a number: the current show stays.
				JOptionPane.showMessageDialog(this, "No new show: the grid size, universe and address must be numbers.",
					"New Failed", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The fields are assigned only after all four numbers parse, so a failure part way
			// through leaves the current show untouched.
			show_name = name;
			show_grid_w = w;
			show_grid_h = h;
			show_univ = univ;
			show_addr = addr;
			
			// Spaces become "~" and ".shw" is appended; for example, "Main Stage" is saved as
			// shows/Main~Stage.shw.
			show_filename = show_name.replace(" ", "~") + ".shw";		    	

			setTitle(".Matrix Show Editor - [" + show_name + "]");
			edit.reset();
			edit.setGrid(show_grid_w, show_grid_h);

		} else if (command.equals("open")) {
		
				// Every file in the folder is listed, not only ".shw" files.
				File showFolder = new File("shows"+File.separatorChar);
				File[] files = showFolder.listFiles();
				//The folder may not exist yet.
				if(files == null || files.length < 1) {
				JOptionPane.showMessageDialog(this, "No Shows to Open", "Open Failed", JOptionPane.ERROR_MESSAGE);
				} else {
					String[] names = new String[files.length];
					for(int x=0;x<files.length;++x) {
						// "~" is shown as a space, so Main~Stage.shw appears as "Main Stage.shw";
						// the choice is turned back into a file name below.
						names[x] = files[x].getName().replace("~", " ");
					}
					String fileToOpen = (String)JOptionPane.showInputDialog(this, "Choose a Show to Open",
							"Open", JOptionPane.QUESTION_MESSAGE, null,
							names, names[0]);

					//Nothing chosen.
					if(fileToOpen == null) {
						return;
					}

					show_filename = fileToOpen.replace(" ", "~");
					// The editor is emptied before reading, because openFromFile adds each fixture
					// to whatever the editor already holds.
					edit.reset();
					openFromFile();
					// The title and grid come after openFromFile because that call is what sets
					// show_name and the grid size from the file.
					setTitle(".Matrix Show Editor - [" + show_name + "]");
					edit.setGrid(show_grid_w, show_grid_h);
				}
				
		} else if (command.equals("save")) {
		
				saveToFile();
		
		} else if (command.equals("saveas")) {
		
			String name = JOptionPane.showInputDialog(this, "What is the new name of this Show?",
				"Show Name", JOptionPane.QUESTION_MESSAGE);
			//Cancelled: nothing is saved.
			if(name == null) {
				return;
			}
			// Only the name and file name change; the grid, universe and address carry over to the
			// new file.
			show_name = name;
				
			show_filename = show_name.replace(" ", "~") + ".shw";		    	

			setTitle(".Matrix Show Editor - [" + show_name + "]");
			saveToFile();
		
		} else if (command.equals("insert")) {
		
			Fixture fix = (Fixture)JOptionPane.showInputDialog(this, "Choose a Fixture",
			    "Insert Fixture", JOptionPane.QUESTION_MESSAGE, null,
			    templateFixtures.toArray(), templateFixtures.toArray()[0]);
			if(fix != null) {
				// The chosen template is wrapped in new Fixture(fix) rather than the list entry
				// itself being passed to the editor.
				edit.insertFixture(new Fixture(fix));
			}
		
		} else if (command.equals("create")) {
		
			JOptionPane.showMessageDialog(null, "Feature Not Implemented.",
				"Oops", JOptionPane.WARNING_MESSAGE);
		
		} else if (command.equals("zoomIn")) {
		
			edit.zoomIn();
		
		} else if (command.equals("zoomOut")) {
		
			edit.zoomOut();
		
		} else if (command.equals("resetView")) {
		
			edit.resetView();
		
		} else if (command.equals("about")) {
		
			JOptionPane.showMessageDialog(this,
				".Matrix Editor\nVersion 1.0\nCopyright 2007 Sample Studio", 
				"About", JOptionPane.INFORMATION_MESSAGE);
		
		} else if (command.equals("exit")) {
		
		    System.exit(0);
		    
		} else {
		
			JOptionPane.showMessageDialog(this,
				"User Interface ActionEvent Not Handled", 
				"Warning", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Reads show_filename from the "shows" folder line by line; marker lines change the parse
	 * mode, and data lines are split on commas and read according to that mode.
	 */
	private void openFromFile() {
	
		try {
		
			File showFile = new File("shows"+File.separatorChar+show_filename);
			FileInputStream fis = new FileInputStream(showFile);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			String line;
			
			Fixture tmpFixture = null;
			Cell tmpCell = null;
			FixedChannel tmpFixed = null;
			
			// 0 means no section (data is ignored), 1 show values, 2 a fixture header, 3 pixel
			// cells, 4 fixed channels.
			int mode = 0;
			String[] tmpArray = null;
			
			line = in.readLine();
			
			while(line != null) {
			
				if(line.equals("-- Show --")) mode = 1;
				else if(line.equals("-- Fixture --")) mode = 2;
				else if(line.equals("-- Pixels --")) mode = 3;
				else if(line.equals("-- Fixed --")) mode = 4;
				else if(line.equals("-- Fixture Done --")) {
					// A fixture reaches the editor only when its done marker is read, after its
					// cells and fixed channels have been gathered.
					if(tmpFixture != null) {
						edit.insertFixture(tmpFixture);
						tmpFixture = null;
					}
				}
				else if(line.equals("-- Show Done --")) mode = 0;
				else {
				
					//If the line is data, parse it.
					System.out.println(line);
					tmpArray = line.split(",");
					switch(mode) {
						case 1: //Show variables.
							show_name = tmpArray[0];
							show_grid_w = Integer.parseInt(tmpArray[1]);
							show_grid_h = Integer.parseInt(tmpArray[2]);
							show_univ = Integer.parseInt(tmpArray[3]);
							show_addr = Integer.parseInt(tmpArray[4]);
							break;
						case 2: //Fixture variables.
							tmpFixture = new Fixture();
							tmpFixture.name = tmpArray[0];
							tmpFixture.numChannels = Integer.parseInt(tmpArray[1]);
							tmpFixture.rotation = Integer.parseInt(tmpArray[2]);
							tmpFixture.startAddress = Integer.parseInt(tmpArray[3]);
							tmpFixture.universe = Integer.parseInt(tmpArray[4]);
							break;
						case 3: //Pixels.
							tmpCell = new Cell();
							tmpCell.gridX = Integer.parseInt(tmpArray[0]);
							tmpCell.gridY = Integer.parseInt(tmpArray[1]);
							tmpCell.redAddr = Integer.parseInt(tmpArray[2]);
							tmpCell.greenAddr = Integer.parseInt(tmpArray[3]);
							tmpCell.blueAddr = Integer.parseInt(tmpArray[4]);
							// Cells and fixed channels that appear before any fixture header are
							// dropped.
							if(tmpFixture != null) tmpFixture.cells.add(tmpCell);
							tmpCell = null;
							break;
						case 4: //Fixed channels.
							tmpFixed = new FixedChannel();
							tmpFixed.channel = Integer.parseInt(tmpArray[0]);
							tmpFixed.value = Integer.parseInt(tmpArray[1]);
							if(tmpFixture != null) tmpFixture.fixed.add(tmpFixed);
							tmpFixed = null;
							break;
					}
				}
			
				//Read the next line.		
				line = in.readLine();
			}
		} catch(Exception e) {
			// Any read or number error stops the parse at that line; fixtures inserted before it
			// stay in the editor and the show fields keep whatever was read so far.
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the layout openFromFile expects: a show line, then for each fixture a header line,
	 * its cells, its fixed channels and a done marker, and finally "-- Show Done --".
	 */
	private void saveToFile() {
	
		ArrayList<Fixture> fixtures = edit.getFixtures();
		
		try {
		
			//Ensure the directory exists.
			File folder = new File("shows");
			// mkdir returns false when the folder already exists; that result is ignored, so later
			// saves carry on as usual.
			folder.mkdir();
		
			File showFile = new File("shows"+File.separatorChar+show_filename);
			showFile.createNewFile();
	
			FileOutputStream fos = new FileOutputStream("shows"+File.separatorChar+show_filename);
			PrintWriter out = new PrintWriter(fos);
			
			//Output the show variables.
			out.println("-- Show --");
			// The values are comma-separated with no quoting, in the same order that case 1 of
			// openFromFile parses them.
			out.print(show_name + ",");
			out.print(show_grid_w + ",");
			out.print(show_grid_h + ",");
			out.print(show_univ + ",");
			out.println(show_addr);
			
			//Output fixtures.
			for(int x=0;x<fixtures.size();++x) {
		
				Fixture fix = fixtures.get(x);
				
				out.println("-- Fixture --");
				out.print(fix.name + ",");
				out.print(fix.numChannels + ",");
				out.print(fix.rotation + ",");
				out.print(fix.startAddress + ",");
				out.println(fix.universe);
				
				out.println("-- Pixels --");
				for(int y=0;y<fix.cells.size();++y) {
				
					Cell cell = fix.cells.get(y);
					out.print(cell.gridX + ",");
					out.print(cell.gridY + ",");
					out.print(cell.redAddr + ",");
					out.print(cell.greenAddr + ",");
					out.println(cell.blueAddr);

				}
				
				out.println("-- Fixed --");
				for(int y=0;y<fix.fixed.size();++y) {
				
					FixedChannel fixed = fix.fixed.get(y);
					out.println(fixed.channel +","+ fixed.value);
					
				}
				out.println("-- Fixture Done --");
			}	
			out.println("-- Show Done --");
			// Closing the writer flushes the buffered text to the file; without that the file
			// could be left empty or cut short.
			out.close();
			fos.close();
	
		} catch(Exception e) {
			e.printStackTrace();
			// Any failure is both printed and shown to the user, naming the file that could not be
			// written.
			JOptionPane.showMessageDialog(this, "Could not save " + show_filename + ": " + e.getMessage(),
				"Save Failed", JOptionPane.ERROR_MESSAGE);
		}
	}
}
