/*
 * Runs the server against an emptied shows folder, answering its one dialog with plain OK, and
 * checks that it reports no shows, loads no fixtures and keeps running.
 */
package dotmatrix;

import static org.junit.Assert.*;

import valsafen.Dialogs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class EmptyShowTest {
	
	@Test
	public void withNoShowsItSaysSoAndGoesOnWithNoFixtures() throws Exception {
		File[] shows = new File("shows").listFiles();
		if (shows != null){
			for (File show : shows){
				show.delete();
			}
		}
		new File("shows").mkdirs();
		new File("movies").mkdirs();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured before the server starts so its load report can be searched; the
		// one-second sleep below gives that report time to print.
		System.setOut(new PrintStream(out, true));
		Dialogs answers = Dialogs.answer((Object) null);
		Thread server = ServerTest.startServer();
		assertEquals(Arrays.asList("No Shows to Open"), answers.messages());
		Thread.sleep(1000);
		assertTrue(out.toString().contains("Loaded 0 Fixtures"));
		assertTrue(server.isAlive());
	}
}
