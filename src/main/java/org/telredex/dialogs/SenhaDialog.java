/*
 * Asks for the password in a small dialog. OK and Enter in the field both store the typed text and
 * dispose the window, and closing it any other way disposes it with the password still null.
 */
package org.telredex.dialogs;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * Modal password prompt. getSenha gives null when the dialog was closed without OK.
 */
public class SenhaDialog extends JDialog {

	private JPasswordField campoSenha = new JPasswordField(8);
	private String senha = null;

	public SenhaDialog(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
		JButton ok = new JButton("OK");
		// One listener serves the button and the field, so both confirmation paths store the
		// password the same way.
		ActionListener confirma = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				senha = new String(campoSenha.getPassword());
				dispose();
			}
		};
		ok.addActionListener(confirma);
		campoSenha.addActionListener(confirma);
		getContentPane().setLayout(new FlowLayout());
		getContentPane().add(new JLabel("Senha"));
		getContentPane().add(campoSenha);
		getContentPane().add(ok);
		// Closing the window skips the listener, so senha keeps its null.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}

	public String getSenha() {
		return senha;
	}
}
