package com.jalrelin.voip.ui.settings.audio;

import com.jalrelin.voip.util.AudioUtil;
import com.jalrelin.voip.util.LayeredBorder;
import com.jalrelin.voip.util.XPanel;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * Panel enabling selection of the desired audio format
 * 
 */
public final class AudioFormatSelectionPanel extends XPanel {

	/**
	 * Offered when a format reports its sample rate as -1 (AudioSystem.NOT_SPECIFIED), meaning any
	 * rate.
	 */
	private static final int[] DEFAULT_SAMPLE_RATES = new int[] { 8000, 16000,
			22050, 44100, 48000, 96000 };
	private final JComboBox<ChannelOption> channelSelector;
	private final JComboBox<BitSizeOption> bitSizeSelector;
	private final JComboBox<SampleRateOption> sampleRateSelector;
	/**
	 * Formats from every data line of the current mixer, joined into one list. It may contain
	 * duplicates.
	 */
	private final List<AudioFormat> supportedFormats;

	public AudioFormatSelectionPanel() {
		channelSelector = new JComboBox<ChannelOption>();
		bitSizeSelector = new JComboBox<BitSizeOption>();
		sampleRateSelector = new JComboBox<SampleRateOption>();
		supportedFormats = new ArrayList<AudioFormat>();
		setBorder(new LayeredBorder(new EmptyBorder(5, 5, 15, 5),
				new EtchedBorder(EtchedBorder.LOWERED), new EmptyBorder(5, 5,
						5, 5)));
		add(new JLabel("Channels: "), 0, 0, GridBagConstraints.WEST);
		add(channelSelector, 1, 0, GridBagConstraints.WEST);
		add(new JLabel("Bit depth: "), 0, 1, GridBagConstraints.WEST);
		add(bitSizeSelector, 1, 1, GridBagConstraints.WEST);
		add(new JLabel("Sample rate: "), 0, 2, GridBagConstraints.WEST);
		add(sampleRateSelector, 1, 2, GridBagConstraints.WEST);
		channelSelector.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				channelSelectionChanged();
			}
		});
		bitSizeSelector.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				bitSizeChanged();
			}
		});
		sampleRateSelector.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				sampleRateChanged();
			}
		});
	}

	/**
	 * Reset the panel with new audio devices. This updates the list of
	 * supported formats.
	 * 
	 * @param mixer
	 *            the new mixer
	 * @param lines
	 *            the line info objects for the mixer
	 */
	public void reset(Mixer.Info mixer, Line.Info[] lines) {
		// The list is rebuilt from scratch, and then the selectors are refreshed in order:
		// channels, then bit depth, then sample rate.
		supportedFormats.clear();
		// There are no lines when there is no mixer
		for (Line.Info li : lines == null ? new Line.Info[0] : lines)
			if (li instanceof DataLine.Info)
				supportedFormats.addAll(Arrays
						.asList(((DataLine.Info) li).getFormats()));
		deviceSelectionChanged();
	}

	/**
	 * Each selector offers only the values that fit the choices above it. Options compare by
	 * value, so an earlier choice carries over when an equal option is still offered. With no
	 * earlier choice, the smallest option is used.
	 */
	private void deviceSelectionChanged() {
		ChannelOption currentChannel = (ChannelOption) channelSelector.getSelectedItem();
		Set<ChannelOption> optionSet = new HashSet<ChannelOption>();
		// Populate list of unique channel options
		for (AudioFormat af : supportedFormats) {
			int n = af.getChannels();
			// An unspecified channel count is shown as both mono and stereo.
			if (n == AudioSystem.NOT_SPECIFIED) {
				optionSet.add(new ChannelOption(1));
				optionSet.add(new ChannelOption(2));
			} else
				optionSet.add(new ChannelOption(n));
		}
		ChannelOption[] o = optionSet
				.toArray(new ChannelOption[optionSet.size()]);
		// Sorted ascending, so the default picked when nothing was selected is the smallest value.
		Arrays.sort(o);
		if (currentChannel == null && o.length > 0)
			currentChannel = o[0];
		channelSelector.setModel(new DefaultComboBoxModel<ChannelOption>(o));
		channelSelector.setSelectedItem(currentChannel);
		// Called directly so the next level refreshes whether or not the selection fired an item
		// event. The listener may run it again.
		channelSelectionChanged();
	}

	private void channelSelectionChanged() {
		BitSizeOption currentBitSize = (BitSizeOption) bitSizeSelector.getSelectedItem();
		Set<BitSizeOption> optionSet = new HashSet<BitSizeOption>();
		List<AudioFormat> filteredFormats = new ArrayList<AudioFormat>(
				supportedFormats);
		// Only the chosen channel count narrows this list. Null options are passed on as -1.
		filterFormats(filteredFormats, (ChannelOption) channelSelector.getSelectedItem(), null,
				null);
		// Populate list of unique bit-size options
		for (AudioFormat af : filteredFormats) {
			int n = af.getSampleSizeInBits();
			if (n == AudioSystem.NOT_SPECIFIED) {
				// An unspecified sample size is shown as both 8-bit and 16-bit.
				optionSet.add(new BitSizeOption(8));
				optionSet.add(new BitSizeOption(16));
			} else
				optionSet.add(new BitSizeOption(n));
		}
		BitSizeOption[] o = optionSet.toArray(new BitSizeOption[optionSet
				.size()]);
		Arrays.sort(o);
		if (currentBitSize == null && o.length > 0)
			currentBitSize = o[0];
		bitSizeSelector.setModel(new DefaultComboBoxModel<BitSizeOption>(o));
		bitSizeSelector.setSelectedItem(currentBitSize);
		bitSizeChanged();
	}

	private void bitSizeChanged() {
		SampleRateOption currentSampleRate = (SampleRateOption) sampleRateSelector
				.getSelectedItem();
		Set<SampleRateOption> optionSet = new HashSet<SampleRateOption>();
		List<AudioFormat> filteredFormats = new ArrayList<AudioFormat>(
				supportedFormats);
		filterFormats(filteredFormats, (ChannelOption) channelSelector.getSelectedItem(),
				(BitSizeOption) bitSizeSelector.getSelectedItem(), null);
		// Populate list of unique sample rate options
		for (AudioFormat af : filteredFormats) {
			// The float rate is truncated, e.g. 44100.0 becomes 44100, and NOT_SPECIFIED (-1.0)
			// becomes -1.
			int n = (int) af.getSampleRate();
			if (n == AudioSystem.NOT_SPECIFIED) {
				for (int i : DEFAULT_SAMPLE_RATES)
					optionSet.add(new SampleRateOption(i));
			} else
				optionSet.add(new SampleRateOption(n));
		}
		SampleRateOption[] o = optionSet
				.toArray(new SampleRateOption[optionSet.size()]);
		Arrays.sort(o);
		if (currentSampleRate == null && o.length > 0)
			currentSampleRate = o[0];
		sampleRateSelector
				.setModel(new DefaultComboBoxModel<SampleRateOption>(o));
		sampleRateSelector.setSelectedItem(currentSampleRate);
		sampleRateChanged();
	}

	/**
	 * No selector depends on the sample rate, so there is nothing to refresh.
	 */
	private void sampleRateChanged() {
	}

	/**
	 * Get the chosen audio format
	 * 
	 * @return the selected format info
	 */
	public AudioFormat getFormat() {
		// With no formats at all, nothing is selected
		if (supportedFormats.isEmpty())
			return null;
		int channels = ((ChannelOption) channelSelector.getSelectedItem()).getChannels();
		int bitSize = ((BitSizeOption) bitSizeSelector.getSelectedItem()).getBits();
		int sampleRate = ((SampleRateOption) sampleRateSelector.getSelectedItem()).getRate();
		// Frame rate is set equal to sample rate, e.g. 16000 frames per second at 16000 Hz.
		int frameRate = sampleRate;
		List<AudioFormat> filteredFormats = new ArrayList<AudioFormat>(
				supportedFormats);
		AudioUtil.filterFormats(filteredFormats, channels, bitSize, sampleRate);
		// Returns null when no supported format matches the selection.
		AudioFormat format = filteredFormats.isEmpty() ? null
				: filteredFormats.get(0);
		if (format != null) {
			// Keeps the encoding, byte order and properties of the first match. Rate, bit depth
			// and channels are replaced with the chosen values, since the match may leave them as
			// -1; a frame size left as -1 is worked out from the channels and bit depth, since a
			// line can't be opened without one.
			int frameSize = format.getFrameSize() == AudioSystem.NOT_SPECIFIED
					? channels * ((bitSize + 7) / 8) : format.getFrameSize();
			format = new AudioFormat(format.getEncoding(), sampleRate, bitSize,
					channels, frameSize, frameRate,
					format.isBigEndian(), format.properties());
		}
		return format;
	}

	/**
	 * Select the channels, bit depth and sample rate of the given format, where they are offered.
	 * 
	 * @param format
	 *            the format to select
	 */
	public void setFormat(AudioFormat format) {
		if (format != null) {
			channelSelector.setSelectedItem(new ChannelOption(format.getChannels()));
			bitSizeSelector.setSelectedItem(new BitSizeOption(format.getSampleSizeInBits()));
			sampleRateSelector.setSelectedItem(new SampleRateOption((int) format.getSampleRate()));
		}
	}

	// ---- Filtering ----

	private static void filterFormats(List<AudioFormat> allFormats,
			ChannelOption channels, BitSizeOption bitSize,
			SampleRateOption sampleRate) {
		AudioUtil.filterFormats(allFormats,
				channels == null ? AudioSystem.NOT_SPECIFIED : channels.getChannels(),
				bitSize == null ? AudioSystem.NOT_SPECIFIED : bitSize.getBits(),
				sampleRate == null ? AudioSystem.NOT_SPECIFIED : sampleRate.getRate());
	}

}
