/*
 * Pairs a Serializable object with its Java-serialized bytes through DualWrapper. toMarshalled
 * serializes with commons-lang SerializationUtils and toRaw deserializes.
 */
package com.vellanix.fo.util.wrapper;

import java.io.Serializable;

import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;

public class SerWrapper<T extends Serializable> extends DualWrapper<T, byte[]> {

	public SerWrapper(T raw) {
		super(raw);
	}
	
	protected SerWrapper() {
		super();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void toRaw() {
		// A deserialization failure leaves the raw value null instead of propagating the
		// exception.
		try {
			setRawOnly((T) SerializationUtils.deserialize(getMarshalled()));
		} catch (SerializationException ex) {
			setRawOnly(null);
		}
	}

	@Override
	protected void toMarshalled() {
		setMarshalledOnly(SerializationUtils.serialize(getRaw()));
	}

}
