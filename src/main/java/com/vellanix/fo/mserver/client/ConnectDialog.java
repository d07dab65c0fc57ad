/*
 * Modal dialog that gathers the settings for starting M server clients: address, user name, client
 * count and SSL. A caller that shows it is blocked until OK, Cancel or the window's close button
 * disposes it, and then reads isCancelled and the getters. The fields keep their text after
 * dispose, so they can still be read then. Only OK clears the cancelled flag.
 */
package com.vellanix.fo.mserver.client;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Asks for the M server's address, the user name, the number of clients and whether to use SSL.
 */
public class ConnectDialog extends JDialog {
	private static final long serialVersionUID = 2009384520250666216L;

	/** The M server's plain port on this machine. */
	public static final String DEFAULT_SERVER = "localhost:9123";

	private final JTextField serverField = new JTextField(DEFAULT_SERVER, 20);
	private final JTextField usernameField = new JTextField("user", 20);
	private final JTextField countField = new JTextField("1", 5);
	private final JCheckBox sslCheckBox = new JCheckBox("Use SSL");
	/**
	 * Starts true so that closing through the window frame, which runs neither action, reads as
	 * cancelled.
	 */
	private boolean cancelled = true;

	public ConnectDialog(JFrame owner) {
		super(owner, "Connect", true);
		// Four rows of label and input pairs; the last row's empty label keeps the checkbox in the
		// right-hand column.
		JPanel fields = new JPanel(new GridLayout(4, 2, 5, 5));
		fields.setBorder(new EmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel("Server address:"));
		fields.add(serverField);
		fields.add(new JLabel("Username:"));
		fields.add(usernameField);
		fields.add(new JLabel("Number of clients:"));
		fields.add(countField);
		fields.add(new JLabel(""));
		fields.add(sslCheckBox);
		JButton okButton = new JButton(new AbstractAction("OK") {
			private static final long serialVersionUID = -2292183622613960604L;

			public void actionPerformed(ActionEvent e) {
				// Cleared before dispose, so the flag is already false when the modal show returns
				// to the caller.
				cancelled = false;
				dispose();
			}
		});
		JButton cancelButton = new JButton(new AbstractAction("Cancel") {
			private static final long serialVersionUID = 6122393546173723305L;

			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter in any field acts as OK.
		getRootPane().setDefaultButton(okButton);
		setLocationRelativeTo(owner);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * The text as typed, in host:port form by default; it is not parsed here.
	 */
	public String getServerAddress() {
		return serverField.getText();
	}

	public String getUsername() {
		return usernameField.getText();
	}

	/**
	 * Throws NumberFormatException unless the text is a whole number; trim lets surrounding spaces
	 * through, so " 3 " gives 3.
	 */
	public int getClientCount() {
		return Integer.parseInt(countField.getText().trim());
	}

	public boolean isUseSsl() {
		return sslCheckBox.isSelected();
	}
}
