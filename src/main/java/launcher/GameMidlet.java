/*
 * MIDlet entry point: startApp builds the game screen once and records the running instance in a
 * static field, which destroyApp clears again.
 */
package launcher;

import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class GameMidlet extends MIDlet
{

    public GameMidlet()
    {
    }

    public void destroyApp(boolean flag)
    {
      instance = null;
    }

    public void pauseApp()
    {
    }

    public void startApp()
    {
        if(instance == null)
        {
            instance = this;
            new GameScreen(this);
        }
    }

    public static GameMidlet instance = null;

}
