/*
 * Defines the calls a screen answers: showing, hiding, painting, building its menu, commands, keys
 * and clearing images.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface ScreenHandler
{
    public void show();
    public void clearImages();
    public void buildMenu(CommandMenu menu);
    public void hide();
    public void paint(Graphics g);
    public void handleCommand(Command command);
    public void handleKey(int keyCode);
}
