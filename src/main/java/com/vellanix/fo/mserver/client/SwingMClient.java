/*
 * Swing window that opens several MINA connections from one connect dialog, each client with its
 * own handler and in-memory store, and sends typed text through all of them. Handler callbacks
 * arrive on the IO thread and reach the text area and buttons through the event dispatch thread.
 * The client, handler and connector lists grow together on each successful connect. Logout quits
 * the clients, and the close button also disposes their connectors before closing the frame.
 */
package com.vellanix.fo.mserver.client;

import com.vellanix.fo.mserver.storage.MemoryMessageStore;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Chat client with Swing GUI.
 * 
 */
public class SwingMClient extends JFrame implements SwingMClientHandler.Callback {
	private static final long serialVersionUID = 1538675161745436968L;
	private JTextField inputText;
	private JButton loginButton;
	private JButton disconnectButton;
	private JButton closeButton;
	private JButton clearButton;
	private JTextField serverField;
	private JTextField nameField;
	private JTextArea area;

private List<MClientSupport> clients;
private List<SwingMClientHandler> handlers;
/**
 * The three lists grow together, one entry each, and only for connections that succeed, so one
 * index refers to one client, its handler and its connector.
 */
private List<NioSocketConnector> connectors = new ArrayList<NioSocketConnector>();  

	public SwingMClient() {
		super("Chat Client based on Apache MINA");
		clients = new ArrayList<MClientSupport>();
		handlers = new ArrayList<SwingMClientHandler>();


		loginButton = new JButton(new LoginAction());
		loginButton.setText("Connect");
		disconnectButton = new JButton(new LogoutAction());
		disconnectButton.setText("Disconnect");
		clearButton = new JButton(new ClearAction());
		clearButton.setText("Clear");
		closeButton = new JButton(new QuitAction());
		closeButton.setText("Quit");
		inputText = new JTextField(30);
		inputText.setAction(new BroadcastAction());

		area = new JTextArea(30, 50);
		area.setLineWrap(true);
		area.setEditable(false);
		JScrollPane sp = new JScrollPane(area);

		nameField = new JTextField(10);
		nameField.setEditable(false);
		serverField = new JTextField(10);
		serverField.setEditable(false);

		JPanel h = new JPanel();
		h.setLayout(new BoxLayout(h, BoxLayout.LINE_AXIS));
		h.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JLabel nameLabel = new JLabel("Name: ");
		JLabel serverLabel = new JLabel("Server: ");
		h.add(nameLabel);
		h.add(Box.createRigidArea(new Dimension(10, 0)));
		h.add(nameField);
		h.add(Box.createRigidArea(new Dimension(10, 0)));
		h.add(Box.createHorizontalGlue());
		h.add(Box.createRigidArea(new Dimension(10, 0)));
		h.add(serverLabel);
		h.add(Box.createRigidArea(new Dimension(10, 0)));
		h.add(serverField);

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		p.setBorder(new EmptyBorder(10, 10, 10, 10));
		JPanel left = new JPanel();
		left.setLayout(new BoxLayout(left, BoxLayout.PAGE_AXIS));
		left.add(sp);
		left.add(Box.createRigidArea(new Dimension(0, 5)));
		left.add(Box.createHorizontalGlue());
		left.add(inputText);
		JPanel right = new JPanel();
		right.setLayout(new BoxLayout(right, BoxLayout.PAGE_AXIS));
		right.add(loginButton);
		right.add(Box.createRigidArea(new Dimension(0, 5)));
		right.add(disconnectButton);
		right.add(Box.createHorizontalGlue());
		right.add(Box.createRigidArea(new Dimension(0, 25)));
		right.add(closeButton);
		right.add(Box.createRigidArea(new Dimension(0, 15)));
		right.add(clearButton);
		p.add(left);
		p.add(Box.createRigidArea(new Dimension(10, 0)));
		p.add(right);

		getContentPane().add(h, BorderLayout.NORTH);
		getContentPane().add(p);
		// Runs alongside the QuitAction set on this button; besides quitting each client it
		// disposes every connector, which releases its IO resources, before closing the frame.
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(SwingMClient.this.clients!=null)
				{
					for (MClientSupport client : SwingMClient.this.clients) {

						client.quit();
					}
				}
				if(SwingMClient.this.connectors!=null)
				{
					for (NioSocketConnector connector : SwingMClient.this.connectors) {
						connector.dispose();
					}
				}
				SwingMClient.this.dispose();
			}

		});

		// Starts in the logged-out state, with only Connect enabled, until a handler callback
		// reports a session.
		setLoggedOut();

		// Closing the window exits the JVM, whereas Quit and the close button only dispose the
		// frame.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	}

	public class LoginAction extends AbstractAction {

		private static final long serialVersionUID = 3596719854773863244L;

		public void actionPerformed(ActionEvent e) {
			ConnectDialog dialog = new ConnectDialog(SwingMClient.this);
			dialog.pack();
			dialog.setVisible(true);
			if (!dialog.isCancelled()) {
				SocketAddress address = parseSocketAddress(dialog.getServerAddress());
				int clientCount = dialog.getClientCount();
				// Creates clientCount clients numbered clientCount to 2*clientCount-1: a count of
				// 3 with user name u gives u-3, u-4 and u-5.
				for(int i=clientCount;i< clientCount+clientCount;i++)
				{
				String name = dialog.getUsername()+"-"+String.valueOf(i);
				// Each client gets its own handler and in-memory store, so sequence tracking and
				// resend requests stay per connection.
				SwingMClientHandler mclienthandler = new SwingMClientHandler(SwingMClient.this, new MemoryMessageStore());
				MClientSupport client = new MClientSupport(name, mclienthandler);
				// The name and server fields end up showing the last client created.
				nameField.setText(name);
				serverField.setText(dialog.getServerAddress());

				NioSocketConnector connector = new NioSocketConnector();
				// A fresh connector per client; a failed connect only shows a message and the loop
				// goes on with the next client.
				if (!client.connect(connector,address, dialog.isUseSsl())) {
					JOptionPane.showMessageDialog(SwingMClient.this, "Could not connect to " + dialog.getServerAddress() + ". ");
				}else{//成功才添加进list
					SwingMClient.this.clients.add(client);
					SwingMClient.this.handlers.add(mclienthandler);
					SwingMClient.this.connectors.add(connector);
				}
				}
			}
		}
	}

	private class LogoutAction extends AbstractAction {
		private static final long serialVersionUID = 1655297424639924560L;

		public void actionPerformed(ActionEvent e) {
			try {
				if(SwingMClient.this.clients!=null)
				{
					// Clients and connectors stay in their lists after quitting, so a later
					// Connect adds to them and broadcasts still go through every one.
					for (MClientSupport client : SwingMClient.this.clients) {

						client.quit();
					}
				}
				// Buttons switch back at once instead of waiting for the loggedOut callback.
				setLoggedOut();
			} catch (Exception e1) {
				JOptionPane.showMessageDialog(SwingMClient.this,"Session could not be closed.");
			}
		}
	}

	private class ClearAction extends AbstractAction {
		private static final long serialVersionUID = -797049366783121831L;

		public void actionPerformed(ActionEvent e) {
			area.setText("");
		}
	}

	private class BroadcastAction extends AbstractAction {

		private static final long serialVersionUID = -6276019615521905411L;

		public void actionPerformed(ActionEvent e) {
			// Fires when Enter is pressed in the input field; the same text goes out through every
			// client, then the field is cleared.
			if(SwingMClient.this.clients!=null)
			{
				for (MClientSupport client : SwingMClient.this.clients) {

					client.broadcast(inputText.getText());
				}
			}
			inputText.setText("");
		}
	}

	private class QuitAction extends AbstractAction {
		private static final long serialVersionUID = -6389802816912005370L;

		public void actionPerformed(ActionEvent e) {
			if(SwingMClient.this.clients!=null)
			{
				for (MClientSupport client : SwingMClient.this.clients) {

					client.quit();
				}
			}
			dispose();
		}
	}

	// The callbacks come on the MINA IO thread: these hand their work to the event dispatch thread.
	private void setLoggedOut() {
		SwingUtilities.invokeLater(() -> {
			inputText.setEnabled(false);
			disconnectButton.setEnabled(false);
			loginButton.setEnabled(true);
		});
	}

	private void setLoggedIn() {
		SwingUtilities.invokeLater(() -> {
			inputText.setEnabled(true);
			disconnectButton.setEnabled(true);
			loginButton.setEnabled(false);
		});
	}

	private void append(final String text) {
		SwingUtilities.invokeLater(() -> area.append("\n" + text));
	}

	private void notifyError(final String message) {
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(SwingMClient.this, message));
	}

	private SocketAddress parseSocketAddress(String s) {
		s = s.trim();
		// "host:9123" gives that host and port; "9123" has index -1, so substring(0) is the whole
		// string and the result is the wildcard address on port 9123; ":9123" has index 0 and also
		// takes the else branch.
		int colonIndex = s.indexOf(":");
		if (colonIndex > 0) {
			String host = s.substring(0, colonIndex);
			int port = parsePort(s.substring(colonIndex + 1));
			return new InetSocketAddress(host, port);
		} else {
			int port = parsePort(s.substring(colonIndex + 1));
			return new InetSocketAddress(port);
		}
	}

	private int parsePort(String s) {
		try {
			// A bad port becomes an IllegalArgumentException naming the text, which propagates out
			// of LoginAction.
			return Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Illegal port number: " + s);
		}
	}

	/**
	 * Every client's handler calls these methods, so the button state follows whichever client
	 * reported last.
	 */
	public void connected() {
		setLoggedIn();
	}

	public void disconnected() {
		// append adds its own leading newline, so texts that already end in one are separated by a
		// blank line.
		append("Connection closed.\n");
		setLoggedOut();
	}

	public void error(String message) {
		notifyError(message + "\n");
	}

	public void loggedIn() {
		append("You have joined the chat session.\n");
		setLoggedIn();
	}

	public void loggedOut() {
		append("You have left the chat session.\n");
		setLoggedOut();
	}

	public void messageReceived(final String message) {
		append(message + "\n");
	}

	public static void main(String[] args) {
		SwingMClient client = new SwingMClient();
		client.pack();
		client.setVisible(true);
	}

	@Override
	public void get_heartbeat() {
		append("You still alive!");
		append("\n");
	}

	@Override
	public void reply(String message) {
		append("Requesting resend message " + message);
		// A resend request goes out through every client, not only one.
		for (MClientSupport client : clients) {
			client.sendMessage(message);
		}
	}

}
