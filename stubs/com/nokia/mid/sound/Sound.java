// Stand-in for the Nokia UI API's Sound: the emulated phone has no speaker, so a sound
// is accepted and plays silently.
package com.nokia.mid.sound;

public class Sound
{
    public Sound(byte[] data, int type)
    {
        if (data == null) {
            throw new IllegalArgumentException("no sound data");
        }
    }

    public void play(int loop)
    {
    }

    public void stop()
    {
    }
}
