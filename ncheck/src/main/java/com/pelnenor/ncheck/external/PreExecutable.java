package com.pelnenor.ncheck.external;

import java.util.Map;

/**
 * A step plugged in before a server operation (for example adding a person) that decides whether
 * the operation may go ahead. Implementations are Spring beans looked up by name.
 */
public interface PreExecutable {

	/**
	 * Checks the operation's arguments before it runs.
	 *
	 * @param arguments the operation's arguments by name (e.g. "customer", "person")
	 * @return true to let the operation go ahead, false to stop it
	 */
	Boolean validate(Map<String, Object> arguments);

}
