/*
 * Runs a load-test client from the command line. Optional positional arguments override
 * ClientTest's host, port, URL, credential, password, sleep time and accounts. ClientManager's
 * pool sizes are then set, the test is set up and orders are sent. The server connection is closed
 * whatever happens, and the JVM exits with 0 on success or 1 if any step threw.
 */
package com.vellanix.fo.test.client;

import com.vellanix.fo.client.ClientManager;
import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.util.Date;

import org.apache.log4j.PropertyConfigurator;

public class ClientTestRun {

    public static void main(String[] args)
    {
        // Reloads log4j settings from that location, checking it for changes every 10000 ms.
        PropertyConfigurator.configureAndWatch("classpath*:log4j.properties", 10000L);
        ClientTest testclient = new ClientTest();
        int status = 0;
        try
        {		
            // Arguments are positional, so a later one can only be given along with all before it.
            // A non-numeric port or sleep time throws NumberFormatException, which ends the run
            // with status 1.
            if (args.length > 0){
                ClientTest.DEFAULT_HOST= args[0];
            }
            if (args.length > 1){
                ClientTest.DEFAULT_PORT = Integer.parseInt(args[1]);
            }
            if (args.length > 2){
                ClientTest.DEFAULT_URL= args[2];
            }
            if (args.length > 3){
                ClientTest.DEFAULT_CREDENTIAL= args[3];
            }
            if (args.length > 4){
                ClientTest.DEFAULT_PASSWORD = args[4];
            }
            if (args.length > 5){
                ClientTest.sleeptime = Integer.parseInt(args[5]);
            }
            if (args.length > 6){
                ClientTest.setAccounts(args[6]);;
            }else{
                ClientTest.setAccounts("");
            }
            // Pool sizes are assigned before setUpBeforeClass is called.
            ClientManager.nconnectpool = 100;
            ClientManager.nsendpool = ClientTest.loadnum;
            ClientManager.nreceivepool = ClientTest.loadnum;
            
            // Seeds startuserid with the current time in epoch milliseconds.
            ClientTest.startuserid =  new Date().getTime();

            SLF4JLoggerProxy.info(ClientTest.class, "Begin test: .Url:{} .Host:{} .Port:{} .NumClient:{} .NumOrder:{}", ClientTest.DEFAULT_URL, ClientTest.DEFAULT_HOST,
                    ClientTest.DEFAULT_PORT, ClientTest.loadnum, ClientTest.loadordernum);
            
            ClientTest.setUpBeforeClass();
            testclient.loadSendOrderCommand();

        }catch (Exception e) {
            SLF4JLoggerProxy.error(ClientTest.class, e);
            status = 1;
        }finally{
            // closeServer runs even after a failure, and its own exception is only logged without
            // changing the exit status.
            try {
                ClientTest.closeServer();
            } catch (Exception e) {
                SLF4JLoggerProxy.error(ClientTest.class, e);
            }
            // Exits with status 1 when the run failed.
            System.exit(status);
        }
    }
}
