/*
 * Integration tests that load the real server context. One checks that both acceptors are active
 * after loading and inactive after closing. The other runs an interactive console on standard
 * input until "q" or end of input, sending "b"-prefixed lines as broadcasts through the handler.
 */
package com.vellanix.fo.mserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoService;
import org.junit.Assert;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class SpringMainTest {

    private ConfigurableApplicationContext appContext;

    /**
     * Runs after every test, so the context is still closed when an assertion fails before a
     * test's own close.
     */
    @After
    public void tearDown() throws Exception {
        if (appContext != null) {
            appContext.close();
        }
    }

    @Test
    public void testContext() {
        appContext = SpringMain.getApplicationContext();
        IoService service = (IoService)appContext.getBean("ioAcceptor");
        IoService ioAcceptorWithSSL = (IoService)appContext.getBean("ioAcceptorWithSSL");
        // Loading the context is expected to activate both acceptors, with no bind call made here.
        Assert.assertTrue(service.isActive());
        Assert.assertTrue(ioAcceptorWithSSL.isActive());
        // Closing the context must deactivate both acceptors, which the next two assertions check.
        appContext.close();
        Assert.assertFalse(service.isActive());
        Assert.assertFalse(ioAcceptorWithSSL.isActive());
    }
    
    
    @Test
    public void testStartListen() throws IOException {
        appContext = SpringMain.getApplicationContext();
        IoAcceptor service = (IoAcceptor)appContext.getBean("ioAcceptor");
        IoAcceptor ioAcceptorWithSSL = (IoAcceptor)appContext.getBean("ioAcceptorWithSSL");
        MProtocolHandler mHandler=(MProtocolHandler)appContext.getBean("MServerHandler");
        Assert.assertTrue(service.isActive());
        Assert.assertTrue(ioAcceptorWithSSL.isActive());
        // Reads the console, so this test blocks until someone types "q" or standard input ends.
        BufferedReader in= new BufferedReader(new InputStreamReader(System.in));
        String s=null;
        System.out.println("Starting...");
        System.out.println("Listening ... on port "+service.getDefaultLocalAddress().toString());
        System.out.println("Listening SSL ... on port "+ioAcceptorWithSSL.getDefaultLocalAddress().toString());
        System.out.println("Press a key to act");
        while((s=in.readLine())!=null){
            if(s.equalsIgnoreCase("q")){
                if("q".equalsIgnoreCase(s)){
                   System.out.println("Quiting...");
                   break;
                }else if(s.equalsIgnoreCase("l")){
                    System.out.println("Trying to login");
                    break;
                }
            }else if(s.equalsIgnoreCase("h")){
                System.out.println("Still alive!");
            }else if(s.indexOf("m")==0){
                // Everything after the leading m is the message; a bare "m" gives an empty string.
                String content=s.substring(1);
                System.out.println("New message "+content);
            }else if(s.indexOf("b")==0){
                String content=s.substring(1);
                // Wall-clock time around broadcastMessage measures how long the call takes to
                // return to the caller.
                long startMilis=System.currentTimeMillis();
                System.out.println("Broadcast.:"+content);
                mHandler.broadcastMessage(content);
                System.out.println("Broadcast.:Done in "+(System.currentTimeMillis()-startMilis)+"(ms) of"+content);
            }
            // Printed after every line that does not stop the loop, including unrecognised ones.
            System.out.print("Exited.");
        }
        // The context is closed before the final assertions so that both acceptors report
        // inactive.
        appContext.close();
        Assert.assertFalse(service.isActive());
        Assert.assertFalse(ioAcceptorWithSSL.isActive());
        
    }

    
}
