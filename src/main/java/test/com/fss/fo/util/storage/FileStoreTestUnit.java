/*
 * Tests a file-backed message store obtained from FileStoreFactory with the properties at
 * resources/client.properties and session id "test". One test checks only that a new store reports
 * a creation time. The other writes 100 FIX 4.4 order strings under keys 0 to 99, reads the range
 * back, compares each entry by position, then repeats the read through a second store for the same
 * session.
 */
package test.com.fss.fo.util.storage;

import com.vellanix.fo.util.storage.FileStoreFactory;
import com.vellanix.fo.util.storage.MessageStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import junit.framework.TestCase;

import org.junit.Test;

import quickfix.field.Account;
import quickfix.field.MsgSeqNum;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.Price;
import quickfix.field.Side;
import quickfix.field.Symbol;
import quickfix.fix44.NewOrderSingle;
import quickfix.fix44.component.Instrument;

public class FileStoreTestUnit extends TestCase {

	@Test
	public void testFileStoreFactory() {
		FileStoreFactory factory = new FileStoreFactory("resources/client.properties");
		 MessageStore ms =factory.create("test");
		 try {
			assertNotNull("CreationTime null", ms.getCreationTime());
		} catch (IOException e) {
			e.printStackTrace();
			// Wrapping the checked IOException in an AssertionError fails the test without adding
			// a throws clause.
			throw new AssertionError(e);
		}
	}
	
	@Test
	public void testFileStore(){
		FileStoreFactory factory = new FileStoreFactory("resources/client.properties");
		 MessageStore ms =factory.create("test");
		// testcount sets the loop bounds and the inclusive read range 0..testcount-1, so keys 0 to
		// 99 are written and read.
		int testcount= 100;
		String oldmsgs[] = new String[testcount];
		try {
			for(int i = 0 ; i< testcount;i++){
		        NewOrderSingle msg = new NewOrderSingle();
		        msg.set(new OrderQty(100));
		        msg.set(new Price(41000));
		        msg.set(new Instrument(new Symbol("ACB")));
		        msg.set(new OrdType(OrdType.LIMIT));
		        msg.set(new Side(Side.BUY));
		        msg.set(new Account("0001001424"));
		        // The sequence number equals the key i, so each stored string differs and position
		        // i holds message i.
		        msg.getHeader().setInt(MsgSeqNum.FIELD, i);
		        ms.set(i,msg.toString());
		        oldmsgs[i] = msg.toString();
			}
			Collection<String> msgs = new ArrayList<String>(); 
			// If fewer than testcount strings come back, toArray()[i] throws
			// ArrayIndexOutOfBoundsException, which the catch turns into a failure.
			ms.get(0, testcount-1, msgs);
			for(int i = 0 ; i< testcount;i++){
				assertEquals(msgs.toArray()[i], oldmsgs[i]);
				System.out.println(msgs.toArray()[i]);
			}
			
		} catch (Exception e) {
			// Assertion failures are Errors, not Exceptions, so they fail the test as they are;
			// other exceptions are printed and fail it too.
			e.printStackTrace();
			throw new AssertionError(e);
		}
		// a fresh store for the same session must recover the messages written above
		MessageStore msnew =factory.create("test");

		try {
			Collection<String> msgs = new ArrayList<String>(); 
			// A new empty collection ensures only strings returned by msnew are compared.
			msnew.get(0, testcount-1, msgs);
			for(int i = 0 ; i< testcount;i++){
				assertEquals(msgs.toArray()[i], oldmsgs[i]);
				System.out.println("Recover:" + msgs.toArray()[i] + "\n" + "revoceR:" + oldmsgs[i]);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new AssertionError(e);
		}
		
	}
    
}
