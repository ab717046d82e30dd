/*
 * Wraps a channel count for a combo box. Equality, hash and ordering use only the count, so
 * duplicates collapse in a HashSet and counts sort ascending.
 */
package com.jalrelin.voip.ui.settings.audio;

public final class ChannelOption implements Comparable<ChannelOption> {

	private final int channels;
	private final String desc;

	public ChannelOption(int channels) {
		this.channels = channels;
		// 1 is labelled "Mono" and 2 "Stereo"; any other count, such as 4, shows as "4 channels".
		switch (channels) {
		case 1:
			desc = "Mono";
			break;
		case 2:
			desc = "Stereo";
			break;
		default:
			desc = channels + " channels";
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ChannelOption
				&& ((ChannelOption) obj).getChannels() == getChannels();
	}

	@Override
	public int hashCode() {
		return getChannels();
	}

	@Override
	public int compareTo(ChannelOption o) {
		return this.getChannels() - o.getChannels();
	}

	@Override
	public String toString() {
		return desc;
	}

	public int getChannels() {
		return channels;
	}

}
