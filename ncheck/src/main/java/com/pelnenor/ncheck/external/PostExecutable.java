package com.pelnenor.ncheck.external;

import java.util.Map;

/**
 * A step plugged in after a server operation (for example adding a person) that does further
 * work with its result. Implementations are Spring beans looked up by name.
 */
public interface PostExecutable {

	/**
	 * Runs after the operation has completed.
	 *
	 * @param arguments the operation's arguments and result by name (e.g. "customer", "person")
	 * @return the object the step worked on or produced
	 */
	Object postExecute(Map<String, Object> arguments);

}
