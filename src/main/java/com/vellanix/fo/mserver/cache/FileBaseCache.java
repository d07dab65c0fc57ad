/*
 * Appends string messages to a pair of per-day files and serves them back by sequence number. Each
 * put writes the bytes to the message file and a 16-byte record (int sequence, long offset, int
 * size) to the header file. Bounded TreeMaps keep the newest offsets and decoded messages in
 * memory. initialize, run from afterPropertiesSet or reset, opens both files, rebuilds the maps
 * from the header and raises currentSeq to the largest stored sequence. Lookups try memory first,
 * then scan the header and read from the message file. File names are recomputed from the current
 * date on each call, while the write handles stay the ones opened by the last initialize.
 */
package com.vellanix.fo.mserver.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class FileBaseCache implements ICache<Integer, String>,InitializingBean {

	private String headerFileName;
	private String messageFileName;
	/**
	 * Directory holding the daily files; initialize creates it when it is missing.
	 */
	private final String baseFilePath;
	private static Logger logger = LoggerFactory.getLogger(FileBaseCache.class);

	public final static String DATE_FORMAT_TODAY = "yyyyMMdd";
	
	/**
	 * Uses the default time zone and gives eight digits: year, then month, then day.
	 */
	private String getDateFormated(){
		Calendar c = Calendar.getInstance(); 
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_TODAY);
		return sdf.format(c.getTime()); 
	}

	public String getHeaderFileName() {
		// The configured suffix follows the date with no separator between them.
		return baseFilePath+"/"+getDateFormated()+headerFileName;
	}

	public String getMessageFileName() {
		return baseFilePath+"/"+getDateFormated()+messageFileName;
	}

	public void setHeaderFileName(String headerFileName) {
		this.headerFileName = headerFileName;
	}

	public void setMessageFileName(String messageFileName) {
		this.messageFileName = messageFileName;
	}

	private DataOutputStream headerDataOutputStream;
	private FileOutputStream headerFileOutputStream;

	/**
	 * Maps each sequence to {offset, size} in the message file, holding at most maxCachedMsgs
	 * entries with the lowest sequence dropped first.
	 */
	private TreeMap<Integer, long[]> messageIndex;
	/**
	 * Decoded messages by sequence, bounded in the same way as messageIndex.
	 */
	private TreeMap<Integer, String> messageCache;

	private RandomAccessFile messageFile;
	/**
	 * Highest sequence assigned so far or read from the header; the next put uses currentSeq + 1.
	 */
	private int currentSeq;
	/**
	 * When true, each put forces both files to the storage device; it starts as false.
	 */
	private boolean syncWrites;

	public boolean isSyncWrites() {
		return syncWrites;
	}

	public void setSyncWrites(boolean syncWrites) {
		this.syncWrites = syncWrites;
	}

	/**
	 * Must be at least 1. With 0, the first insert calls firstKey on an empty map, which throws
	 * NoSuchElementException.
	 */
	private final int maxCachedMsgs;

	public FileBaseCache(String basePath, int maxcached) {
		this.baseFilePath = basePath;
		this.syncWrites = false;
		this.maxCachedMsgs = maxcached;
		
	}

	/**
	 * Closes open handles before the optional delete. Errors are logged and rethrown, so a cache
	 * whose files cannot be opened does not start.
	 */
	void initialize(boolean deleteFiles) {
		try {
			File saveDir = new File(baseFilePath);
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
			closeFiles();
			if (deleteFiles)
				deleteFiles();
			// open the indexes
			this.messageIndex = new TreeMap<Integer, long[]>();
			this.messageCache = new TreeMap<Integer, String>();

			// Must run before initializeMessageCache, which reads through messageIndex and the
			// messageFile that this step opens.
			initializeMessageIndex();
			logger.info("initialize.:" + "messageIndex="+ this.messageIndex.size());
			// initialize messagecache
			initializeMessageCache();
			logger.info("initialize.:" + "messageCache.:"+ this.messageCache.size());
		} catch (Exception ex) {
			logger.error("initialize.:Error.:",ex);
			throw new IllegalStateException("initialize.:" + baseFilePath, ex);
		}
	}

	/**
	 * Fills messages with sequences startSequence..endSequence inclusive, in ascending order, and
	 * skips numbers found neither in memory nor in the header. For 5..7 with only 5 in memory, the
	 * header is read record by record until 6 and 7 are both found or the file ends. If numbers
	 * are missing from memory and the header file does not exist, FileInputStream throws
	 * FileNotFoundException.
	 */
	@Override
	public void get(int startSequence, int endSequence,
			Collection<String> messages) throws IOException {

		Set<Integer> uncachedOffsetMsgIds = new HashSet<Integer>();
		TreeMap<Integer, String> messagesFound = new TreeMap<Integer, String>();

		// check cache
		for (int i = startSequence; i <= endSequence; i++) {
			String message = getMessage(i);
			if (message != null) {
				messagesFound.put(i, message);

			} else {
				uncachedOffsetMsgIds.add(i);

			}
		}

		if (!uncachedOffsetMsgIds.isEmpty()) {
			File headerFile = new File(getHeaderFileName());
			DataInputStream headerDataInputStream = new DataInputStream(
					new BufferedInputStream(new FileInputStream(headerFile)));

			try {
				while (headerDataInputStream.available() > 0) {
					int sequenceNumber = headerDataInputStream.readInt();
					long offset = headerDataInputStream.readLong();
					int size = headerDataInputStream.readInt();

					// remove both tests the sequence and clears it, so a duplicate record later in
					// the header is ignored.
					if (uncachedOffsetMsgIds.remove(sequenceNumber)) {
						String message = getMessage(new long[] { offset, size });
						if (message != null)
							messagesFound.put(sequenceNumber, message);

					}

					// Stops reading the header once every missing sequence has been found.
					if (uncachedOffsetMsgIds.isEmpty())
						break;
				}

			} finally {
				headerDataInputStream.close();
			}
		}

		messages.addAll(messagesFound.values());

	}

	private void initializeMessageIndex() throws IOException {
		if (this.messageIndex != null) {
			this.messageIndex.clear();

			File headerFile = new File(getHeaderFileName());

			if (!headerFile.exists())// not initial
			{
			} else {
				DataInputStream headerDataInputStream = new DataInputStream(
						new BufferedInputStream(new FileInputStream(headerFile)));

				try {
					// Reads 16-byte records until no bytes remain. A file that ends mid-record
					// makes readInt or readLong throw EOFException, and initialize then fails.
					while (headerDataInputStream.available() > 0) {
						Integer sequenceNumber = headerDataInputStream.readInt();
						long offset = headerDataInputStream.readLong();
						int size = headerDataInputStream.readInt();
						// The lowest key is evicted when the map is full, so with records in
						// ascending order the newest maxCachedMsgs entries remain.
						updateMessageIndex(sequenceNumber, new long[] { offset,
								size });

						// update
						if (sequenceNumber > this.currentSeq)
							this.currentSeq = sequenceNumber;
					}

				} finally {
					headerDataInputStream.close();
				}
			}
		}

		// Append mode puts new records after the ones already in the header.
		this.headerFileOutputStream = new FileOutputStream(getHeaderFileName(),
				true);
		this.headerDataOutputStream = new DataOutputStream(
				new BufferedOutputStream(this.headerFileOutputStream));
		// Mode "rw" creates the message file when it does not exist.
		this.messageFile = new RandomAccessFile(getMessageFileName(), "rw");
	}

	void initializeMessageCache() throws IOException {

		// load data
		for (int sequenceNumber : this.messageIndex.keySet()) {
			// Each entry costs one seek and one read of the message file.
			updateMessageCache(sequenceNumber,
					getMessage(this.messageIndex.get(sequenceNumber)));

		}

	}

	/**
	 * Eviction happens only for a new sequence; replacing an existing one keeps the size. With a
	 * limit of 3 holding 4, 5 and 6, adding 7 drops 4.
	 */
	private void updateMessageIndex(Integer sequenceNum, long[] offsetAndSize) {
		if (this.messageIndex.size() >= this.maxCachedMsgs
				&& this.messageIndex.get(sequenceNum) == null) {
			this.messageIndex.remove(this.messageIndex.firstKey());
		}

		this.messageIndex.put(sequenceNum, offsetAndSize);

	}

	private void updateMessageCache(Integer sequenceNum, String message) {
		if (this.messageCache.size() >= this.maxCachedMsgs
				&& this.messageCache.get(sequenceNum) == null) {
			this.messageCache.remove(this.messageCache.firstKey());
		}
		this.messageCache.put(sequenceNum, message);

	}

	/**
	 * Closing the DataOutputStream also closes the FileOutputStream beneath it.
	 */
	private void closeFiles() throws IOException {
		closeOutputStream(this.headerDataOutputStream);
		closeFile(this.messageFile);
	}

	private void closeFile(RandomAccessFile file) throws IOException {
		if (file != null) {
			file.close();
		}
	}

	private void closeOutputStream(OutputStream stream) throws IOException {
		if (stream != null) {
			stream.close();
		}
	}

	private void deleteFiles() throws IOException {
		closeFiles();
		deleteFile(getHeaderFileName());
		deleteFile(getMessageFileName());
	}

	private void deleteFile(String fileName) throws IOException {
		File file = new File(fileName);
		if (file.exists() && !file.delete()) {
			// A failed delete is only reported on stderr, and initialize carries on with the old
			// file.
			System.err.println("File delete failed: " + fileName);
		}
	}

	private synchronized int incrToNextSeq() {
		currentSeq++;
		return currentSeq;
	}

	public int getCurrentSeq() {
		return currentSeq;
	}

	/**
	 * The offset is the file pointer before the write, so the record points to where the bytes
	 * land. Memory is updated first, then the header record is flushed, then the body is written.
	 * The method locks messageFile as getMessage(long[]) does, so a read's seek cannot move the
	 * pointer during an append.
	 */
	public synchronized void putdata(byte[] bi_msg) throws Exception {
		
		synchronized (messageFile) {
			
			long offset = this.messageFile.getFilePointer();
			int size =bi_msg.length;
			int msgseq=0;

			msgseq=incrToNextSeq();

			// move to index
			if (this.messageIndex != null)
				updateMessageIndex(msgseq, new long[] { offset, size });

			// update cache
			if (this.messageCache != null)
				updateMessageCache(msgseq, new String(bi_msg));

			// write index for new
			this.headerDataOutputStream.writeInt(msgseq);
			this.headerDataOutputStream.writeLong(offset);
			this.headerDataOutputStream.writeInt(size);
			this.headerDataOutputStream.flush();

			// write bi_msg
			this.messageFile.write(bi_msg);
			if (syncWrites) {
				// The descriptor of headerFileOutputStream is the one the flushed DataOutputStream
				// writes into.
				this.headerFileOutputStream.getFD().sync();
				this.messageFile.getFD().sync();
			}
		
		}//sync

		if (logger.isDebugEnabled()) {
			logger.debug("putdata() .: Persistent data to file ["
					+ getMessageFileName() + "] .:[" + new String(bi_msg)+ "]<=="+currentSeq);
		}// end debug

	}

	/**
	 * True for any value up to currentSeq, including zero and negatives, without touching the
	 * files.
	 */
	public boolean checkAvailable(long i) {
		if (i <= currentSeq) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the cached message for sequence i, or null if it is not indexed or not cached
	 * 
	 * @param i
	 * @return
	 * @throws IOException
	 */
	private synchronized String getMessage(int i) throws IOException {
		// A sequence that is indexed but absent from messageCache returns null, which sends get to
		// the header scan.
		String message = null;
		if (this.messageIndex != null) {
			long[] offsetAndSize = this.messageIndex.get(i);

			if (offsetAndSize == null)
				return null;

			message = this.messageCache.get(i);
		}

		return message;
	}

	/**
	 * Read message from offsetAndSize
	 * 
	 * @param offsetAndSize
	 * @return
	 * @throws IOException
	 */
	private String getMessage(long[] offsetAndSize) throws IOException {
		int size = (int) offsetAndSize[1];
		byte[] data = new byte[size];
		String message = null;
		// A negative offset yields null without reading.
		if (offsetAndSize[0] >= 0) {
			synchronized (messageFile) {
				messageFile.seek(offsetAndSize[0]);
				// A short read, for example when the file ends before offset + size, logs a
				// warning and returns null.
				if (messageFile.read(data) != size) {
					logger.warn("Truncated input while reading message");
					messageFile.seek(messageFile.length()); // jump to the end
					return message;
				}
				// Seeking back to the end matters because putdata takes the file pointer as the
				// next offset.
				messageFile.seek(messageFile.length());// jump to the end
				return new String(data);
			}
		}

		return message;

	}
	@Override
	public void afterPropertiesSet() throws Exception {
		initialize(false);
		
	}
	@Override
	public Collection<Integer> keys() {
		// Returns every sequence in header-file order, duplicates included. The result is empty
		// when today's file is absent and null on an I/O error.
		try{
			Collection<Integer> collection = new ArrayList<Integer>();

			File headerFile = new File(getHeaderFileName());
			if(headerFile.exists())// not initial
			{
				DataInputStream headerDataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(headerFile)));
	
				try {
					while (headerDataInputStream.available() > 0) {
						Integer sequenceNumber = headerDataInputStream.readInt();
						headerDataInputStream.readLong();
						headerDataInputStream.readInt();
						collection.add(sequenceNumber);
					}
	
				} finally {
					headerDataInputStream.close();
				}
			}
		
			return collection;
		}catch(IOException ex){
			logger.error("keys.:",ex);
			return null;
		}
	}

	@Override
	public String get(Integer key) {
		try{
			
			Collection<String> foundMsg=new ArrayList<String>();
			// The key is unboxed, so a null key throws NullPointerException.
			this.get(key, key, foundMsg);
			if(foundMsg.size()>0)
				return foundMsg.iterator().next();
			
			return null;
		}catch(IOException ex){
			logger.error("get.:"+key,ex);
			return null;
		}
		
	}

	@Override
	public Collection<String> get() {
		Collection<String> collection = new ArrayList<String>();
		try {
			// The range starts at 0, which is below the first sequence putdata assigns after
			// reset.
			this.get(0, getCurrentSeq(), collection);
		} catch (IOException e) {
			logger.error("get.:",e);
		}

		return collection;
	}

	/**
	 * Returns the new sequence, or -1 on failure. Bytes use the default charset, the same one used
	 * to decode on read. Holds the cache's lock until the sequence is read, so it is this message's.
	 */
	@Override
	public synchronized Integer update(String value) {
		try{
			putdata(value.getBytes());
			return getCurrentSeq();
		}catch(Exception ex){
			logger.error("update.:"+value,ex);
			return -1;
		}
	}
	@Override
	public boolean update(Integer key, String value) {
		throw new UnsupportedOperationException();
	}
	/**
	 * Drops only the index entry. The message stays on disk, so get still finds it through the
	 * header scan, and true is returned whether or not the key existed.
	 */
	@Override
	public boolean remove(Integer key) {
		if(this.messageIndex.containsKey(key))
		{
			messageIndex.remove(key);
		}

		return true;
	}

	@Override
	public boolean reset() {
		// Zeroing first lets the header scan raise currentSeq back to the highest stored sequence;
		// with no file for today, numbering restarts at 1.
		currentSeq =0;
		initialize(false);
		
		return true;
	}
	@Override
	public void onUpdate(Integer key, String value) {		
	}
	@Override
	public boolean setMessage(Integer key, String value) {
		throw new UnsupportedOperationException();
	}
	@Override
	public Integer getNextPosition() {
		// The number the next putdata will assign, as long as no other put runs first.
		return 1+getCurrentSeq();
	}
	
	

}
