/*
 * Checks that MCommandUtils.decode reverses encode, over 100,000,000 iterations with a rising id
 * and a fresh nextSecureRandom(10) message each time.
 */
package com.vellanix.fo.mserver;

import com.vellanix.fo.mserver.codec.MCommandUtils;
import com.vellanix.fo.mserver.codec.MMessage;

import org.junit.Assert;
import org.junit.Test;

public class MMessageTest
{

	@Test
	public void test()
	{
		MMessage testmsg = new MMessage(0, "");
		String tempbuf = "";
		// Overwritten on the first iteration of the loop.
		testmsg.message = "Rat la dai ...acsbasdsikhb 120912ebkjuy2t37g";
		SecurityHelper secGen = new SecurityHelper();
		for (int i=0;i<100000000;i++)
		{		
			testmsg.id = i;
			testmsg.message = secGen.nextSecureRandom(10);
			tempbuf =  MCommandUtils.encode(testmsg);
			MMessage ret = MCommandUtils.decode(tempbuf);
			Assert.assertEquals(testmsg.message, ret.message);
			Assert.assertEquals(testmsg.id, ret.id);
		}
		
		

	}

}
