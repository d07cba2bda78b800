/*
 * Checks MQTTMessage's parsing: escaped ';' and ':' stay in values, and parts with no colon, more
 * than one, or an empty value are dropped and read back as null.
 */
package uk.co.lannono.smartswitch.core.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * MQTTMessage: "key:value" pairs split at ';', with "\;" and "\:" escaping the separators.
 */
public class MQTTMessageTest
{
	@Test
	public void escapedSeparatorsStayInTheValues()
	{
		// The Java literal holds single backslashes, so the message text carries \: and \;
		// escapes.
		MQTTMessage msg = new MQTTMessage("messageType:POLICY;url:http\\://host\\:8080/p?a=1\\;b=2;title:Hi");

		assertEquals("POLICY", msg.getProperty("messageType"));
		assertEquals("http://host:8080/p?a=1;b=2", msg.getProperty("url"));
		assertEquals("Hi", msg.getProperty("title"));
	}

	@Test
	public void partsWithoutExactlyOneKeyAndValueAreDropped()
	{
		MQTTMessage msg = new MQTTMessage("junk;a:b:c;toast:;ok:1");

		assertNull(msg.getProperty("junk"));
		assertNull(msg.getProperty("a"));
		assertNull(msg.getProperty("toast"));
		assertEquals("1", msg.getProperty("ok"));
	}
}
