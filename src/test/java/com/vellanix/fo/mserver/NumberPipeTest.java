/*
 * Runs a NumberConsumer thread that reads a pipe which a NumberProducer thread writes, then
 * interrupts the producer and checks that the consumer ends and that both printed what they sent
 * and got.
 */
package com.vellanix.fo.mserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * NumberProducer and NumberConsumer over a pipe.
 */
public class NumberPipeTest {

	@Test
	public void consumerReadsWhatTheProducerWritesAndEndsWithIt() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Standard output goes to a buffer for the final check, and the finally block puts the
		// console back even when an assertion fails.
		System.setOut(new PrintStream(out, true));
		try {
			PipedOutputStream pipe = new PipedOutputStream();
			NumberConsumer consumer = new NumberConsumer(new PipedInputStream(pipe));
			NumberProducer producer = new NumberProducer(pipe);
			consumer.start();
			producer.start();
			Thread.sleep(2500);
			producer.interrupt();
			producer.join(2000);
			consumer.join(5000);
			assertFalse(consumer.isAlive());
		} finally {
			System.setOut(console);
		}
		String printed = out.toString();
		assertTrue(printed, printed.contains("Send:0") && printed.contains("Get0") && printed.contains("Get1"));
	}
}
