/*
 * Shared helpers for the configurator window: packet checksums and fixed-width fields for data
 * sent to the device, cleanup of text read back from it, password checks, voltage formatting, and
 * Swing message and password dialogs shown over the parent window passed to the constructor.
 */
package org.telredex;

import javax.swing.JOptionPane;

import org.telredex.dialogs.SenhaDialog;

public class Util {

	ConfiguradorPEG parent = null;

	public Util(ConfiguradorPEG parent) {
		this.parent = parent;
	}

	/**
	 * Uses the same rule as the PEGCom checksum; for example {0x55, 0x01} sums to 86 (0x56),
	 * giving 0xA9.
	 */
	public byte calculaCheck(byte[] load) {
		byte retorno = 0;
		int check = 0;
		int size = load.length;
		for (int f = 0; f < size; f++) {
			check += load[f];

		}
		retorno = (byte) (0xFF - (check & 0xFF));
		return retorno;
	}

	public String limpa(String arg) {
		if (arg != null) {
			// Strips every control character except NUL, line breaks included, so the next
			// pattern's .* reaches the end of the string. The text is then cut at the first NUL:
			// ABC followed by NUL padding gives ABC.
			arg = arg.replaceAll("[\\p{Cntrl}&&[^\0]]", "");
			arg = arg.replaceAll("\0.*", "");

			return arg;
		} else {
			return arg;
		}

	}

	/**
	 * valor must not have more characters than tamanho, or the copy throws
	 * IndexOutOfBoundsException; "AB" with 4 gives A, B, 0, 0.
	 */
	public byte[] stuffField(String valor, int tamanho) {
		byte[] retorno = new byte[tamanho];
		int stringSize = valor.length();
		System.arraycopy(valor.getBytes(), 0, retorno, 0, stringSize);
		for (int f = stringSize; f < tamanho; f++) {
			retorno[f] = 0;
		}

		return retorno;
	}

	public void mensagemInfo(String mensagem) {
		JOptionPane.showMessageDialog(parent, mensagem, "Aviso",
				JOptionPane.INFORMATION_MESSAGE);
	}

	public void mensagemErro(String mensagem) {
		JOptionPane.showMessageDialog(parent, mensagem, "Erro",
				JOptionPane.ERROR_MESSAGE);
	}

	public void mensagemAlerta(String mensagem) {
		JOptionPane.showMessageDialog(parent, mensagem, "Alerta",
				JOptionPane.WARNING_MESSAGE);
	}

	public String getSenha() {
		SenhaDialog senhadlg = new SenhaDialog(parent, "", true);
		senhadlg.setLocationRelativeTo(parent);
		senhadlg.setVisible(true);

		return senhadlg.getSenha();

	}

	/**
	 * Passes only for exactly four characters, all letters, digits or spaces. Any other character
	 * is stripped and shortens the text, so "ab1!" becomes "ab1" and fails.
	 */
	boolean validaSenha(String senha) {
		boolean retorno = false;

		if ((senha != null) && (senha.length() == 4)) {
			senha = senha.replaceAll("[^A-Za-z0-9 ]", "");
			if (senha.length() != 4) {
				return false;

			}

			return true;
		}

		return retorno;
	}

	/**
	 * Version 0 gives an empty string, and a version with no case gives "0.000". Versions 1 and 2
	 * share (700 + raw*88)/1000, so raw 10 gives 1.580. String.format uses the default locale, so
	 * the decimal separator may be a comma.
	 */
	public String getTensao(int versao, int valorRaw) {
		String retorno = "";
		double vtemp = 0;
		if (versao != 0) {
			switch (versao) {
			case 1:
				vtemp = ((700 + (valorRaw * 8 * 11)) / 1000.0);
				break;
			case 2:
				vtemp = ((700 + (valorRaw * 8 * 11)) / 1000.0);
				break;
			case 3:
				// 200 + 8 * (valorraw * 19.33)
				vtemp = ((200 + (valorRaw * 8 * 19.33)) / 1000);
				break;
			case 4:
				vtemp = ((valorRaw * 8 * 2.57) / 1000);
				break;
			}
			retorno = String.format("%.3f", vtemp);
		}

		return retorno;
	}
}
