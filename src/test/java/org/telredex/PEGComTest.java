/*
 * Exercises PEGCom over two virtual serial ports: one made by socat that never answers, and one
 * run by the simulator script with password 1234. Setup waits for both ports and opens the
 * simulator's port once. Every test shares that one static PEGCom, so each test leaves it open for
 * the next.
 */
package org.telredex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the requests over RXTX against stubs/peg-simulado.sh (password 1234, signal 20, version 1,
 * voltage byte 10), with a silent pty listed before it.
 */
public class PEGComTest {

	/**
	 * The property lists the ports separated by colons: the silent one first, then the simulated
	 * PEG.
	 */
	private static String[] portas = System.getProperty("gnu.io.rxtx.SerialPorts").split(":");
	private static Process mudo, simulado;
	private static PEGCom peg;
	private static Util util = new Util(null);

	@BeforeClass
	public static void iniciaPortas() throws Exception {
		mudo = new ProcessBuilder("socat", "PTY,link=" + portas[0] + ",raw,echo=0",
				"EXEC:sleep 3600").inheritIO().start();
		simulado = new ProcessBuilder("stubs/peg-simulado.sh", portas[1], "1234", "20", "1",
				"10").inheritIO().start();
		// This polls up to 100 times 50 ms, about 5 seconds, for both port files before going on.
		for (int f = 0; f < 100 && !(new File(portas[0]).exists() && new File(portas[1]).exists()); f++)
			Thread.sleep(50);
		peg = new PEGCom();
		peg.setPort(portas[1]);
		assertTrue(peg.open());
	}

	@AfterClass
	public static void terminaPortas() {
		peg.close();
		mudo.destroy();
		simulado.destroy();
	}

	@Test
	public void autodetectaEReabre() {
		// The port is closed first so that autodetection has to scan the list, skip the silent
		// port and pick the second one.
		peg.close();
		assertEquals(Arrays.asList(portas), peg.getPortList());
		assertTrue(peg.autodetectarPorta());
		assertEquals(portas[1], peg.getPort());
		assertTrue(peg.isDeviceConnected());
		peg.close();
		assertTrue(peg.open());
		assertTrue(peg.autodetect());
	}

	@Test
	public void nivelDeSinal() {
		assertEquals(20, peg.getSignalLevel("1234"));
		// A wrong password gives 0 rather than an error.
		assertEquals(0, peg.getSignalLevel("4321"));
	}

	@Test
	public void leConfiguracoes() {
		byte[] c = peg.getConfiguracoes("1234".getBytes());
		assertEquals(91, c.length);
		assertEquals(1, c[0]);
		assertEquals(10, c[1]);
		assertNull(peg.getConfiguracoes("4321".getBytes()));
	}

	@Test
	public void enviaConfiguracao() {
		byte[] pacote = ConfiguradorPEG.pacoteConfig(util, "1234", "novo texto");
		assertTrue(peg.setenviaConfig(pacote));
		byte[] c = peg.getConfiguracoes("1234".getBytes());
		assertEquals("novo texto", util.limpa(new String(c, 2, 89)));
		// Changing only the checksum byte makes the simulator refuse the packet even with the
		// right password.
		pacote[96]++;
		assertFalse(peg.setenviaConfig(pacote));
	}
}
