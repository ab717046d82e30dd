/*
 * Wraps a sample size in bits for a combo box, labelled like "16-bit". Equality, hash and ordering
 * use only the bit count, so duplicate sizes collapse in a HashSet and sort ascending.
 */
package com.jalrelin.voip.ui.settings.audio;

public final class BitSizeOption implements Comparable<BitSizeOption> {

	private final int bits;
	private final String desc;

	public BitSizeOption(int bits) {
		this.bits = bits;
		this.desc = bits + "-bit";
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BitSizeOption
				&& ((BitSizeOption) obj).getBits() == getBits();
	}

	@Override
	public int hashCode() {
		return getBits();
	}

	@Override
	public int compareTo(BitSizeOption o) {
		return this.getBits() - o.getBits();
	}

	@Override
	public String toString() {
		return desc;
	}

	public int getBits() {
		return bits;
	}

}
