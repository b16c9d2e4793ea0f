/*
 * Checks Util's pure helpers with no window: voltage text per version, the password rule, field
 * padding, and the checksum.
 */
package org.telredex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {

	private Util util = new Util(null);

	@Test
	public void tensaoPorVersao() {
		assertEquals("", util.getTensao(0, 10));
		// For version 1 and raw byte 10 the text is 1.58 in the locale's three-decimal form, while
		// version 0 gives an empty string.
		assertEquals(String.format("%.3f", 1.58), util.getTensao(1, 10));
		assertEquals(String.format("%.3f", 0.0), util.getTensao(9, 10));
	}

	@Test
	public void regraDaSenha() {
		assertTrue(util.validaSenha("ab 1"));
		assertFalse(util.validaSenha("12345"));
		assertFalse(util.validaSenha("12-4"));
		assertFalse(util.validaSenha(null));
	}

	@Test
	public void campoPreenchidoELimpo() {
		byte[] campo = util.stuffField("abc", 89);
		assertEquals(89, campo.length);
		assertEquals("abc", util.limpa(new String(campo)));
	}

	@Test
	public void checksum() {
		// 0xED is 0xFF minus the sum 0x02 + 0x10 = 0x12, the same rule the simulator uses to check
		// packets.
		assertEquals((byte) 0xED, util.calculaCheck(new byte[] { 0x02, 0x10 }));
	}
}
