/*
 * Builds a FIX 4.4 CrossOrderCancelReplaceRequest and prints the field maps from
 * FIXUtils.getListMessageMap twice, once before and once after adding two NoSides group entries.
 * The test fails only if the conversion throws, since no output is compared with an expected
 * value.
 */
package test.com.fss.fo.util.fix;

import com.vellanix.fo.util.fix.FIXUtils;

import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.junit.Test;

import quickfix.Message;
import quickfix.field.Account;
import quickfix.field.AccountType;
import quickfix.field.ClOrdID;
import quickfix.field.CrossID;
import quickfix.field.CrossPrioritization;
import quickfix.field.CrossType;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.OrigClOrdID;
import quickfix.field.OrigCrossID;
import quickfix.field.TransactTime;
import quickfix.fix44.CrossOrderCancelReplaceRequest;

public class FIXUtilsTestUnit extends TestCase {

	@Test
	public void testReadRepeatingGroupMessage() {
			
		Message msg = new CrossOrderCancelReplaceRequest(
				new CrossID("1"),
				new OrigCrossID("2"),
				new CrossType(4),
				new CrossPrioritization(1),
				new TransactTime(),
				new OrdType(OrdType.LIMIT));
		
		// Tag 2000 is set as a raw string through setString rather than as a typed field.
		msg.setString(2000, "2000");
		
		printMessage(msg);
				
		// 교체에 메시지를 추가한다.		
		CrossOrderCancelReplaceRequest.NoSides noSidesSell = new CrossOrderCancelReplaceRequest.NoSides();
		noSidesSell.set(new Account("021C000000"));
		noSidesSell.set(new AccountType(0));
		noSidesSell.set(new ClOrdID("000001"));
		noSidesSell.set(new OrderQty(100000000.00));
		noSidesSell.set(new OrigClOrdID("000002"));
		
		CrossOrderCancelReplaceRequest.NoSides noSidesBuy = new CrossOrderCancelReplaceRequest.NoSides();
		noSidesBuy.set(new Account("080C000000"));
		noSidesBuy.set(new AccountType(0));
		noSidesBuy.set(new ClOrdID("800001"));
		noSidesBuy.set(new OrderQty(100000000.00));
		noSidesBuy.set(new OrigClOrdID("000002"));
		
		// addGroup appends in order, so the sell side becomes the first NoSides entry and the buy
		// side the second.
		msg.addGroup(noSidesSell);
		msg.addGroup(noSidesBuy);
		// 다시 출력한다.
	
		printMessage(msg);		

	}
	
	private void printMessage(Message msg) {

		// The dictionary path is set statically on FIXUtils before each conversion, so it also
		// applies to any later FIXUtils call.
		FIXUtils.setDICT_PATH("FIX44.xml");
		
		try {
			System.out.println("--BEGIN--------------------------");
			List<Map<String, String>> listmap = FIXUtils.getListMessageMap(msg);
			if (listmap != null) {				
				System.out.println("--" + listmap.size() +"--------------------------");
				int listcount = 0;
				for (Map<String, String> map : listmap) {
					listcount++;
					System.out.println("--" + listcount + "--------------------------");
					if (map != null)
					for (String key : map.keySet())
						System.out.println(key + "=" + map.get(key));
				}				
			}
			System.out.println("--END---------------------------");
		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed first, then rethrowing as AssertionError turns the
			// conversion failure into a test failure.
			throw new AssertionError(e);
		}
	}

}
