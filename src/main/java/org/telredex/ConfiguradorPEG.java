/*
 * Builds a Swing window whose buttons drive one shared PEGCom serial link and report through one
 * Util. Conectar opens the selected port and marks the device connected only if a PEG answers
 * there. Every action that needs the password first passes through pedeSenha, which relies on that
 * connected flag. Reading fills the fields from the device's reply, and sending packs the edited
 * text into the packet that pacoteConfig builds.
 */
package org.telredex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Main window: joins each button to one PEGCom and one Util.
 */
public class ConfiguradorPEG extends JFrame {

	private PEGCom peg = new PEGCom();
	private Util util = new Util(this);
	/**
	 * The combo is filled once from getPortList when the window is built, and nothing shown here
	 * refreshes it.
	 */
	private JComboBox comboPortas = new JComboBox(peg.getPortList());
	private JTextField campoVersao = new JTextField(4);
	private JTextField campoTensao = new JTextField(6);
	private JTextField campoConfiguracao = new JTextField(40);

	public ConfiguradorPEG() {
		super("Configurador PEG");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// Version and voltage only come from the device, while the configuration stays editable
		// because enviarConfiguracao sends its text back.
		campoVersao.setEditable(false);
		campoTensao.setEditable(false);

		JPanel painelPorta = new JPanel(new FlowLayout());
		painelPorta.add(new JLabel("Porta"));
		painelPorta.add(comboPortas);
		adicionaBotao(painelPorta, "Conectar", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				conectar();
			}
		});
		adicionaBotao(painelPorta, "Autodetectar", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				autodetectar();
			}
		});
		adicionaBotao(painelPorta, "Desconectar", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				peg.close();
			}
		});

		JPanel painelCampos = new JPanel(new GridLayout(3, 2));
		painelCampos.add(new JLabel("Versão"));
		painelCampos.add(campoVersao);
		painelCampos.add(new JLabel("Tensão"));
		painelCampos.add(campoTensao);
		painelCampos.add(new JLabel("Configuração"));
		painelCampos.add(campoConfiguracao);

		JPanel painelAcoes = new JPanel(new FlowLayout());
		adicionaBotao(painelAcoes, "Sinal", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sinal();
			}
		});
		adicionaBotao(painelAcoes, "Ler configuração", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				lerConfiguracao();
			}
		});
		adicionaBotao(painelAcoes, "Enviar configuração", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enviarConfiguracao();
			}
		});

		getContentPane().add(painelPorta, BorderLayout.NORTH);
		getContentPane().add(painelCampos, BorderLayout.CENTER);
		getContentPane().add(painelAcoes, BorderLayout.SOUTH);
		pack();
	}

	private void adicionaBotao(JPanel painel, String nome, ActionListener acao) {
		JButton botao = new JButton(nome);
		botao.addActionListener(acao);
		painel.add(botao);
	}

	private void conectar() {
		String porta = (String) comboPortas.getSelectedItem();
		// The port must be set before open, because open acts on the port chosen here.
		peg.setPort(porta);
		if (!peg.open()) {
			util.mensagemErro("Não foi possível abrir a porta " + porta);
			return;
		}
		// Opening the port only proves it exists, so a PEG must also answer on it; if none does,
		// the port is closed again rather than left held.
		if (peg.autodetect()) {
			// pedeSenha checks this flag, so until it is set every password action stops with an
			// alert.
			peg.setDeviceConnected(true);
			util.mensagemInfo("PEG conectado na porta " + porta);
		} else {
			peg.close();
			util.mensagemErro("Nenhum PEG respondeu na porta " + porta);
		}
	}

	private void autodetectar() {
		if (peg.autodetectarPorta()) {
			// Selecting the found port lets a later Conectar reuse it.
			comboPortas.setSelectedItem(peg.getPort());
			util.mensagemInfo("PEG encontrado na porta " + peg.getPort());
		} else {
			util.mensagemErro("Nenhum PEG encontrado nas portas seriais");
		}
	}

	/**
	 * Common start of the actions that need the password: null when the action can't go on.
	 */
	private String pedeSenha() {
		if (!peg.isDeviceConnected()) {
			util.mensagemAlerta("Conecte-se a um PEG primeiro");
			return null;
		}
		// A null here, for example from a dialog closed without OK, is rejected by validaSenha
		// like any other bad password.
		String senha = util.getSenha();
		if (!util.validaSenha(senha)) {
			util.mensagemErro("Senha inválida: são 4 letras, dígitos ou espaços");
			return null;
		}
		return senha;
	}

	private void sinal() {
		String senha = pedeSenha();
		if (senha != null)
			util.mensagemInfo("Nível de sinal: " + peg.getSignalLevel(senha));
	}

	private void lerConfiguracao() {
		String senha = pedeSenha();
		if (senha == null)
			return;
		byte[] c = peg.getConfiguracoes(senha.getBytes());
		// 91 is 1 version byte, 1 voltage byte and 89 text bytes, so a null or short reply stops
		// before any index is read.
		if (c == null || c.length < 91) {
			util.mensagemErro("O PEG não respondeu: senha errada ou PEG ausente");
			return;
		}
		campoVersao.setText(String.valueOf(c[0]));
		// The mask turns the signed byte into 0..255, so for example byte -1 reaches getTensao as
		// 255.
		campoTensao.setText(util.getTensao(c[0], c[1] & 0xFF));
		// The text is the 89 bytes from offset 2, and limpa strips the padding that stuffField
		// adds when sending, as the round trip of "abc" in UtilTest shows.
		campoConfiguracao.setText(util.limpa(new String(c, 2, 89)));
	}

	private void enviarConfiguracao() {
		String senha = pedeSenha();
		if (senha == null)
			return;
		// The field text is sent as typed, and stuffField fits it to the 89-byte slot.
		if (peg.setenviaConfig(pacoteConfig(util, senha, campoConfiguracao.getText())))
			util.mensagemInfo("Configuração enviada");
		else
			util.mensagemErro("O PEG não aceitou a configuração");
	}

	/**
	 * 0x55, 95, then the load [0x03, 4 password bytes, 89 text bytes] and its checksum: 97 bytes.
	 */
	static byte[] pacoteConfig(Util util, String senha, String texto) {
		// 94 is 1 command byte, 4 password bytes and 89 text bytes; the length byte 95 counts this
		// load plus the checksum, and the total is 2 + 94 + 1 = 97.
		byte[] load = new byte[94];
		load[0] = 0x03;
		// The password must yield at least four bytes, or arraycopy throws; pedeSenha only passes
		// passwords that validaSenha accepts.
		System.arraycopy(senha.getBytes(), 0, load, 1, 4);
		System.arraycopy(util.stuffField(texto, 89), 0, load, 5, 89);
		byte[] pacote = new byte[97];
		pacote[0] = 0x55;
		pacote[1] = 95;
		System.arraycopy(load, 0, pacote, 2, 94);
		// The checksum covers only the load, not the two header bytes.
		pacote[96] = util.calculaCheck(load);
		return pacote;
	}

	public static void main(String[] args) {
		// The window is built and shown on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ConfiguradorPEG().setVisible(true);
			}
		});
	}
}
