package dotmatrix;

import static org.junit.Assert.*;

import valsafen.Dialogs;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The server as it runs: a show and a movie on disk, a console sending to 127.0.0.1:6454
 * and nodes hearing its broadcasts on 127.255.255.255:6454.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {
	
	/**
	 * These are static, so every test shares the one server run and all of its output.
	 */
	private static ByteArrayOutputStream out = new ByteArrayOutputStream();
	private static List<String> dialogs;
	private static DatagramSocket nodes;
	private static DatagramSocket console;
	
	@BeforeClass
	public static void start() throws Exception {
		// An 8x1 bar on row 0 of an 8x4 grid (universe 1 from 1), one cell at (7, 3) (universe 3 from 10, channel 4 fixed at 200)
		Files.createDirectories(Paths.get("shows"));
		// "~" stands for the space in the show's name: the dialog is answered "Demo Show.shw". The
		// bar is universe 1 from 1 and the cell universe 3 from 10.
		Files.write(Paths.get("shows/Demo~Show.shw"), Arrays.asList("-- Show --", "Demo Show,8,4,0,1",
				"-- Fixture --", "Custom 8x1 RGB,24,0,1,1", "-- Pixels --", "0,0,0,1,2", "1,0,3,4,5", "2,0,6,7,8",
				"3,0,9,10,11", "4,0,12,13,14", "5,0,15,16,17", "6,0,18,19,20", "7,0,21,22,23", "-- Fixed --", "-- Fixture Done --",
				"-- Fixture --", "Generic RGB Cell,4,0,10,3", "-- Pixels --", "7,3,0,1,2", "-- Fixed --", "4,200", "-- Fixture Done --",
				"-- Show Done --"));
		Movies.write("movies/10/10-redblue0.mov", new Color[] { Color.RED, Color.BLUE });
		// Bound to the broadcast address, this socket hears the server's output. The 10-second
		// timeout makes a silent server fail instead of hang.
		nodes = new DatagramSocket(6454, InetAddress.getByName("127.255.255.255"));
		nodes.setSoTimeout(10000);
		console = new DatagramSocket();
		
		System.setOut(new PrintStream(out, true));
		Dialogs answers = Dialogs.answer("Demo Show.shw");
		startServer();
		dialogs = answers.messages();
		// This does not fail on timeout; the tests check the output themselves.
		waitFor(() -> out.toString().contains("Broadcasting DMX to"));
	}
	
	// Main.main as the server runs it, in a thread of its own
	static Thread startServer(){
		Thread server = new Thread(() -> {
			try{
				Main.main(new String[0]);
			}catch (Exception e){
				e.printStackTrace();
			}
		});
		// A daemon thread, so the test JVM can end while Main.main still runs.
		server.setDaemon(true);
		server.start();
		return server;
	}
	
	private static void send(byte[] packet) throws Exception {
		console.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), 6454));
	}
	
	private static byte[] header(int opCode, int length){
		byte[] b = new byte[length];
		System.arraycopy("Art-Net".getBytes(), 0, b, 0, 7);
		// OpCode goes low byte first. Byte 7, the zero after "Art-Net", is left 0, and byte 11 is
		// protocol version 14.
		b[8] = (byte) opCode;
		b[9] = (byte) (opCode >> 8);
		b[11] = 14;
		return b;
	}
	
	// An ArtDmx frame of 512 channels: pairs of channel (from 1) and value, the rest 0
	private static void sendDmx(int universe, int... channelValues) throws Exception {
		// 18 header bytes and 512 channels. b[16] and b[17] give the length high byte first: 2, 0
		// is 0x0200 = 512.
		byte[] b = header(0x5000, 18 + 512);
		b[14] = (byte) universe;
		b[15] = (byte) (universe >> 8);
		b[16] = 2;
		for (int x = 0; x < channelValues.length; x += 2){
			// Channel 1 is byte 18, just after the header.
			b[17 + channelValues[x]] = (byte) channelValues[x + 1];
		}
		send(b);
	}
	
	// The next packet the nodes hear with this OpCode (and universe, for ArtDmx; -1 for any)
	private static byte[] receive(int opCode, int universe) throws Exception {
		byte[] buffer = new byte[1024];
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end){
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			nodes.receive(packet);
			if ((buffer[8] & 0xFF) + ((buffer[9] & 0xFF) << 8) == opCode
					&& (opCode != 0x5000 || universe < 0 || (buffer[14] & 0xFF) + ((buffer[15] & 0xFF) << 8) == universe)){
				// Copied because the buffer is reused for the next packet.
				return Arrays.copyOf(buffer, packet.getLength());
			}
		}
		// nodes.receive itself throws after 10 silent seconds. This line is reached only when
		// other packets keep coming.
		throw new AssertionError("nothing heard");
	}
	
	// Channel (from 1) of an ArtDmx frame
	private static int channel(byte[] frame, int channel){
		return frame[17 + channel] & 0xFF;
	}
	
	// The first ArtDmx frame of the universe where the channel's value is at least the value given
	private static byte[] frameWhere(int universe, int channel, int value) throws Exception {
		byte[] frame = receive(0x5000, universe);
		long end = System.currentTimeMillis() + 10000;
		// This skips frames sent before the console's values took effect.
		while (channel(frame, channel) < value && System.currentTimeMillis() < end){
			frame = receive(0x5000, universe);
		}
		return frame;
	}
	
	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end){
			Thread.sleep(20);
		}
	}
	
	@Test
	public void opensTheChosenShowAndSaysWhatItLoaded(){
		assertEquals(Arrays.asList("Choose a Show to Open"), dialogs);
		String text = out.toString();
		for (String line : new String[] { "SHOW: Demo Show", ".Matrix Server Dmx Address -> 1", ".Matrix Server Universe -> 0",
				"Loaded 2 Fixtures", "Loaded 9 Pixels", "Found folder : 10", "Found video: 10-redblue0.mov", "Loaded 1 Videos",
				"Generating 2 universes of DMX", "Listening on: 127.0.0.1", "Broadcasting DMX to: 127.255.255.255" }){
			assertTrue(line, text.contains(line));
		}
	}
	
	// First by name, so the reply sent at start is still to be heard
	@Test
	public void announcesItselfAndAnswersArtPoll() throws Exception {
		receive(0x2100, 0);
		send(header(0x2000, 14));
		byte[] reply = receive(0x2100, 0);
		// A 17-byte short name, its terminating zero included.
		assertEquals("LJB2of3 DradaNix\0", new String(reply, 26, 17, "US-ASCII"));
		// the node report, number of ports, port type and output status where Art-Net has them
		assertEquals("#0001 [0001]", new String(reply, 108, 12, "US-ASCII"));
		assertEquals(1, reply[173]);
		// -128 is 0x80 read as a signed byte.
		assertEquals(-128, reply[174]);
		assertEquals(-128, reply[182]);
	}
	
	@Test
	public void takesDmxOnTheShowsUniverseOnly() throws Exception {
		sendDmx(0, 100, 200);
		// Channel 100 (from 1) lands in dmxIn[99].
		waitFor(() -> Main.dmxIn[99] == 200);
		assertEquals(200, Main.dmxIn[99]);
		// universes 1 and 256 are not the show's
		sendDmx(1, 100, 7);
		sendDmx(256, 100, 7);
		// Universes 1 and 256 were sent first, so once channel 101 reads 1 their 7s would already
		// have replaced channel 100's 200 if they had been taken.
		sendDmx(0, 100, 200, 101, 1);
		waitFor(() -> Main.dmxIn[100] == 1);
		assertEquals(1, Main.dmxIn[100]);
		assertEquals(200, Main.dmxIn[99]);
	}
	
	@Test
	public void playsTheChosenMovieOnTheFixtures() throws Exception {
		// Layer one: full intensity, folder 10, movie 10, no scaling or moving, speed 100
		sendDmx(0, 1, 255, 2, 10, 3, 10, 5, 128, 6, 128, 7, 128, 8, 128, 9, 100);
		// Waits until the bar's last channel, cell 7's blue, shows the movie.
		byte[] bar = frameWhere(1, 24, 200);
		// cells 0 to 3 red, 4 to 7 blue
		for (int cell = 0; cell < 8; cell++){
			boolean red = cell < 4;
			assertEquals("cell " + cell, red ? 254 : 0, channel(bar, 3 * cell + 1), 12);
			assertEquals("cell " + cell, 0, channel(bar, 3 * cell + 2), 12);
			assertEquals("cell " + cell, red ? 0 : 254, channel(bar, 3 * cell + 3), 12);
		}
		// The cell's pixel offsets 0, 1 and 2 from address 10 are channels 10, 11 and 12. Its blue
		// at 12 comes from the movie's right half. The fixed offset 4 is channel 14.
		byte[] cell = frameWhere(3, 12, 200);
		assertEquals(254, channel(cell, 12), 12);
		assertEquals(200, channel(cell, 14));
		
		// Layer two adds the same movie: no channel goes past 255
		sendDmx(0, 1, 255, 2, 10, 3, 10, 5, 128, 6, 128, 7, 128, 8, 128, 9, 100,
				13, 255, 14, 10, 15, 10, 17, 128, 18, 128, 19, 128, 20, 128, 21, 100);
		// Each layer gives 254, and 254 + 254 is held at 255.
		bar = frameWhere(1, 24, 255);
		assertEquals(255, channel(bar, 1));
		assertEquals(255, channel(bar, 24));
	}
	
	@Test
	public void sendsAnArtDmxFrameForEachUniverse() throws Exception {
		TreeSet<Integer> universes = new TreeSet<Integer>();
		for (int x = 0; x < 50; x++){
			byte[] frame = receive(0x5000, -1);
			assertEquals(18 + 512, frame.length);
			assertEquals("Art-Net\0", new String(frame, 0, 8, "US-ASCII"));
			assertEquals(14, frame[11]);
			assertEquals(2, frame[16]);
			// Length bytes 2, 0, high byte first: 512 channels.
			assertEquals(0, frame[17]);
			universes.add((frame[14] & 0xFF) + ((frame[15] & 0xFF) << 8));
		}
		// Only universes 1 and 3 carry fixtures; universe 0 is the input.
		assertEquals(new TreeSet<Integer>(Arrays.asList(1, 3)), universes);
	}
}
