/*
 * Walks the user through four pages in fixed order: a welcome page, then general, audio and
 * network settings. index marks the page on screen. displayPanel rebuilds the content area from
 * that page and its prompt, and sets the navigation buttons. Each page reports changes to this
 * dialog through setController, and stateChanged then re-validates the page on screen. Finish
 * saves every page, writes AppConfig and opens Voip2p; Cancel or closing the window asks before
 * ending the process.
 */
package com.jalrelin.voip.ui.settings;

import com.jalrelin.voip.ui.AppConfig;
import com.jalrelin.voip.ui.Voip2p;
import com.jalrelin.voip.ui.settings.audio.AudioSettingsPanel;
import com.jalrelin.voip.util.Util;
import com.jalrelin.voip.util.ValidationError;
import com.jalrelin.voip.util.XPanel;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * First-time configuration wizard. Only mandatory settings requiring user
 * input are listed here. This is comprised of a series of sub-panels.
 * 
 */
public class SettingsWizardDialog extends JDialog implements ChangeListener {

	private final WelcomePanel welcomePanel;
	private final GeneralSettingsPanel generalSettings;
	private final AudioSettingsPanel audioSettings;
	private final NetworkSettingsPanel networkSettings;
	/**
	 * Pages in wizard order. index points into this array and prompts runs parallel to it, so both
	 * must keep the same length and order.
	 */
	private final AbstractSettingsPanel[] panels;
	/**
	 * A null entry, used for the welcome page, means no prompt label is shown. Each text may hold
	 * HTML tags and uses \n for line breaks.
	 */
	private final String[] prompts;
	private final JButton finishButton;
	private final JButton cancelButton;
	private final JButton previousButton;
	private final JButton nextButton;
	private final XPanel settingPanel;
	private final Component owner;
	/**
	 * Position of the page on screen, kept in 0..panels.length-1 by the Next and Previous clamps.
	 */
	private int index;
	/**
	 * Set by Finish so that the window-closing handler no longer asks for confirmation.
	 */
	private boolean completed;

	public SettingsWizardDialog(Component owner) {
		super(Util.getParentWindow(owner), "Voip2p first time configuration");
		index = 0;
		settingPanel = new XPanel();
		finishButton = new JButton("Finish");
		cancelButton = new JButton("Cancel");
		previousButton = new JButton("Previous");
		nextButton = new JButton("Next");
		welcomePanel = new WelcomePanel();
		generalSettings = new GeneralSettingsPanel();
		audioSettings = new AudioSettingsPanel();
		networkSettings = new NetworkSettingsPanel();
		panels = new AbstractSettingsPanel[] { welcomePanel, generalSettings,
				audioSettings, networkSettings };
		prompts = new String[] { null,
				"<b>Step 1/3 - General settings</b>\n"
						+ "Enter the name that other users will see you as.",
				"<b>Step 2/3 - Audio settings</b>\n"
						+ "Select the audio devices for recording and playback, as well as sound quality.\n"
						+ "<i>Note:</i> Higher quality sound uses more network bandwidth.",
				"<b>Step 3/3 - Network settings</b>\n"
						+ "If you are running Voip2p on a home network, the default settings should work fine.\n"
						+ "If you are running the application over the internet, you should enter specific IP addresses,\n"
						+ "and you may need to change the port setings and set up port-forwarding on your router." };
		completed = false;
		this.owner = owner;
		XPanel contentPane = new XPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.addFillXY(settingPanel, 0, 0);
		// One border instance shared by the three settings pages; the welcome page sets its own
		// empty border.
		Border border = new CompoundBorder(new EtchedBorder(
				EtchedBorder.LOWERED), new EmptyBorder(10, 10, 10, 10));
		generalSettings.setBorder(border);
		audioSettings.setBorder(border);
		networkSettings.setBorder(border);
		finishButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				completed = true;
				// Every page is saved, including pages the user never visited, before
				// AppConfig.save() writes the combined configuration.
				for (AbstractSettingsPanel p : panels)
					p.save();
				setVisible(false);
				AppConfig.save();
				new Voip2p();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirmExit();
			}
		});
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clamped to the last page: with 4 pages and index 3, Next stays on index 3.
				displayPanel(Math.min(panels.length - 1, index + 1));
			}
		});
		previousButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clamped to the first page, so index never goes below 0.
				displayPanel(Math.max(0, index - 1));
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		buttonPanel.add(previousButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(finishButton);
		buttonPanel.add(cancelButton);
		contentPane.addFillX(buttonPanel, 0, 1);
		for (AbstractSettingsPanel p : panels)
			p.setController(this);
		setResizable(false);
		// Runs only once the buttons, pages and content pane exist, because displayPanel validates
		// the page and sets button states.
		displayPanel(0);
		// The listener below handles closing, so an unfinished setup asks before anything happens.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (!completed)
					confirmExit();
			}
		});
	}

	private void confirmExit() {
		if (JOptionPane.showConfirmDialog(this,
				"Set-up is not complete. Do you want to exit?",
				"Confirm exit", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			this.setVisible(false);
			// Ends the whole process. Answering No leaves the wizard open on the same page.
			System.exit(0);
		}
	}

	// ---- Events ----

	@Override
	public void stateChanged(ChangeEvent e) {
		// Only the page on screen is validated. Next and Finish take the same result, though only
		// one of them is visible at a time.
		boolean valid = panels[index].validateInput();
		nextButton.setEnabled(valid);
		finishButton.setEnabled(valid);
	}

	// ---- Display ----

	/**
	 * Display the dialog
	 */
	public void display() {
		for (AbstractSettingsPanel p : panels)
			p.reset();
		pack();
		Util.centerWindow(this, owner);
		setVisible(true);
	}

	private void displayPanel(int index) {
		this.index = index;
		// On the last page Finish replaces Next: with 4 pages, index 3 shows Finish and hides
		// Next.
		boolean last = index == panels.length - 1;
		boolean valid = panels[index].validateInput();
		nextButton.setVisible(!last);
		nextButton.setEnabled(valid);
		finishButton.setVisible(last);
		finishButton.setEnabled(valid);
		previousButton.setEnabled(index > 0);
		// Rebuilt on every page change, with the optional prompt in row 0 and the page in row 1.
		settingPanel.removeAll();
		if (prompts[index] != null) {
			// The \n breaks become <br /> because a JLabel only renders line breaks in HTML mode.
			JLabel label = new JLabel("<html>"
					+ prompts[index].replaceAll("\n", "<br />") + "</html>");
			label.setBorder(new EmptyBorder(5, 0, 10, 0));
			settingPanel.addFillX(label, 0, 0);
		}
		settingPanel.addFillXY(panels[index], 0, 1);
		// Packed and re-centered because the pages differ in size and the dialog is not resizable.
		pack();
		Util.centerWindow(this, owner);
	}

	// ----- Welcome panel ----

	private static final class WelcomePanel extends AbstractSettingsPanel {
		/**
		 * Logo and introductory text only; its reset, save and doValidate do nothing.
		 */
		public WelcomePanel() {
			setBorder(new EmptyBorder(10, 10, 10, 10));
			ImageIcon image = new ImageIcon(Util.getImage("/images/voip2p_logo_128_trans.png"));
			String text = "<html><h2>Voip2p</h2>"
					+ "Simple peer-to-peer voice chat for your LAN.<br />"
					+ "Before you get started, there are a few items which need to be set up.<br />"
					+ "These can be changed later via \"Settings\" in the main menu.<br /><br /></html>";
			add(new JLabel(image), 0, 0, 10);
			add(new JLabel(text), 0, 1, 2, 1, 1, GridBagConstraints.NORTH);
		}

		@Override
		public void reset() {
		}

		@Override
		public void save() {
		}

		@Override
		public void doValidate(List<ValidationError> errors) {
		}

	}

}
