/*
 * Shows a non-modal progress dialog over a parent frame and lets a worker report progress and poll
 * for cancellation. The constructor builds the whole dialog, sizes it and makes it visible. The
 * package-private setters then update the bar and the text labels, while isCanceled reads a flag
 * that only the Cancel button sets. close hides the dialog and releases it.
 */
package com.obvozo.prorestransfer;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Small non-modal dialog over the transfer window: a progress bar, the transfer figures and a
 * Cancel button. Cancel only sets the flag that isCanceled returns; the caller stops the work.
 */
class ProgressMonitor extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JProgressBar progressBar;
	private final JLabel labelBytesWritten = new JLabel("---");
	private final JLabel labelBytesTotal = new JLabel("---");
	private final JLabel labelBytesPerSecond = new JLabel("---");
	private final JLabel labelTimeRemaining = new JLabel("--:--:--");
	private final JLabel labelElapsedTime = new JLabel("--:--:--");
	private final JLabel labelFilename = new JLabel(" ");
	/**
	 * The flag is volatile so that a worker thread polling isCanceled sees the write the Cancel
	 * button makes on the event thread.
	 */
	private volatile boolean canceled = false;

	ProgressMonitor(JFrame parent, int min, int max) {
		super(parent, "Transfer Progress", false);
		// Because the close box does nothing, Cancel is the only way for the user to act on the
		// dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		progressBar = new JProgressBar(min, max);
		progressBar.setStringPainted(true);

		// Zero rows with two columns lets the grid add one row for each caption and value pair.
		JPanel panelFigures = new JPanel(new GridLayout(0, 2, 8, 2));
		panelFigures.add(new JLabel("Written:"));
		panelFigures.add(labelBytesWritten);
		panelFigures.add(new JLabel("Total:"));
		panelFigures.add(labelBytesTotal);
		panelFigures.add(new JLabel("Rate:"));
		panelFigures.add(labelBytesPerSecond);
		panelFigures.add(new JLabel("Time remaining:"));
		panelFigures.add(labelTimeRemaining);
		panelFigures.add(new JLabel("Elapsed time:"));
		panelFigures.add(labelElapsedTime);
		panelFigures.add(new JLabel("File:"));
		panelFigures.add(labelFilename);

		JButton buttonCancel = new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				canceled = true;
				// The button is disabled after the first click, and nothing sets the flag back to
				// false.
				buttonCancel.setEnabled(false);
			}
		});
		JPanel panelButton = new JPanel();
		panelButton.add(buttonCancel);

		JPanel panel = new JPanel(new java.awt.BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(progressBar, java.awt.BorderLayout.NORTH);
		panel.add(panelFigures, java.awt.BorderLayout.CENTER);
		panel.add(panelButton, java.awt.BorderLayout.SOUTH);
		setContentPane(panel);

		pack();
		// After pack, the width is raised to at least 360 pixels so that long figures and file
		// names have room.
		setSize(Math.max(getWidth(), 360), getHeight());
		setLocationRelativeTo(parent);
		// The dialog is non-modal, so the constructor returns right after showing it.
		setVisible(true);
	}

	void setProgress(int progress) {
		// Out-of-range values are clamped to the bar's range; with min 0 and max 100, 130 shows as
		// 100 and -5 as 0.
		progressBar.setValue(Math.max(progressBar.getMinimum(), Math.min(progressBar.getMaximum(), progress)));
	}

	void setBytesWritten(String text) {
		labelBytesWritten.setText(text);
	}

	void setBytesTotal(String text) {
		labelBytesTotal.setText(text);
	}

	void setBytesPerSecond(String text) {
		labelBytesPerSecond.setText(text);
	}

	void setTimeRemaining(String text) {
		labelTimeRemaining.setText(text);
	}

	void setElapsedTime(String text) {
		labelElapsedTime.setText(text);
	}

	void setFilename(String text) {
		labelFilename.setText(text);
	}

	boolean isCanceled() {
		return canceled;
	}

	void close() {
		setVisible(false);
		// The dialog is hidden first, then its window resources are released.
		dispose();
	}
}
