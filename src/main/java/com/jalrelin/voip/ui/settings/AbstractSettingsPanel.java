package com.jalrelin.voip.ui.settings;

import com.jalrelin.voip.util.ValidationError;
import com.jalrelin.voip.util.XPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Base class for one settings tab. Listeners are attached to every text field, combo box, check
 * box and radio button added beneath it. Any edit then marks the panel dirty, revalidates it and
 * notifies the controller.
 */
public abstract class AbstractSettingsPanel extends XPanel {

    /** This will be set while a process like a wizard is controlling the process */
    protected ChangeListener controller;
    
    private boolean dirty = false;
    
    /** Flag to turn off some stuff during set up */
    protected boolean setup = true;
    
	/**
	 * Default constructor
	 */
	public AbstractSettingsPanel() {
	    // Listening for child add and remove events keeps the input listeners in step as
	    // subclasses add fields in their constructors.
	    addContainerListener(new ContainerListener() {
            @Override
            public void componentAdded(ContainerEvent e) {
                addListeners(e.getChild());
            }
            @Override
            public void componentRemoved(ContainerEvent e) {
                removeListeners(e.getChild());
            }
        });
	}

	/**
	 * Save the settings
	 */
	public abstract void save();
	
	/**
	 * Reload the settings from the configuration.
	 */
	public abstract void reset();
	
	/**
	 * Validate the input
	 * @param errors The list to add errors to
	 */
	public abstract void doValidate(List<ValidationError> errors);
	
	/**
	 * Validate the input (calls the {@link #doValidate(List)} method and highlights
	 * the errors with a tool-tip
	 * @return Whether the settings are valid (has no errors)
	 */
	public boolean validateInput() {
	    // First, clear away all errors
	    clearErrors(this);
	    
	    // Skip validation unless the setup flag is set
	    if (!setup) {
	        return false;
	    }
	    
        List<ValidationError> errors = new LinkedList<ValidationError>();
        
        // Validate the input
        doValidate(errors);
        // Errors whose field is not a Component still make the result false, but nothing is
        // highlighted for them.
        for (ValidationError error : errors) {
            if (error.getField() instanceof Component) {
                Component field = (Component)error.getField();
                // Wrapping the old background in ErrorColor marks the field, so clearErrors can
                // recognise it and put the original colour back.
                field.setBackground(new ErrorColor(field.getBackground()));
                if (field instanceof JComponent) {
                    ((JComponent)field).setToolTipText(error.getText());
                }
            }
        }
        return errors.isEmpty();
	}
	
	/**
	 * This walks the whole subtree, including nested containers.
	 */
	private void clearErrors(Container node) {
	    // Loop through the subtree and clear all red backgrounds
	    for (Component c : node.getComponents()) {
	        Color color = c.getBackground();
	        // Only backgrounds set by validateInput are replaced; any other colour is left
	        // untouched.
	        if (color instanceof ErrorColor) {
	            // Replace the background with the original background color
	            c.setBackground(((ErrorColor)color).originalColor);
	            if (c instanceof JComponent) {
	                ((JComponent)c).setToolTipText("");
	            }
	        }
	        // Recurse to children
	        if (c instanceof Container) {
	            clearErrors((Container)c);
	        }
	    }
	}

    /**
     * @param controller the controller to set
     */
    public void setController(ChangeListener controller) {
        this.controller = controller;
    }
    
    public boolean isDirty() {
        return dirty;
    }
    
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        // With no controller this only sets the flag. With a controller, every call notifies it,
        // even when the value is unchanged.
        if (controller != null) {
            controller.stateChanged(new ChangeEvent(this));
        }
    }

    // Listener that updates $dirty when there is user input on a field
    private final DocumentListener docListener = new DocumentListener() {
        @Override
        public void changedUpdate(DocumentEvent e) {
            processInput();
        }
        @Override
        public void insertUpdate(DocumentEvent e) {
            processInput();
        }
        @Override
        public void removeUpdate(DocumentEvent e) {
            processInput();
        }
    };
    private final ActionListener actionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            processInput();
        }
    };

    /**
     * Recurse through components adding listeners to update $dirty when user input
     * changes are made
     * @param c The component to add to
     */
    private void addListeners(Component c) {
        // Add listeners
        if (c instanceof JTextComponent) {
            ((JTextComponent)c).getDocument().addDocumentListener(docListener);
        } else if (c instanceof JComboBox) {
            ((JComboBox<?>)c).addActionListener(actionListener);
        } else if (c instanceof JCheckBox) {
            ((JCheckBox)c).addActionListener(actionListener);
        } else if (c instanceof JRadioButton) {
            ((JRadioButton)c).addActionListener(actionListener);
        }
        // Add for children
        if (c instanceof Container && !(c instanceof AbstractSettingsPanel)) {
            // Nested settings panels are skipped because their own container listener attaches
            // their listeners.
            Container parent = (Container)c;
            for (int i = parent.getComponentCount() - 1 ; i >= 0 ; i--) {
                addListeners(parent.getComponent(i));
            }
        }
    }
    /**
     * Recurse through components removing listeners 
     * @param c The component to remove from
     */
    private void removeListeners(Component c) {
        // Remove listeners
        if (c instanceof JTextComponent) {
            ((JTextComponent)c).getDocument().removeDocumentListener(docListener);
        } else if (c instanceof JComboBox) {
            ((JComboBox<?>)c).removeActionListener(actionListener);
        } else if (c instanceof JCheckBox) {
            ((JCheckBox)c).removeActionListener(actionListener);
        } else if (c instanceof JRadioButton) {
            ((JRadioButton)c).removeActionListener(actionListener);
        }
        // Remove for children
        if (c instanceof Container && !(c instanceof AbstractSettingsPanel)) {
            // This mirrors addListeners, so a removed component no longer marks this panel dirty.
            Container parent = (Container)c;
            for (int i = parent.getComponentCount() - 1 ; i >= 0 ; i--) {
                removeListeners(parent.getComponent(i));
            }
        }
    }

    /**
     * Indicate that some user input has been made. This requires some action to be taken,
     * i.e. validation.
     */
    private void processInput() {
        // Set dirty to true
        setDirty(true);
        
        // Validate input
        validateInput();
    }
    
    // Use a background color to indicate an error
    private static final class ErrorColor extends Color {
        /**
         * The field's previous background is kept here so that clearErrors can restore it.
         */
        final Color originalColor;
        public ErrorColor(Color originalColor) {
            // Color(int) uses only the low 24 bits, so the result is an opaque light red.
            super(0xFFFFC0C0);
            this.originalColor = originalColor;
        }
    }
    
}
