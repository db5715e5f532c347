package com.quadafen.mgmt;

/**
 * isClean() may answer false conservatively, so treat false as "reset before reuse", not as proof
 * of change.
 */
public interface Resettable {
	/**
	 * Puts the object into the initial "reset" state described in the
	 * corresponding constructor.
	 */
	void reset();

	/**
	 * Checks if the object is in an initial "reset" state described in
	 * the corresponding constructor. This means no changes should be necessary
	 * to use the object without carrying over state from previous uses.
	 * 
	 * This method cannot guarantee that NO changes have been made to the object,
	 * but it must always be true that if a freshly created, or newly reset() object
	 * returns false, that if reset() is called, it will return true.
	 * 
	 * In short, it is valid for isClean() to always return false.
	 */
	boolean isClean();
}
