/*
 * Holds the one shared Client and three lazily built fixed thread pools, to which ClientImpl
 * submits connect attempts, queued sends and received-message processing. initialize must run
 * before getInstance with non-null parameters, since ClientImpl's constructor throws
 * NullPointerException on null. ClientImpl.close calls reset to drop the client.
 */
package com.vellanix.fo.client;

import com.vellanix.fo.util.PropertiesUtils;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages the shared client instance and the executor pools used for
 * connecting, sending and receiving.
 */
public final class ClientManager {

	/**
	 * Reference to a {@code Client} instance.
	 */
	private static Client mclient=null;;

	/**
	 * Pool sizes are read only when each pool is first built, so changing them after that has no
	 * effect.
	 */
	public static int nsendpool=500;
	public static int nreceivepool=500;
	public static int nconnectpool=100;
	
	private static ExecutorService execconnectpool=null;
	private static ExecutorService execsendpool=null;
	private static ExecutorService execreceivepool=null;
	
	/**
	 * Synchronized so that concurrent first calls build one pool; that pool is then reused and is
	 * never shut down in this class.
	 */
	public static synchronized ExecutorService getConnectExecutor()
	{
		if(execconnectpool==null)
			execconnectpool=Executors.newFixedThreadPool(nconnectpool);
		return execconnectpool;
			
	}
	
	public static synchronized ExecutorService getSendExecutor()
	{
		if(execsendpool==null)
			execsendpool=Executors.newFixedThreadPool(nsendpool);
		return execsendpool;
			
	}
	
	public static synchronized ExecutorService getReceiveExecutor()
	{
		if(execreceivepool==null)
			execreceivepool=Executors.newFixedThreadPool(nreceivepool);
		
		return execreceivepool;
			
	}

	public static Client getInstance() throws Exception {
		if(mclient==null)
		{
			initialize(null);
		}
		return mclient;
	}

	public static void initialize(final ClientParameters inparam) throws Exception {
		mclient=new ClientImpl(inparam);
	}	

	public static boolean isInitialized() {
		if(mclient==null)
		{
			return false;
		}
		else{
			return true;
		}
	}

	public static void reset() {
		mclient=null;
	}

	public static Properties getClientProperties() {
		return PropertiesUtils.getPropertiesFromPath("resources/client.properties");
	}

}
