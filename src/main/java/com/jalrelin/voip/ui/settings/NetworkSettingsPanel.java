/*
 * Edits the TCP and UDP ports and picks how peers are searched for: the local network, or a typed
 * list of IP addresses. reset fills the controls from AppConfig and save writes them back.
 * doValidate checks the ports and, only in list mode, each typed address. The two radio buttons
 * are exclusive, and the address area is enabled only while list mode is selected.
 */
package com.jalrelin.voip.ui.settings;

import com.jalrelin.voip.ui.AppConfig;
import com.jalrelin.voip.ui.Voip2p;
import com.jalrelin.voip.util.IntegerTextField;
import com.jalrelin.voip.util.Util;
import com.jalrelin.voip.util.ValidationError;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class NetworkSettingsPanel extends AbstractSettingsPanel {
    
    /**
     * This field's bounds are wider than a real port. doValidate enforces 1..65535, so a value
     * read as 0 or 70000 produces an error there.
     */
    private final IntegerTextField udpPort = new IntegerTextField(0, 99999);
    private final IntegerTextField tcpPort = new IntegerTextField(0, 99999);
    
    private final JRadioButton scanLocalNet = new JRadioButton("Search local network");
    private final JRadioButton scanSpecificIps = new JRadioButton("Search specific IP addresses    ");
    private final JTextArea specificIps = new JTextArea();
    
    public NetworkSettingsPanel() {
        // Build layout
        int y = 0;
        
        // Putting both buttons in one group makes selecting one deselect the other. The shared
        // listener then re-syncs the enabled state of the address area.
        ButtonGroup group = new ButtonGroup();
        group.add(scanLocalNet);
        group.add(scanSpecificIps);
        ActionListener scanListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                scanSelectionChanged();
            }
        };
        String localNet = Util.getIntIp();
        
        // Replace last part of string with *
        localNet = localNet.substring(0, localNet.lastIndexOf('.') + 1) + '*';
        scanLocalNet.addActionListener(scanListener);
        scanSpecificIps.addActionListener(scanListener);
        scanLocalNet.setBorder(new EmptyBorder(0, 0, 5, 20));
        add(scanLocalNet, 0, y, GridBagConstraints.NORTHWEST);
        add(new JLabel("<html>This option will automatically scan the local network ("
                + localNet + ")<br /> for other computers running " + Voip2p.APP_NAME + '.'), 1, y++, GridBagConstraints.WEST);
        
        add(new JLabel(" "), 0, y++); // Blank line
        
        add(scanSpecificIps, 0, y, GridBagConstraints.NORTHWEST, 1, 2);
        add(new JLabel("<html>This option will only scan the given IP addresses.<br />"
                + "Enter in the IP addresses to scan, separated with spaces or line breaks.</html>"), 1, y++, GridBagConstraints.WEST);
        specificIps.setColumns(40);
        specificIps.setRows(5);
        specificIps.setWrapStyleWord(true);
        add(new JScrollPane(specificIps), 1, y++);
        
        add(new JLabel(" "), 0, y++); // Blank line
        
        add(new JLabel("Application data TCP Port: "), 0, y, GridBagConstraints.WEST);
        add(tcpPort, 1, y++, GridBagConstraints.WEST);
        add(new JLabel("Voice comms UDP Port: "), 0, y, GridBagConstraints.WEST);
        add(udpPort, 1, y++, GridBagConstraints.WEST);
    }

    /**
     * Handle when scan mode changing
     */
    private void scanSelectionChanged() {
        // Disabling the area keeps its text. doValidate and save ignore that text unless list mode
        // is selected.
        specificIps.setEnabled(scanSpecificIps.isSelected());
    }

    /**
     * @see com.jalrelin.voip.ui.settings.AbstractSettingsPanel#doValidate(java.util.List)
     */
    @Override
    public void doValidate(List<ValidationError> errors) {
        // Check ports
        if (tcpPort.getIntValue() < 1 || tcpPort.getIntValue() > 65535) {
            errors.add(new ValidationError("The TCP port must be between 1 and 65535", tcpPort));
        }
        if (udpPort.getIntValue() < 1 || udpPort.getIntValue() > 65535) {
            errors.add(new ValidationError("The UDP port must be between 1 and 65535", udpPort));
        }
        // Check specific IP addresses
        if (scanSpecificIps.isSelected()) {
            // The tokenizer's default delimiters are space, tab, newline, carriage return and form
            // feed. These are the same characters save splits on, so validation and saving see the
            // same tokens.
            StringTokenizer st = new StringTokenizer(specificIps.getText());
            if (!st.hasMoreTokens()) {
                errors.add(new ValidationError("At least one specific IP address must be entered", specificIps));
            } else {
                while (st.hasMoreTokens()) {
                    String ip = st.nextToken();
                    // Only perform validation if the string matches the pattern (a.b.c.d, each part 1 to 3 digits)
                    boolean valid = Pattern.matches("([0-9]{1,3}\\.){3}[0-9]{1,3}", ip);
                    // A token can match the four groups of 1 to 3 digits and still not be an
                    // address, such as 999.1.1.1. Any exception thrown by InetAddress.getByName
                    // marks it invalid.
                    if (valid) {
                        // Matched pattern. Check that it is a valid address.
                        try {
                            InetAddress.getByName(ip);
                        } catch (Exception e) {
                            valid = false;
                        }
                    }
                    if (!valid) {
                        errors.add(new ValidationError("The address " + ip + " is invalid", specificIps));
                        break;
                    }
                }
            }
        }
    }

    /**
     * @see com.jalrelin.voip.ui.settings.AbstractSettingsPanel#reset()
     */
    @Override
    public void reset() {
        udpPort.setIntValue(AppConfig.getUdpPort());
        tcpPort.setIntValue(AppConfig.getTcpPort());
        // The second button takes the opposite state, so one mode ends up selected. setSelected
        // fires no action event, so scanSelectionChanged does not run, and the enabled state is
        // set directly on the next line instead.
        scanLocalNet.setSelected(AppConfig.isScanLocalNetwork());
        scanSpecificIps.setSelected(!scanLocalNet.isSelected());
        specificIps.setEnabled(scanSpecificIps.isSelected());
        StringBuilder buf = new StringBuilder();
        for (String ip : AppConfig.getIpsToScan()) {
            if (buf.length() > 0) {
                buf.append('\t');
            }
            buf.append(ip);
        }
        specificIps.setText(buf.toString());
    }

    /**
     * @see com.jalrelin.voip.ui.settings.AbstractSettingsPanel#save()
     */
    @Override
    public void save() {
        AppConfig.setUdpPort(udpPort.getIntValue());
        AppConfig.setTcpPort(tcpPort.getIntValue());
        AppConfig.setScanLocalNetwork(scanLocalNet.isSelected());
        if (scanSpecificIps.isSelected()) {
            AppConfig.setIpsToScan(specificIps.getText().trim().split("[ \t\n\r\f]+"));
        }
    }

}
