/*
 * MIDlet entry point: startApp builds the BloodlineCanvas once, reuses it on later resumes and
 * shows it, and pauseApp forwards to canvas.pause().
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Vampire extends MIDlet {

  BloodlineCanvas canvas;
  Display display = Display.getDisplay(this);

  public void startApp()
  {  
    if (canvas == null) {
      canvas = new BloodlineCanvas(this);
    } 

	canvas.repaint();

    display.setCurrent(canvas);
  }
  
  protected void pauseApp()
  {
    canvas.pause();        
  }
  
  protected void destroyApp(boolean unconditional)
  {
  }
}
