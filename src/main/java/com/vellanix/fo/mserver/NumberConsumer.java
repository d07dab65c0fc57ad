package com.vellanix.fo.mserver;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class NumberConsumer extends Thread {
    private DataInputStream theInput;

    public NumberConsumer(InputStream in) {
        theInput = new DataInputStream(in);
    }

    public void run() {
        try {
            while (true) {
                // readInt blocks until four bytes arrive; this loop ends only when reading throws.
                System.out.println("Get" + theInput.readInt());
            }
        } catch (IOException ex) {
            // The end of input and these messages mean the writing side closed or died, which counts as a normal end.
            if(ex instanceof EOFException || "Pipe broken".equals(ex.getMessage())|| "Write end dead".equals(ex.getMessage())) {
                // not an error - so just return
                return;
            }
            ex.printStackTrace();
        }
    }
}
