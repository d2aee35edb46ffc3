/*
 * Drop target that fills a text field with a folder path: a dropped file contributes its parent
 * directory, a dropped directory its own path.
 */
package com.obvozo.prorestransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JTextField;

class CustomDropTarget extends DropTarget
{
	private final JTextField textField;
	
	CustomDropTarget(JTextField f)
	{
		textField = f;
	}
	
	@Override
    public synchronized void drop(DropTargetDropEvent evt)
	{
        try
        {
            // The drop is accepted as a copy before its file list is read.
            evt.acceptDrop(DnDConstants.ACTION_COPY);
            @SuppressWarnings("unchecked")
            List<File> droppedFiles = (List<File>) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            // An empty list, an unsupported data flavor or an I/O error leaves the field's text
            // unchanged.
            if(0 < droppedFiles.size())
            {
            	File file = droppedFiles.get(0);	// only use the first one if multiple files are dragged
            	String folder = file.toString();
            	
            	if(file.isFile())	folder = file.getParent();
                textField.setText(folder);
            }
        }
        catch(UnsupportedFlavorException e) {}
        catch(IOException e) {}
    }
}
