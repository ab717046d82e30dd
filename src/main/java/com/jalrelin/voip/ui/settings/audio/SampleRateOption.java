/*
 * Wraps a sample rate in Hz for a combo box, labelled in kHz: 44100 shows "44.1 KHz". Equality,
 * hash and ordering use only the rate.
 */
package com.jalrelin.voip.ui.settings.audio;

public final class SampleRateOption implements Comparable<SampleRateOption> {
	
	private final String desc;
	private final int rate;

	public SampleRateOption(int rate) {
		// Any negative rate, including AudioSystem.NOT_SPECIFIED (-1), throws
		// IllegalArgumentException.
		if (rate < 0)
			throw new IllegalArgumentException("Invalid sample rate: " + rate);
		this.rate = rate;
		this.desc = (rate / 1000.0) + " KHz";
	}
	
	@Override
	public String toString() {
		return desc;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SampleRateOption && ((SampleRateOption) obj).getRate() == getRate();
	}

	@Override
	public int hashCode() {
		return getRate();
	}

	@Override
	public int compareTo(SampleRateOption o) {
		return this.getRate() - o.getRate();
	}

	public int getRate() {
		return rate;
	}

}
