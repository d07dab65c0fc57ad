package com.vellanix.fo.mserver.client;

import com.vellanix.fo.mserver.MCommand;

import java.io.File;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.ssl.KeyStoreFactory;
import org.apache.mina.filter.ssl.SslContextFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One M server client: connects through the server's filter chain, logs in under its name and
 * keeps its session alive with heartbeats.
 */
public class MClientSupport {

	/** The trust store that holds the M server's certificate. */
	public static final String TRUST_STORE = "resources/certificate/client.ts";
	public static final String TRUST_STORE_PASSWORD = "<store-password>";
	/** The longest line, as the server's codec in resources/serverContext.xml allows. */
	public static final int MAX_LINE_LENGTH = 1048576;
	/** Heartbeats go out well inside the server's 60 s session time-out. */
	public static final long HEARTBEAT_INTERVAL = 20000L;

	private static final Logger LOGGER = LoggerFactory.getLogger(MClientSupport.class);

	private final String mName;
	private final SwingMClientHandler mHandler;
	private IoSession mSession;
	private Timer mHeartbeat;

	public MClientSupport(String inName, SwingMClientHandler inHandler) {
		mName = inName;
		mHandler = inHandler;
	}

	/**
	 * Connects (through SSL when asked, trusting the project's certificate) and logs in.
	 *
	 * @return false when it cannot connect
	 */
	public boolean connect(NioSocketConnector inConnector, SocketAddress inAddress, boolean inUseSsl) {
		try {
			if (inUseSsl) {
				KeyStoreFactory trustStore = new KeyStoreFactory();
				trustStore.setDataFile(new File(TRUST_STORE));
				trustStore.setPassword(TRUST_STORE_PASSWORD);
				SslContextFactory contextFactory = new SslContextFactory();
				contextFactory.setTrustManagerFactoryKeyStore(trustStore.newInstance());
				SslFilter sslFilter = new SslFilter(contextFactory.newInstance());
				sslFilter.setUseClientMode(true);
				inConnector.getFilterChain().addLast("sslFilter", sslFilter);
			}
			TextLineCodecFactory codec = new TextLineCodecFactory(StandardCharsets.UTF_8);
			codec.setDecoderMaxLineLength(MAX_LINE_LENGTH);
			codec.setEncoderMaxLineLength(MAX_LINE_LENGTH);
			inConnector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
			inConnector.setHandler(mHandler);
			ConnectFuture future = inConnector.connect(inAddress);
			future.awaitUninterruptibly();
			mSession = future.getSession();
			mSession.write(MCommand.LOGIN.toCode() + " " + mName);
			mHeartbeat = new Timer("Heartbeat-" + mName, true);
			mHeartbeat.schedule(new TimerTask() {
				@Override
				public void run() {
					if (mSession.isConnected()) {
						mSession.write(MCommand.HEARTBEAT.toCode() + " " + mName);
					} else {
						cancel();
					}
				}
			}, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL);
			return true;
		} catch (RuntimeIoException e) {
			LOGGER.warn("connect.:" + inAddress + ".:" + e);
			return false;
		} catch (Exception e) {
			LOGGER.error("connect.:" + inAddress, e);
			return false;
		}
	}

	/**
	 * Sends {@code Q} and stops the heartbeats.
	 */
	public void quit() {
		if (mHeartbeat != null) {
			mHeartbeat.cancel();
		}
		sendMessage(MCommand.QUIT.toCode());
	}

	/**
	 * Sends {@code B <text>}.
	 */
	public void broadcast(String inText) {
		sendMessage(MCommand.BROADCAST.toCode() + " " + inText);
	}

	/**
	 * Sends the text as it is.
	 */
	public void sendMessage(String inText) {
		if (mSession != null && mSession.isConnected()) {
			mSession.write(inText);
		}
	}
}
