/*
 * Reports any exception escaping a thread this handler is installed on by showing a modal error
 * dialog over the given frame, including the exception's toString text.
 */
package com.obvozo.prorestransfer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	final JFrame parent;
	
	CustomUncaughtExceptionHandler(final JFrame f)
	{
		parent = f;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		String msg = "Uncaught exception\n";
	    msg += "This is a severe error, so to help diagnose and fix\n";
	    msg += "this problem quickly, please send a screen shot of\n";
	    msg += "this message to support.\n\n";
	    msg += "Exception: " + e;
	    
		JOptionPane.showMessageDialog(parent, msg, "Uncaught Exception", JOptionPane.ERROR_MESSAGE);
	}
}
