package com.obvozo.prorestransfer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Shows Cut, Copy, Paste and Select All for the text field that raised the platform's popup
 * trigger.
 */
class ContextMenuMouseListener extends MouseAdapter {

	@Override
	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		// The trigger comes on press on some platforms and on release on others.
		if ((false == e.isPopupTrigger()) || (false == (e.getSource() instanceof JTextComponent))) {
			return;
		}
		final JTextComponent textField = (JTextComponent)e.getSource();
		textField.requestFocusInWindow();

		boolean editable = textField.isEditable() && textField.isEnabled();
		boolean selected = null != textField.getSelectedText();

		JPopupMenu popup = new JPopupMenu();
		JMenuItem item = new JMenuItem("Cut");
		item.setEnabled(editable && selected);
		item.addActionListener(evt -> textField.cut());
		popup.add(item);
		item = new JMenuItem("Copy");
		item.setEnabled(selected);
		item.addActionListener(evt -> textField.copy());
		popup.add(item);
		item = new JMenuItem("Paste");
		item.setEnabled(editable);
		item.addActionListener(evt -> textField.paste());
		popup.add(item);
		popup.addSeparator();
		item = new JMenuItem("Select All");
		item.setEnabled(textField.isEnabled());
		item.addActionListener(evt -> textField.selectAll());
		popup.add(item);

		popup.show(textField, e.getX(), e.getY());
	}
}
