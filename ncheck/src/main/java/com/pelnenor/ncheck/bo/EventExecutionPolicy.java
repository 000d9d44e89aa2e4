package com.pelnenor.ncheck.bo;

/**
 * Defining the operations that need to be done when events are added. 
 */
public enum EventExecutionPolicy {
	/**
	 * Each explicit value must stay in step with the switch in getEnumValue.
	 */
	NotDefined(0),
	Sequential(1),
	SequentialCircularMustComplete(2),
	Circular(3),
	RandomAccess(4);

	private final int value;

	private EventExecutionPolicy(final int newValue) {
		value = newValue;
	}

	/**
	 * Actual value of enumeration.
	 * @return enum value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * An unmapped value throws AssertionError, which catch (Exception) does not catch.
	 */
	public static EventExecutionPolicy getEnumValue(int value) {
		switch (value) {
		case 0:
			return EventExecutionPolicy.NotDefined;
		case 1:
			return EventExecutionPolicy.Sequential;
		case 2:
			return EventExecutionPolicy.SequentialCircularMustComplete;
		case 3:
			return EventExecutionPolicy.Circular;
		case 4:
			return EventExecutionPolicy.RandomAccess;
		default:
			throw new AssertionError("Invalid value");
		}
	}
}
