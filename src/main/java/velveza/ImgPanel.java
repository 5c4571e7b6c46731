/*
 * A panel that paints a solid color and, when one is given, a centered background image; both are
 * read from applet parameters when the panel is built.
 */
package velveza;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class ImgPanel extends JPanel {
    private Image m_imgBg = null;
    private Color background = Color.WHITE;

    ImgPanel(Applet applet) throws IOException
    {
        super();
        
        String strImgUrl = applet.getParameter("background-image");
        if(strImgUrl != null) 
            m_imgBg = ImageIO.read(new URL(strImgUrl)); //Load the background image
        
        String b_color= applet.getParameter("background-color");
        if(b_color != null) {
            // Expects "#RRGGBB". For example, "#1A2B3C" gives red 26, green 43 and blue 60. A
            // shorter string throws.
            background =  new Color(Integer.valueOf( b_color.substring( 1, 3 ), 16 ),Integer.valueOf( b_color.substring( 3, 5 ), 16 ),Integer.valueOf( b_color.substring( 5, 7 ), 16 ) );
        }
    }
    @Override
    public void paintComponent(Graphics g) 
    {
        g.setColor(background);
        g.fillRect( 0 , 0 ,getWidth(), getHeight() );

        if(m_imgBg != null)
        {
            // Half-size offsets center the image. An image larger than the panel gets negative
            // offsets and is cropped equally on both sides.
            int x = getWidth()/2  - m_imgBg.getWidth(null )/2 ; //Center
            int y = getHeight()/2 - m_imgBg.getHeight(null)/2 ; //Center
            g.drawImage(m_imgBg, x, y, null); 
        }    
    }
}
