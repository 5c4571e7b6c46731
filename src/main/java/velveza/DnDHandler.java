/*
 * Makes a panel a drop target that hands dropped files to a Receiver and tells the page, through
 * the receiver's CallJs, when a drag enters or leaves. createDnDPanel builds the background
 * ImgPanel from the receiver, which must also be an Applet, and registers this handler on that
 * panel.
 */
package velveza;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

public class DnDHandler extends DropTarget implements  DropTargetListener
{
    interface Receiver    // the applet that takes the drops: AsDnDApplet or AsFileDnDPanel
    {
        void HandleDrop(List obj);
        void CallJs(String command);
    }

    private Receiver applet = null;
    
    DnDHandler(Receiver dnd)
    {
        this.applet = dnd;
    }
        
    public void drop(DropTargetDropEvent e)
    {
        // The transfer data can only be read after the drop has been accepted.
        e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
        Transferable t = e.getTransferable();
        
        List<File> files=null;            
        
        try
        {
            // javaFileListFlavor delivers a List of File, hence the unchecked cast.
            files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
            applet.HandleDrop(files);            
            e.dropComplete(true);
        }
        catch (UnsupportedFlavorException | IOException ufe) {
            // On failure the receiver is still called, with null, and the drop is then reported as
            // failed. HandleDrop must therefore accept null.
            applet.HandleDrop(files);
            e.dropComplete(false);
        }
    }

    @Override
    public void dragEnter(DropTargetDragEvent e) 
    {
        applet.CallJs("dragEnterJavaPanel");                
    }

    @Override
    public void dragOver(DropTargetDragEvent e) 
    {
    }

    @Override
    public void dragExit(DropTargetEvent e) {
        applet.CallJs("dragLeaveJavaPanel");
    }
    
    public JPanel createDnDPanel(int width,int height){
        ImgPanel p = null;
        try {
            // The cast throws ClassCastException if the receiver is not an Applet.
            p = new ImgPanel((Applet) applet);
        } catch (IOException ex) {
            Logger.getLogger(DnDHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        // If the background image could not be read, the error is logged and null is returned,
        // with no drop target set.
        if(p!=null){
            p.setPreferredSize(new Dimension(width, height));
            p.setDropTarget(this);
            this.setActive(true);
        }
        return p;
    }
}
