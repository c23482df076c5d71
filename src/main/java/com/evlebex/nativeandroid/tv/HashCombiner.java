/*
 * Mixes size, album, duration, uri and md5 into one int hash; a null object contributes zero and
 * overflow simply wraps.
 */
package com.evlebex.nativeandroid.tv;

import java.util.Objects;

/** Combines five components into one hash code, each step multiplying by 31. */
final class HashCombiner {
	static int combine(int size, int album, long duration, Object uri, Object md5) {
		return 31 * (31 * (31 * (31 * size + album) + Long.hashCode(duration)) + Objects.hashCode(uri))
			+ Objects.hashCode(md5);
	}

	private HashCombiner() {}
}
