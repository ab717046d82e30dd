/*
 * Lets the user pick a recording and a playback mixer, each paired with an
 * AudioFormatSelectionPanel that lists formats from that mixer's line infos. reset reloads the
 * mixer maps from AudioUtil and the saved choices from AppConfig. Changing a device selector
 * rebuilds its format panel for the new mixer. save stores each selection as a Dual of mixer and
 * format. doValidate adds no errors.
 */
package com.jalrelin.voip.ui.settings.audio;

import com.jalrelin.voip.ui.AppConfig;
import com.jalrelin.voip.ui.settings.AbstractSettingsPanel;
import com.jalrelin.voip.util.AudioUtil;
import com.jalrelin.voip.util.Dual;
import com.jalrelin.voip.util.ValidationError;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Panel for choosing which audio devices to use for recording/playback. Also
 * selection of audio quality settings.
 * 
 */
public final class AudioSettingsPanel extends AbstractSettingsPanel {

	/**
	 * Maps each mixer to its line infos. Both maps are replaced on every reset, and the item
	 * listeners read whichever map is current.
	 */
	private Map<Mixer.Info, Line.Info[]> recordingMixers;
	private Map<Mixer.Info, Line.Info[]> playbackMixers;
	private final JComboBox<Mixer.Info> recordingDeviceSelector;
	private final JComboBox<Mixer.Info> playbackDeviceSelector;
	private final AudioFormatSelectionPanel recordingFormatPanel;
	private final AudioFormatSelectionPanel playbackFormatPanel;

	public AudioSettingsPanel() {
		recordingDeviceSelector = new JComboBox<Mixer.Info>();
		playbackDeviceSelector = new JComboBox<Mixer.Info>();
		recordingFormatPanel = new AudioFormatSelectionPanel();
		playbackFormatPanel = new AudioFormatSelectionPanel();
		addFillX(new JLabel("Recording device: "), 0, 0);
		addFillX(recordingDeviceSelector, 1, 0);
		addFillXY(recordingFormatPanel, 0, 1, 2, 1);
		addFillX(new JLabel("Playback device: "), 0, 2);
		addFillX(playbackDeviceSelector, 1, 2);
		addFillXY(playbackFormatPanel, 0, 3, 2, 1);
		reset();
		playbackDeviceSelector.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				Mixer.Info device = (Mixer.Info) playbackDeviceSelector
						.getSelectedItem();
				// The format panel accepts a null line array and then offers no format options.
				playbackFormatPanel.reset(device, playbackMixers.get(device));
			}
		});
		recordingDeviceSelector.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				Mixer.Info device = (Mixer.Info) recordingDeviceSelector
						.getSelectedItem();
				recordingFormatPanel.reset(device, recordingMixers.get(device));
			}
		});
	}

	@Override
	public void reset() {
		// Null when nothing is stored, which is why the checks below guard every use.
		Dual<Mixer.Info, AudioFormat> recording = AppConfig.getRecordingDevice();
		Dual<Mixer.Info, AudioFormat> playback = AppConfig.getPlaybackDevice();
		recordingMixers = AudioUtil.getRecordingDevices();
		playbackMixers = AudioUtil.getPlaybackDevices();
		ComboBoxModel<Mixer.Info> model = new DefaultComboBoxModel<Mixer.Info>(
				recordingMixers.keySet().toArray(
						new Mixer.Info[recordingMixers.size()]));
		recordingDeviceSelector.setModel(model);
		model = new DefaultComboBoxModel<Mixer.Info>(playbackMixers.keySet()
				.toArray(new Mixer.Info[playbackMixers.size()]));
		playbackDeviceSelector.setModel(model);
		// A model built from an array selects its first element. The device is therefore the saved
		// mixer where it is still there, else the first mixer, or null when there are none.
		if (recording != null)
			recordingDeviceSelector.setSelectedItem(recording.getFirst());
		if (playback != null)
			playbackDeviceSelector.setSelectedItem(playback.getFirst());
		Mixer.Info device = (Mixer.Info) recordingDeviceSelector
				.getSelectedItem();
		// Format panels are rebuilt for the selected devices before the saved formats are applied,
		// because setFormat can only select among options already listed.
		recordingFormatPanel.reset(device, recordingMixers.get(device));
		device = (Mixer.Info) playbackDeviceSelector.getSelectedItem();
		playbackFormatPanel.reset(device, playbackMixers.get(device));
		if (recording != null)
			recordingFormatPanel.setFormat(recording.getSecond());
		if (playback != null)
			playbackFormatPanel.setFormat(playback.getSecond());
	}

	@Override
	public void save() {
		// Stores the current selections, which may hold null parts when no device or format is
		// available.
		AppConfig.setRecordingDevice(getRecordingDevice());
		AppConfig.setPlaybackDevice(getPlaybackDevice());
	}

	@Override
	public void doValidate(List<ValidationError> errors) {
	}

	/**
	 * Pairs the selected mixer with the format from its panel; either part is null when nothing is
	 * available.
	 */
	public Dual<Mixer.Info, AudioFormat> getRecordingDevice() {
		return new Dual<Mixer.Info, AudioFormat>(
				(Mixer.Info) recordingDeviceSelector.getSelectedItem(),
				recordingFormatPanel.getFormat());
	}

	public Dual<Mixer.Info, AudioFormat> getPlaybackDevice() {
		return new Dual<Mixer.Info, AudioFormat>(
				(Mixer.Info) playbackDeviceSelector.getSelectedItem(),
				playbackFormatPanel.getFormat());
	}

}
