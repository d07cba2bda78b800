package uk.co.lannono.smartswitch.core.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for reading and parsing the properties in MQTT messages
 */
public class MQTTMessage {
	private Map<String, String> properties;
	
	/**
	 * Constructor from the String content of an MQTT message
	 * @param rawData The unparsed contents of the message
	 */
	public MQTTMessage(String rawData) {
		properties = new HashMap<String, String>();
		// Pairs are split on unescaped semicolons and then on unescaped colons, and only entries
		// with exactly one unescaped colon are kept. For "title:a\:b;toast:hi" this gives
		// title=a:b and toast=hi; a repeated key keeps its last value.
		String[] split = rawData.split("(?<!\\\\);");
		for (String s: split) {
			String[] tokens = s.split("(?<!\\\\):");
			if (tokens.length == 2) {
				for (int i=0; i<tokens.length;i++) {
					tokens[i] = tokens[i].replace("\\;", ";");
					tokens[i] = tokens[i].replace("\\:",":");
				}
				properties.put(tokens[0],tokens[1]);
			}
		}
	}
	
	public String getProperty(String key) {
		return properties.get(key);
	}
	
}
