package com.vellanix.fo.mserver.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vellanix.fo.mserver.MServerFixture;
import com.vellanix.fo.mserver.storage.MemoryMessageStore;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Swing client's window, as main builds it, driven through its buttons and its connect dialog
 * against an M server started from its context.
 */
public class SwingMClientTest {

	private static MServerFixture server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MServerFixture(61646, 19223, 19224);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}

	private static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	private static void click(Container root, String text) {
		for (AbstractButton b : find(root, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				SwingUtilities.invokeLater(b::doClick);
				return;
			}
		}
		throw new IllegalArgumentException(text);
	}

	private static Window awaitWindow(Predicate<Window> match) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && match.test(w)) {
					return w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no such window");
	}

	private static String text(SwingMClient frame) throws Exception {
		return onEdt(() -> find(frame.getContentPane(), JTextArea.class).get(0).getText());
	}

	private static void awaitText(SwingMClient frame, String text, int times) throws Exception {
		for (int i = 0; i < 100 && text(frame).split(text, -1).length - 1 < times; i++) {
			Thread.sleep(100);
		}
		assertEquals(text(frame), times, text(frame).split(text, -1).length - 1);
	}

	private static void connect(SwingMClient frame, String address, String name, boolean ssl) throws Exception {
		click(frame.getContentPane(), "Connect");
		ConnectDialog dialog = (ConnectDialog) awaitWindow(w -> w instanceof ConnectDialog);
		onEdt(() -> {
			List<JTextField> fields = find(dialog.getContentPane(), JTextField.class);
			fields.get(0).setText(address);
			fields.get(1).setText(name);
			find(dialog.getContentPane(), JCheckBox.class).get(0).setSelected(ssl);
			return null;
		});
		click(dialog.getContentPane(), "OK");
	}

	private static SwingMClient startFrame() throws Exception {
		return onEdt(() -> {
			SwingMClient frame = new SwingMClient();
			frame.pack();
			frame.setVisible(true);
			return frame;
		});
	}

	@Test
	public void showsLoginBroadcastsAndResentPositions() throws Exception {
		SwingMClient frame = startFrame();
		connect(frame, "localhost:" + server.port, "early", false);
		awaitText(frame, "You have joined the chat session.", 1);
		server.feed("mserver.listener", "first");
		server.feed("mserver.listener", "second");
		awaitText(frame, "received.:2=>second", 1);

		click(frame.getContentPane(), "Disconnect");
		awaitText(frame, "Connection closed.", 1);
		awaitText(frame, "You have left the chat session.", 1);
		click(frame.getContentPane(), "Clear");
		awaitText(frame, "received", 0);

		// A client that logs in late, here through the SSL port, asks for the positions it missed.
		connect(frame, "localhost:" + server.sslPort, "late", true);
		awaitText(frame, "You have joined the chat session.", 1);
		server.feed("mserver.listener", "third");
		awaitText(frame, "received.:3=>third", 1);
		awaitText(frame, "received.:1=>first", 1);
		awaitText(frame, "received.:2=>second", 1);

		click(frame.getContentPane(), "Quit");
		awaitText(frame, "Connection closed.", 1);
		assertFalse(onEdt(frame::isDisplayable));
	}

	@Test
	public void eachClientKeepsItsOwnStoreAndWholeResentTexts() throws Exception {
		SwingMClientHandler.Callback quiet = (SwingMClientHandler.Callback) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {SwingMClientHandler.Callback.class}, (p, m, a) -> null);
		SwingMClientHandler first = new SwingMClientHandler(quiet, new MemoryMessageStore());
		SwingMClientHandler second = new SwingMClientHandler(quiet, new MemoryMessageStore());
		first.messageReceived(null, "B OK 3\u0001tick");
		assertEquals("tick", first.getMessageStore().getMessage(3));
		assertEquals(Integer.valueOf(0), second.getMessageStore().getMessageCount());
		second.messageReceived(null, "R OK 12 hello world");
		assertEquals("hello world", second.getMessageStore().getMessage(12));
	}

	@Test
	public void tellsWhenItCannotConnect() throws Exception {
		SwingMClient frame = startFrame();
		connect(frame, "localhost:1", "nobody", false);
		Window error = awaitWindow(w -> !find((Container) w, JOptionPane.class).isEmpty());
		assertTrue(onEdt(() -> find((Container) error, JOptionPane.class).get(0).getMessage().toString())
				.startsWith("Could not connect to localhost:1."));
		onEdt(() -> {
			error.dispose();
			frame.dispose();
			return null;
		});
	}
}
