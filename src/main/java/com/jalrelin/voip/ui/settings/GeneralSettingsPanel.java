/*
 * Edits the nickname setting. reset loads the stored nickname, trimmed, into a text field limited
 * to 30 characters, and save writes the trimmed text back. doValidate accepts only letters, digits
 * and spaces.
 */
package com.jalrelin.voip.ui.settings;

import com.jalrelin.voip.ui.AppConfig;
import com.jalrelin.voip.util.LengthLimitedTextField;
import com.jalrelin.voip.util.Util;
import com.jalrelin.voip.util.ValidationError;

import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class GeneralSettingsPanel extends AbstractSettingsPanel {

    private final JTextField nickName = new LengthLimitedTextField(30);
    
    /**
     * Default constructor
     */
    public GeneralSettingsPanel() {
        add(new JLabel("Nickname: "), 0, 0, GridBagConstraints.EAST);
        add(nickName, 1, 0);
    }

    /**
     * @see com.jalrelin.voip.ui.settings.AbstractSettingsPanel#doValidate(java.util.List)
     */
    @Override
    public void doValidate(List<ValidationError> errors) {
        String text = nickName.getText().trim();
        // The text was trimmed first, so an entry of only spaces reaches this check as an empty
        // string.
        if (Util.empty(text)) {
            errors.add(new ValidationError("Nickname is required", nickName));
        } else {
            // Every offending character adds its own error for the same field, so "a!b?" yields
            // two identical entries.
            for (int i = text.length() - 1 ; i >= 0 ; i--) {
                char c = text.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != ' ') {
                    errors.add(new ValidationError("Nickname can only contain alphanumeric characters", nickName));
                }
            }
        }
    }

    /**
     * @see com.jalrelin.voip.ui.settings.AbstractSettingsPanel#reset()
     */
    @Override
    public void reset() {
        nickName.setText(AppConfig.getNickname().trim());
    }

    /**
     * @see com.jalrelin.voip.ui.settings.AbstractSettingsPanel#save()
     */
    @Override
    public void save() {
        AppConfig.setNickname(nickName.getText().trim());
    }

}
