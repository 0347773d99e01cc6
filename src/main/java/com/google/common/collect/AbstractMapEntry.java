/*
 * Base for read-only Map.Entry types: subclasses supply getKey and getValue, and equality, hashing
 * and the key=value text all follow from them.
 */
package com.google.common.collect;

import com.google.common.base.Objects;

import java.util.Map;

abstract class AbstractMapEntry<K, V> implements Map.Entry<K, V> {
	/**
	 * Entries are read-only unless a subclass overrides this.
	 */
	public V setValue(V value) {
		throw new UnsupportedOperationException();
	}

	public boolean equals(Object object) {
		if ((object instanceof Map.Entry)) {
			Map.Entry<?, ?> that = (Map.Entry) object;
			// Compares against any Map.Entry, not only this class, and nulls match nulls; for
			// example, entries a=null and a=null are equal.
			return (Objects.equal(getKey(), that.getKey())) && (Objects.equal(getValue(), that.getValue()));
		}
		return false;
	}

	/**
	 * The XOR of key and value hashes, with null counted as 0, matches the Map.Entry contract, so
	 * these entries mix with other maps' entries.
	 */
	public int hashCode() {
		K k = getKey();
		V v = getValue();

		return (k == null ? 0 : k.hashCode()) ^ (v == null ? 0 : v.hashCode());
	}

	public String toString() {
		return getKey() + "=" + getValue();
	}
}
