/*
 * Receives string messages, counts each one and hands it to the protocol handler for broadcast. A
 * timer clears the count and resets the handler's sequence once each local midnight. The
 * constructor requires a Spring configuration singleton, afterPropertiesSet schedules the first
 * midnight tick, and each tick schedules the next one in its finally block. destroyTask cancels
 * the timer.
 */
package com.vellanix.fo.mserver.adapter;

import com.vellanix.fo.client.SpringConfig;
import com.vellanix.fo.client.jms.ReceiveOnlyHandler;
import com.vellanix.fo.mserver.MProtocolHandler;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * This class receive messages and then broadcast to subscribers 
 */
public class ProtoBufForwarder implements  InitializingBean,ReceiveOnlyHandler<String>{
	private int messageCount;
	private MProtocolHandler protoHandler;
	private final static Logger LOGGER = LoggerFactory.getLogger(ProtoBufForwarder.class);
	/**
	 * The count goes up before the broadcast, so a message whose broadcast throws is still
	 * counted. protoHandler must be set before the first message arrives.
	 */
	public void receiveMessage(String e) throws Exception{
		LOGGER.info("receiveMessage.:"+e);
		incrMessageCount();		
		//broadcast message to subscriber
		getProtoHandler().broadcastMessage(e);
	}
	/**
	 * Construction throws when no configuration singleton is available; otherwise nothing is set
	 * up here.
	 */
	public ProtoBufForwarder()throws Exception{
		SpringConfig cfg = SpringConfig.getSingleton();	
		if(cfg!=null){
			
		}else{throw new Exception("SpringConfig.getSingleton_ERROR_NO_CONFIGURATION");}
		
	}
	public MProtocolHandler getProtoHandler() {
		return protoHandler;
	}
	
	/**
	 * Synchronized so concurrent receivers do not lose increments; getMessageCount reads the field
	 * without the lock.
	 */
	private synchronized void incrMessageCount() {
		messageCount ++;
	}
	public void setProtoHandler(MProtocolHandler protoHandler) {
		this.protoHandler = protoHandler;
	}
	
	public int getMessageCount() {
		return messageCount;
	}
	public synchronized void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
	TimerTask tasknew = new TimerTask() {
		
	    @Override  
	    public void run() {  
	    	timer_Ticks();
	    }  
	};  
	 private void timer_Ticks(){
	    	try{
	    		
	    		setMessageCount(0);
	    		//reset sequence
				protoHandler.resetSequence();

	    	}catch(Exception mex){
	    		LOGGER.error("TimerTask.:",mex);
	    		 
	    	}finally{
	    		// Rescheduling in finally keeps the daily cycle going even when resetSequence
	    		// throws.
	    		scheduleTask();
	    	}
	    }  
	 Timer timer = new Timer();
	private void scheduleTask(){
		try{
			
			LOGGER.info("scheduleTask, Begin!!!");

			long milisToMidnight  = millisecondToMidnight();
			// A new task is built each time because a Timer rejects a TimerTask that has already
			// been scheduled.
			timer.schedule( new TimerTask() {  
		        @Override  
		        public void run() {  
		        	timer_Ticks();
		        }  
		    }, milisToMidnight);
		    LOGGER.info("scheduleTask, delay is "+milisToMidnight);
		}catch(Exception ex){
			LOGGER.error("scheduleTask.:",ex);
		}
	   
	}
	public void destroyTask()
	{
		tasknew.cancel();
		// Cancelling the timer discards any pending midnight task, and the timer cannot schedule
		// again afterwards.
		timer.cancel();
	}
		
	/**
	 * The millisecond field is not cleared, so both readings carry the same milliseconds. At
	 * 18:30:00.250 the difference is 66,600,000 and the delay is 86,400,000 − 66,600,000 =
	 * 19,800,000, which is 5.5 hours.
	 */
	private  long millisecondToMidnight(){
	    Calendar c = Calendar.getInstance();
	    long currentTimeMillis = c.getTimeInMillis();
	    c.set(Calendar.HOUR_OF_DAY, 0);
	    c.set(Calendar.MINUTE, 0);
	    c.set(Calendar.SECOND, 0);
	    long midnightTimeMillis = c.getTimeInMillis();
	    long millisSinceMidnight = currentTimeMillis - midnightTimeMillis;
	    long millisecondToMidnight = 24 * 60 * 60 * 1000 - millisSinceMidnight;
	    return millisecondToMidnight;
	}
	/**
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		//timer
    	scheduleTask();
		
	}
	
}
