/*
 * Base class whose callbacks all do nothing, so a subclass overrides only the events it needs:
 * flags, tags, contacts and their details, text, events, errors, notices, key-value pairs and
 * settings tables.
 */
package unnamed;

import java.util.Hashtable;

public abstract class ProtocolListener {

	public void handleFlag(char name, byte contactType, String value) {
	}

	public void handleTag(char name, String value) {
	}

	public void handleItem(Contact contact) {
	}

	public void handleItemRemoved(Contact contact) {
	}

	public void handleItemDetails(
			Contact contact, String listName, String key, String value) {
	}

	public void handleText(String message) {
	}

	public void handleItemUpdate(Contact contact) {
	}

	public void handleEvent(core.Group event) {
	}

	public void handleError(String errorMessage) {
	}

	public void handlePair(String key, String value) {
	}

	public void handleNotice(String errorMessage) {
	}

	public void handleSettings(Hashtable settings) {
	}
}
