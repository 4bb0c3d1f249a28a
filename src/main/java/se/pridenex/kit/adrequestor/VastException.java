/*
 * A checked exception that carries only a message naming what could not be read.
 */
package se.pridenex.kit.adrequestor;

/**
 * Thrown by Vast2Parser when a document is not a ticket it can read.
 */
public class VastException extends Exception {

	public VastException(String message) {
		super(message);
	}
}
