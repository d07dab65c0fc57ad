/*
 * Mutable holder of one value; the protected no-argument constructor leaves the value null for a
 * subclass to set.
 */
package com.vellanix.fo.util.wrapper;

/**
 * Holds one value.
 */
public class BaseWrapper<T> {

	private T mValue;

	public BaseWrapper(T inValue) {
		mValue = inValue;
	}

	protected BaseWrapper() {
	}

	public T getValue() {
		return mValue;
	}

	public void setValue(T inValue) {
		mValue = inValue;
	}
}
