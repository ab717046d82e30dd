/*
 * Shows the general, audio and network settings panels as tabs above Ok and Cancel buttons.
 * display reloads every panel from the configuration, validates them to set the Ok button, then
 * shows the dialog. Each panel has this dialog as its controller, so input that marks a panel
 * dirty calls stateChanged again. Ok saves every panel and hides the dialog, while Cancel only
 * hides it; unsaved edits are discarded by the next display's reset.
 */
package com.jalrelin.voip.ui.settings;

import com.jalrelin.voip.ui.settings.audio.AudioSettingsPanel;
import com.jalrelin.voip.util.Util;
import com.jalrelin.voip.util.XPanel;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SettingsDialog extends JDialog implements ChangeListener {
   
    private final JTabbedPane tabs = new JTabbedPane();
    
    private final GeneralSettingsPanel generalSettings = new GeneralSettingsPanel();
    private final AudioSettingsPanel audioSettings = new AudioSettingsPanel();
    private final NetworkSettingsPanel networkSettings = new NetworkSettingsPanel();
    
    /**
     * The array order is the order panels are reset, validated and saved.
     */
    private final AbstractSettingsPanel[] panels = {generalSettings, audioSettings, networkSettings};
    
    private final JButton okButton = new JButton("Ok");
    private final JButton cancelButton = new JButton("Cancel");
    
    /**
     * Kept so display can centre the dialog on the owner each time it is shown.
     */
    private final Component owner;
    
    /**
     * Default constructor
     */
    public SettingsDialog(Component owner) {
        super(Util.getParentWindow(owner), "Settings");
        this.owner = owner;
        
        // Construct layout
        final XPanel contentPane = new XPanel();
        contentPane.setBorder(new EmptyBorder(5, 0, 5, 0));
        setContentPane(contentPane);
        
        // Controls
        Border border = new EmptyBorder(10, 10, 0, 10);
        generalSettings.setBorder(border);
        audioSettings.setBorder(border);
        networkSettings.setBorder(border);
        tabs.add("General", generalSettings);
        tabs.add("Audio", audioSettings);
        tabs.add("Network", networkSettings);
        contentPane.addFillXY(tabs, 0, 0);
        
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Ok can only be clicked after the last stateChanged found every panel valid.
                for (AbstractSettingsPanel panel : panels) {
                    panel.save();
                }
                setVisible(false);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                setVisible(false);
            }
        });
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        contentPane.addFillX(buttonPanel, 0, 1);
        
        for (AbstractSettingsPanel panel : panels) {
            // Each panel's setDirty calls the controller, so input in any panel re-runs validation
            // for all panels here.
            panel.setController(this);
        }
        
    }
    
    /**
     * Called when a settings panel changes and when the dialog is displayed
     */
    public void stateChanged(ChangeEvent e) {
        // Validate all controls, then enable the ok button if no errors
        for (AbstractSettingsPanel panel : panels) {
            // The loop stops at the first invalid panel. Later panels are not validated in this
            // pass, so their highlighting stays as it was last computed.
            if (!panel.validateInput()) {
                okButton.setEnabled(false);
                return;
            }
        }
        okButton.setEnabled(true);
    }

    /**
     * Display the dialog to the user
     */
    public void display() {
        for (AbstractSettingsPanel panel : panels) {
            panel.reset();
        }
        
        // The event is never read, so null is passed. This sets the Ok button to match the freshly
        // reset values.
        stateChanged(null);
        // Packing sizes the dialog before centring, so centring uses the final size.
        pack();
        Util.centerWindow(this, owner);
        setVisible(true);
    }
}
