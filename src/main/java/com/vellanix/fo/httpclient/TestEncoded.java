/*
 * Two JUnit tests that build URLs with percent-encoded message text; the second sends a real HTTP
 * GET to a local server and only prints the reply.
 */
package com.vellanix.fo.httpclient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.junit.Assert;
import org.junit.Test;

public class TestEncoded
{
	@Test
	public void test() throws URIException
	{
		String strMessSend = "http://sms.example/?m=%message%";
		// replaceAll reads its replacement as regex replacement text, where '$' and '\' are
		// special; the encoded message here contains neither.
		String encoded = strMessSend.replaceAll("%message%", URIUtil.encodeQuery("Test thu xem the nao", "utf-8"));

		System.out.println(encoded);
		Assert.assertNotNull(encoded);
	}

	@Test
	public void sendPost()
	{
		String URL1 = "http://localhost/MFlex/q?ccbsMsisdn=%isdn%&ccbsMessage=%message%";
		String status = "";
		try
		{
			String strMessSend = URL1.replace("%isdn%", "1111111");

			// URLEncoder turns spaces into '+' and a literal '+' into %2B, so swapping '+' for %20
			// afterwards changes only the spaces: "thu xem" becomes "thu%20xem" while "nao+2"
			// becomes "nao%2B2".
			strMessSend = strMessSend.replace("%message%", URLEncoder.encode("Test thu xem the nao+2", "utf-8").replace("+", "%20"));
			
			System.out.println(strMessSend);
			URL url = new URL(strMessSend);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String str;
			while ((str = in.readLine()) != null)
			{ // str is one line of text; readLine() strips the newline character(s)
				status += str;
			}
			in.close();

		}
		catch (Exception e)
		{
			// Any failure, such as no server listening, prints the trace and ends the test without
			// failing it.
			e.printStackTrace();
			return;
		}
		System.out.println("Result.:[" + status + "]");
	}
}
