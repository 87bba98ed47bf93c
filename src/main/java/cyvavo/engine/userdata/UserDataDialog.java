/*
 * Modal Swing dialog that asks the questions in a UserData's records and writes valid answers into
 * the static UserData.userData map. The constructor builds the form through getPanel, which
 * creates each record's input component and seeds the map with an empty entry per variable. Submit
 * runs checkInput, which reads those components back and closes the dialog only when every field
 * passes. showDialog blocks until the dialog is hidden and returns Ok or Cancel.
 */
package cyvavo.engine.userdata;

import cyvavo.engine.utils.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.lwjgl.system.Platform;

public class UserDataDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	UserData userData;
	
	public enum DialogResult {
		Ok, Cancel
	}
	
	DialogResult result;

	UserDataDialog(UserData userData) {
		this(userData, null);
	}

	UserDataDialog(UserData userData, JFrame parent) {
		super();
		// Closing through the window frame leaves this default, so only Submit yields Ok.
		this.result = DialogResult.Cancel;
		this.userData = userData;
		// Placed 100 by 50 pixels from the parent's corner, or from the screen origin without a
		// parent.
		if (parent == null) {
			this.setLocation(100, 50);
		}else {
			this.setLocation(parent.getLocation().x + 100, parent.getLocation().y + 50);
		}
		this.setModal(true);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setTitle("User data");
		this.setAlwaysOnTop(true);
		try {
			URL url = ClassLoader.getSystemClassLoader().getResource("cyvavo/icons/EDOrigBold.png");
			ImageIcon icon = new ImageIcon(url);
			this.setIconImage(icon.getImage());
		} catch (Exception ex) {
			// A failure loading the icon only shows an error box; construction continues.
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		// panel
		add(getPanel(), BorderLayout.NORTH);

		// button panel
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		// button ok
		JButton bOk = new JButton("Submit");
		buttons.add(bOk);
		bOk.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				// On failed input checkInput has already shown the errors, and the dialog stays
				// open for correction.
				if (checkInput()) {
					UserDataDialog.this.setVisible(false);
					UserDataDialog.this.result = DialogResult.Ok;
					// On Linux the dialog is only hidden, not disposed.
					if (Platform.get() != Platform.LINUX) {
						UserDataDialog.this.dispose();
					}
				}
			}
		});
		// button close
		JButton bClose = new JButton("Cancel");
		buttons.add(bClose);
		bClose.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				UserDataDialog.this.setVisible(false);
				UserDataDialog.this.result = DialogResult.Cancel;
				if (Platform.get() != Platform.LINUX) {
					UserDataDialog.this.dispose();
				}
			}
		});
		add(buttons, BorderLayout.SOUTH);
		pack();
	}

	// Blocks until the modal dialog is closed and returns the result.
	public DialogResult showDialog() {
		setVisible(true);
		return this.result;
	}

	public boolean checkInput() {
		String error = "";
		// Keys come from the static map, which getPanel seeded for every record; keys with no
		// record in this UserData are skipped.
		Set<String> keys = UserData.userData.keySet();
		// Errors from all fields are collected before reporting, and fields that pass are written
		// into the map even when another field fails.
		for(String variable:keys) {
			UserInfoRec uir = this.userData.userInfo.get(variable);
			if(uir == null) {
				continue;
			}
			switch (uir.type) {
			case CheckBox:
				boolean checked = ((JCheckBox) uir.inputObject).isSelected();
				UserData.userData.put(uir.variable, checked ? "1" : "0");
				break;
			case Double:
				String txt = ((JTextField) uir.inputObject).getText();
				if(txt.length() == 0) {
					error += "Empty textfield: " + uir.variable + "\n";
					break;
				}
				// A result equal to the fallback Double.MIN_VALUE is treated as a parse error.
				double value = Tools.tryParse(txt, Double.MIN_VALUE);
				if(value == Double.MIN_VALUE) {
					error += "Error when parsing: " + uir.variable + " ,"+txt+ "\n";
					break;
				}
				// The bounds are record strings parsed on each check and are inclusive: with min
				// "0" and max "10", "10" passes and "12" is reported as above the maximum.
				if(value > Double.parseDouble(uir.max)) {
					error += "Value exceeds maximum value: " + uir.variable + " ,"+txt + "\n";
					break;
				}		
				if(value < Double.parseDouble(uir.min)) {
					error += "Value exceeds minimum value: " + uir.variable + " ,"+txt + "\n";
					break;
				}
				// The raw text, not the parsed number, is stored.
				UserData.userData.put(uir.variable, txt);
				break;
			case DropDown:
				String item = (String) ((JComboBox<?>) uir.inputObject).getSelectedItem();
				// Index 0 holds the blank item inserted by getPanel, so leaving it selected counts
				// as no selection.
				if (item.length() > 0) {
					UserData.userData.put(uir.variable, item);
				} else {
					error += "No selection made for dropDown: " + uir.variable + "\n";
				}
				break;
			case Integer:
				txt = ((JTextField) uir.inputObject).getText();
				if(txt.length() == 0) {
					error += "Empty textfield: " + uir.variable + "\n";
					break;
				}
				// The Integer case reuses the double variable; a result equal to Integer.MIN_VALUE
				// is treated as a parse error.
				value = Tools.tryParse(txt, Integer.MIN_VALUE);
				if(value == Integer.MIN_VALUE) {
					error += "Error when parsing: " + uir.variable + " ,"+txt+ "\n";
					break;
				}
				// Bounds are read with Integer.parseInt, so the record's min and max must be whole
				// numbers or a NumberFormatException escapes checkInput.
				if(value > Integer.parseInt(uir.max)) {
					error += "Value exceeds maximum value: " + uir.variable + " ,"+txt + "\n";
					break;
				}		
				if(value < Integer.parseInt(uir.min)) {
					error += "Value exceeds minimum value: " + uir.variable + " ,"+txt + "\n";
					break;
				}
				UserData.userData.put(uir.variable, txt);				
				break;
			case String:
				txt = ((JTextField) uir.inputObject).getText();
				if(txt.length() == 0) {
					error += "Empty textfield: " + uir.variable + "\n";
					break;
				}
				UserData.userData.put(uir.variable, txt);				
				break;
			}			
		}
		if(error.length() != 0) {
			JOptionPane.showMessageDialog(null, "Input error(s):\n" + error, "Error", JOptionPane.PLAIN_MESSAGE);
			return false;
		}
		return true;
	}

	JPanel getPanel() {
		Color defaultBackColor = UIManager.getColor("JOptionPane.background");

		JPanel basePanel = new JPanel();
		basePanel.setOpaque(true);
		basePanel.setBackground(defaultBackColor);

		JPanel centerPanel = new JPanel();
		// One grid row per record, with two columns (label, then input) and 5-pixel gaps.
		centerPanel.setLayout(new GridLayout(this.userData.userInfo.size(), 2, 5, 5));
		centerPanel.setOpaque(true);
		centerPanel.setBackground(defaultBackColor);

		Iterator<Map.Entry<String, UserInfoRec>> iterator = userData.userInfo.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, UserInfoRec> udr = iterator.next();
			switch (udr.getValue().type) {
			case CheckBox:
				centerPanel.add(new JLabel(udr.getValue().question));
				udr.getValue().inputObject = new JCheckBox("", udr.getValue().defaultIsSelected);
				centerPanel.add((JCheckBox) udr.getValue().inputObject);
				// Seeding each variable with "" makes checkInput visit it; a valid answer replaces
				// it on Submit.
				UserData.userData.put(udr.getValue().variable, "");
				break;
			// Integer and Double share a plain text field; they differ only in checkInput.
			case Integer:
			case Double:
				centerPanel.add(new JLabel(udr.getValue().question));
				udr.getValue().inputObject = new JTextField(udr.getValue().defaultValue, 20);
				centerPanel.add((JTextField) udr.getValue().inputObject);
				UserData.userData.put(udr.getValue().variable, "");
				break;
			case String:
				centerPanel.add(new JLabel(udr.getValue().question));
				udr.getValue().inputObject = new JTextField(udr.getValue().defaultValue, 20);
				centerPanel.add((JTextField) udr.getValue().inputObject);
				UserData.userData.put(udr.getValue().variable, "");
				break;
			case DropDown:
				centerPanel.add(new JLabel(udr.getValue().question));
				// The blank item inserted at index 0 shifts the options by one: options [A, B]
				// become ["", A, B], so defaultIndex 1 selects A and 0 selects the blank.
				udr.getValue().inputObject = new JComboBox<String>(udr.getValue().optionList.toArray(new String[0]));
				((JComboBox<String>) udr.getValue().inputObject).insertItemAt("", 0);
				((JComboBox<?>) udr.getValue().inputObject)
						.setSelectedIndex(Integer.valueOf(udr.getValue().defaultIndex));
				centerPanel.add((JComboBox<?>) udr.getValue().inputObject);
				UserData.userData.put(udr.getValue().variable, "");
				break;
			}

		}

		centerPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

		return centerPanel;
	}

}
