package com.vellanix.fo.util.wrapper;

/**
 * Holds one value in two forms, raw and marshalled. When only one form is held, the other is made
 * from it on first access through {@link #toRaw()} or {@link #toMarshalled()}.
 */
public abstract class DualWrapper<R, M> {

	private R mRaw;
	private M mMarshalled;

	public DualWrapper(R inRaw) {
		setRawOnly(inRaw);
	}

	protected DualWrapper() {
	}

	/**
	 * Returns the raw form, made from the marshalled form when only that is held.
	 */
	public R getRaw() {
		if (mRaw == null && mMarshalled != null) {
			toRaw();
		}
		return mRaw;
	}

	/**
	 * Returns the marshalled form, made from the raw form when only that is held.
	 */
	public M getMarshalled() {
		if (mMarshalled == null && mRaw != null) {
			toMarshalled();
		}
		return mMarshalled;
	}

	/**
	 * Sets the raw form, without touching the marshalled one.
	 */
	public void setRawOnly(R inRaw) {
		mRaw = inRaw;
	}

	/**
	 * Sets the marshalled form, without touching the raw one.
	 */
	public void setMarshalledOnly(M inMarshalled) {
		mMarshalled = inMarshalled;
	}

	/**
	 * Sets the raw form from the marshalled form.
	 */
	protected abstract void toRaw();

	/**
	 * Sets the marshalled form from the raw form.
	 */
	protected abstract void toMarshalled();
}
