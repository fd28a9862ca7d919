/*
 * Abstract canvas base for game screens that also run as threads. Subclasses supply the state
 * setter, the run loop and disposal, and share two helpers: one loads raw resource bytes, the
 * other cuts sub-images.
 */
package QuadaDex;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class BaseScreen extends Canvas implements Runnable 
{
  public abstract void setStateValue(int value);
  public abstract void run();
  public abstract void Dispose();

  /**
   * Allocates size bytes, skips filePos bytes into the classpath resource and fills the buffer
   * with one read. On any exception it prints the error and returns the array as it stands, or
   * null if allocation was not reached.
   */
  public byte[] ReadByteArray(String file,int size,int filePos) 
  {
    byte[] data=null;
    try 
    {
      InputStream is = this.getClass().getResourceAsStream(file);
      data=new byte[size];
      if (filePos>0) is.skip(filePos);
      is.read(data);
      is.close();
    } 
    catch (Exception err) 
    {	 	       
       System.out.println("Resource loading error!\n"+err);
    }
    return data;
  }
  
  /**
   * Drawing source at (-rx,-ry) onto a new rw×rh image copies the region whose top-left is
   * (rx,ry); for example, rx=21 takes the second 21-pixel column.
   */
  public Image getImg(Image source, int rw, int rh, int rx, int ry)
  {
    Image result=Image.createImage(rw,rh);
    Graphics g=result.getGraphics();
    g.drawImage(source,-rx,-ry,Graphics.LEFT|Graphics.TOP);

    return result;
  }
}
