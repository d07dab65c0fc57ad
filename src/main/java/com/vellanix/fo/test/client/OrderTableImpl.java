/*
 * Tracks orders and their replies for a FIX load test and logs latency figures. updateByMessage
 * dispatches on MsgType: new orders ("D") are stored by ClOrdID, while execution reports ("8"),
 * heartbeats ("0") and "g" messages go through addReport to processMessage. A reply is counted
 * only when an order with its ClOrdID was stored first, so orders must be added before their
 * replies arrive. For each counted reply, the gaps between timestamps carried in the message are
 * added to running sums. Averages are logged by dividing those sums by the number of distinct
 * replies held.
 */
package com.vellanix.fo.test.client;

import com.vellanix.fo.client.ITableUpdatable;
import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.field.ClOrdID;
import quickfix.field.CumQty;
import quickfix.field.LeavesQty;
import quickfix.field.MsgType;
import quickfix.field.OrigSendingTime;
import quickfix.field.Price;
import quickfix.field.SendingTime;
import quickfix.field.Side;
import quickfix.field.Symbol;

public class OrderTableImpl implements ITableUpdatable{
	/**
	 * Orders keyed by ClOrdID; a reply whose ClOrdID is not here is logged as a wrong delivery.
	 */
	private Map<String, Message>  clientOrders = null;
	private Map<String, Message> clientHeartbeats = null;
	private Map<String, Message>  clientReports = null;

	/**
	 * These are running sums in milliseconds, not averages. avgtime holds the total latency per
	 * report and avgtime1 to avgtime7 hold the successive segment gaps, each divided by the report
	 * count only when logged.
	 */
	public long avgtime = 0;
	public long avgtime1 = 0;
	public long avgtime2 = 0;
	public long avgtime3 = 0;
	public long avgtime4 = 0;
	public long avgtime5 = 0;
	public long avgtime6 = 0;
	public long avgtime7 = 0;
	
	/**
	 * Heartbeat sums in milliseconds for the total, arrive, ors and reply gaps, divided by the
	 * heartbeat count only when logged.
	 */
	public long avghb = 0;
	public long avgors = 0;
	public long avgarr = 0;
	public long avgrep = 0;

	public OrderTableImpl(){
		clientOrders = new HashMap<String, Message> ();
		clientReports = new HashMap<String, Message> ();
		clientHeartbeats = new HashMap<String, Message> ();        
	}
	@Override
	public void addReport(Message inreport) {
	    processMessage(inreport);
    }

    private void processMessage(Message inreport) {
        try {
            String msgtype = inreport.getHeader().getString(MsgType.FIELD);
            // A "g" message only triggers a summary of both sets of averages, and the size checks
            // keep an empty map from causing division by zero.
            if (msgtype.equals( "g" )) {
                int numheartbeat = clientHeartbeats.size();
                if (numheartbeat > 0) {
                	SLF4JLoggerProxy.warn(this, "Heartbeat {} (total,arrive,ors,reply): Avg:({},{},{},{})", numheartbeat, avghb / numheartbeat, avgarr / numheartbeat, avgors / numheartbeat, avgrep / numheartbeat);
                }
                int numorder = clientReports.size();
                if (numorder > 0) {
                	SLF4JLoggerProxy.warn(this, "Elapse {}: Avg: ({},{},{},{},{},{},{},{})", numorder, avgtime / numorder, avgtime1 / numorder, avgtime2 / numorder, avgtime3 / numorder, avgtime4 / numorder, avgtime5 / numorder, avgtime6 / numorder, avgtime7 / numorder);
                }
                return;
            }
            // ClOrdID is read before the remaining type checks, so a message of another type that
            // lacks it throws FieldNotFound and is logged below.
            String key = inreport.getString(quickfix.field.ClOrdID.FIELD);
            if (msgtype.equals( "8" )) {
                if (!getMakers().containsKey(key)) {
                	SLF4JLoggerProxy.error(this, "Wrong delivery: key:{} msg:{}", key, inreport);
                    return;
                }
                // Timestamps stamped along the processing path, carried in reused time tags
                long sendingtime = inreport.getHeader().getUtcTimeStamp(SendingTime.FIELD).getTime();
                long time = inreport.getHeader().getUtcTimeStamp(OrigSendingTime.FIELD).getTime();
                long time2 = inreport.getUtcTimeStamp(quickfix.field.TransactTime.FIELD).getTime();
                long time3 = inreport.getUtcTimeStamp(168).getTime();
                long time4 = inreport.getUtcTimeStamp(443).getTime();
                long time5 = inreport.getUtcTimeStamp(126).getTime();
                long time6 = inreport.getUtcTimeStamp(62).getTime();
                long time7 = inreport.getUtcTimeStamp(42).getTime();
                // The seven segment gaps chain from SendingTime through to tag 42, so avgtime
                // always equals the sum of avgtime1 to avgtime7. For example, sendingtime 1000 and
                // time7 1040 add 40 to avgtime however those 40 ms split across the segments.
                avgtime += time7 - sendingtime;
                avgtime1 += time - sendingtime;
                avgtime2 += time2 - time;
                avgtime3 += time3 - time2;
                avgtime4 += time4 - time3;
                avgtime5 += time5 - time4;
                avgtime6 += time6 - time5;
                avgtime7 += time7 - time6;
                // The count used for averages is the map size, so a repeated ClOrdID replaces its
                // entry and adds to the sums without raising the count.
                clientReports.put(key, inreport);
                int numorder = clientReports.size();
                SLF4JLoggerProxy.info(this, "Elapse {}: ({},{},{},{},{},{},{},{}) Avg: ({},{},{},{},{},{},{},{})", key, time7 - sendingtime, time - sendingtime, time2 - time, time3 - time2, time4 - time3, time5 - time4, time6 - time5, time7 - time6, avgtime / numorder, avgtime1 / numorder, avgtime2 / numorder, avgtime3 / numorder, avgtime4 / numorder, avgtime5 / numorder, avgtime6 / numorder, avgtime7 / numorder);
                return;
            }

            // Types other than "g", "8" and "0" are dropped without logging.
            if (!msgtype.equals( "0" )) {
                return;
            }
            if (getMakers().containsKey(key)) {
                long sendingtime = inreport.getHeader().getUtcTimeStamp(SendingTime.FIELD).getTime();
                long arrivetime = inreport.getHeader().getUtcTimeStamp(OrigSendingTime.FIELD).getTime();
                long orstime = inreport.getUtcTimeStamp(62).getTime();
                long receivetime = inreport.getUtcTimeStamp(42).getTime();
                
                // The three parts sum to timetake. For example, sending 1000, arrive 1004, ors
                // 1010 and receive 1015 give a total of 15, split as 4, 6 and 5.
                long timetake = receivetime - sendingtime;
                long arrivetake = arrivetime - sendingtime;
                long orstake = orstime - arrivetime;
                long orsreplytake = receivetime - orstime;
                
                avghb += timetake;
                avgarr += arrivetake;
                avgors += orstake;
                avgrep += orsreplytake;
                
                clientHeartbeats.put(key, inreport);
                int numorder = clientHeartbeats.size();
                
                SLF4JLoggerProxy.info(this, "Heartbeat {} (total,arrive,ors,reply):({},{},{},{}) Avg:({},{},{},{})", key, timetake, arrivetake, orstake, orsreplytake, avghb / numorder, avgarr / numorder, avgors / numorder, avgrep / numorder);
                return;
            }

            // Reached only by a heartbeat whose ClOrdID has no stored order.
            SLF4JLoggerProxy.error(this, "Wrong delivery: key:{} msg:{} \nClient order size {}", key, inreport, getMakers().size());
        }
        catch (FieldNotFound e) {
            // Every field is read before any sum changes, so a message with a missing field is
            // logged and not counted.
            SLF4JLoggerProxy.error(this, e, inreport.toString());
        }
    }

	@Override
	public Map<String, Message> getMakers() {
		return clientOrders;
	}

	@Override
	public void updateDataRow(Vector<Object[]> indatas, Object[] key) {
		
	}
	public int getClientReportSize() {
		return clientReports.size();
	}
	
	public int getClientHeartbeatSize() {
		return clientHeartbeats.size();
	}

    @Override
    public void updateByMessage(Message msg) {
        try {
            SLF4JLoggerProxy.info(this, "Updating: " + msg.toString());
            String msgtype = msg.getHeader().getString(MsgType.FIELD);
            if (msgtype.equals("8")) {
                // Row columns are symbol, CumQty, Price, side text, OrdStatus and LeavesQty; side
                // '1' shows as Buy and any other value as Sell. A missing field throws here,
                // before the report is counted.
                Object[] order = {msg.getString(Symbol.FIELD), Double.valueOf(msg.getDouble(CumQty.FIELD)), Double.valueOf(msg.getDouble(Price.FIELD)), msg.getChar(Side.FIELD)=='1'?"Buy":"Sell",msg.getChar(quickfix.field.OrdStatus.FIELD), Double.valueOf(msg.getDouble(LeavesQty.FIELD))};
                Object[] orderids = {msg.getString(ClOrdID.FIELD)};
                Vector<Object[]> listorder = new Vector<Object[]>();
                listorder.add(order);
                this.addReport(msg);
                this.updateDataRow(listorder, orderids);
            } else if (msgtype.equals("0") || msgtype.equals("g") ) {
                this.addReport(msg);
            } else if (msgtype.equals("D")){
                // A "D" message whose ClOrdID is already stored replaces the earlier order.
                this.addMakers(msg.getString(ClOrdID.FIELD), msg);
            }
        } catch (FieldNotFound ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void addMakers(String key, Message msg) {
        clientOrders.put(key, msg);
    }
}
