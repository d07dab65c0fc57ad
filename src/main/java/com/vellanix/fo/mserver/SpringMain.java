/*
 * Starts the server by loading the Spring context, which creates the plain and SSL acceptors and
 * the protocol handler. It then looks these up by bean name to print their local addresses and the
 * current user count, after reporting whether JMX remote was requested.
 */
package com.vellanix.fo.mserver;

import org.apache.mina.core.service.IoAcceptor;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringMain {

	public static void main(String[] args) throws Exception {
		if (System.getProperty("com.sun.management.jmxremote") != null) {
			System.out.println("JMX enabled.");
		} else {
			System.out.println("JMX disabled. "
					+ "Please set the 'com.sun.management.jmxremote' system "
					+ "property to enable JMX.");
		}
		ConfigurableApplicationContext mContext = getApplicationContext();
		// Bean names must match the ids in the XML context; an unknown name makes getBean throw.
		IoAcceptor mservice = (IoAcceptor) mContext.getBean("ioAcceptor");
		IoAcceptor ioAcceptorWithSSL = (IoAcceptor) mContext.getBean("ioAcceptorWithSSL");
		MProtocolHandler mHandler=(MProtocolHandler)mContext.getBean("MServerHandler");
		if (mservice.isActive()) {
			System.out.println("Queue started!Wait for command!");
		}
		System.out.println("Listening ... on port "
				+ mservice.getDefaultLocalAddress().toString());
		System.out.println("Listening SSL ... on port "
				+ ioAcceptorWithSSL.getDefaultLocalAddress().toString());
		System.out.println("Listening...NumberOfUsers.:"+mHandler.getNumberOfUsers());
	}

	public static ConfigurableApplicationContext getApplicationContext() {
		// The file: prefix resolves the path against the working directory, not the classpath, so
		// the process must be started from the directory holding resources.
		return new ClassPathXmlApplicationContext(
				"file:resources/serverContext.xml");
	}

}
