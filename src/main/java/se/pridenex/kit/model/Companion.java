/*
 * Adds nothing to Creative, so a companion carries the same seeded tracking keys and parent field.
 */
package se.pridenex.kit.model;

/**
 * Tracker never sends clickThrough for this type, and an error on it blocks only the companion,
 * not its ad.
 */
public class Companion extends Creative {

	public Companion() {
		super();
	}
}
