package com.vellanix.fo.util.storage;

import com.vellanix.fo.util.PropertiesUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import quickfix.SessionID;
import quickfix.SessionSettings;

/**
 * Creates message stores kept in files, one set of files per session id, under the folder named by
 * {@code FileStorePath} in the given properties file. A new store for the same session id
 * recovers the messages and the sequence number stored before.
 */
public class FileStoreFactory implements MessageStoreFactory {

	private final quickfix.FileStoreFactory mFactory;

	/**
	 * @param inPropertiesPath the properties file that names the store folder
	 */
	public FileStoreFactory(String inPropertiesPath) {
		SessionSettings settings = new SessionSettings();
		settings.setString(quickfix.FileStoreFactory.SETTING_FILE_STORE_PATH, PropertiesUtils
				.getPropertiesFromPath(inPropertiesPath).getProperty(quickfix.FileStoreFactory.SETTING_FILE_STORE_PATH));
		mFactory = new quickfix.FileStoreFactory(settings);
	}

	@Override
	public MessageStore create(String inSessionID) {
		final quickfix.MessageStore store = mFactory.create(new SessionID("FIX.4.4", inSessionID, "ORS"));
		return new MessageStore() {
			@Override
			public int getMsgSeqNum() throws IOException {
				return store.getNextSenderMsgSeqNum();
			}

			@Override
			public void setMsgSeqNum(int inSeq) throws IOException {
				store.setNextSenderMsgSeqNum(inSeq);
			}

			@Override
			public boolean set(int inSequence, String inMessage) throws IOException {
				return store.set(inSequence, inMessage);
			}

			@Override
			public void get(int inStart, int inEnd, Collection<String> outMessages) throws IOException {
				store.get(inStart, inEnd, outMessages);
			}

			@Override
			public Date getCreationTime() throws IOException {
				return store.getCreationTime();
			}

			@Override
			public void reset() throws IOException {
				store.reset();
			}

			@Override
			public void refresh() throws IOException {
				store.refresh();
			}
		};
	}
}
