/*
 * Writes the counter 0, 1, 2 and so on to a stream as four-byte big-endian ints, one every two
 * seconds. It keeps going until a write fails or the thread is interrupted; the consumer thread
 * reads the same format with readInt.
 */
package com.vellanix.fo.mserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class NumberProducer extends Thread {
    private DataOutputStream theOutput;

    public NumberProducer(OutputStream out) {
        theOutput = new DataOutputStream(out);
    }

    public void run() {
        try {
            int i=0;
            while (true) {
                theOutput.writeInt(i);
                System.out.println("Send:"+i);
                i++;
                sleep(2000);
            }
        } catch (IOException ex) {
            System.err.println(ex);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
