package org.microemu.cldc.sms;

import javax.wireless.messaging.*;

/** MicroEmulator's sms protocol for tests: sends fail unless a test sets on; keeps the last send. */
public class Connection implements org.microemu.cldc.ClosedConnection, MessageConnection, TextMessage {
	public static boolean on;
	public static String last;
	private String to, text;

	public javax.microedition.io.Connection open(String name) throws java.io.IOException {
		if (!on) throw new java.io.IOException(name);
		to = name;
		return this;
	}

	public Message newMessage(String type) { return this; }

	public void setPayloadText(String t) { text = t; }

	public void send(Message m) { last = to + " " + text; }

	public void close() {}
}
