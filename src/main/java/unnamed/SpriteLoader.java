package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteLoader
  implements Runnable
{
  public static String serverAddress = null;
  public static Vector requestParts;
  public short[] pixels;
  public short width;
  public short height;
  public short mode;
  public static SpriteLoader self;
  public static String statusMessage;
  public static boolean downloading;
  public static Sound[] sounds;
  
  static
  {
    statusMessage = null;
    SpriteLoader.downloading = true;
  }
  
  public SpriteLoader(final String s) throws Exception {
    this.mode = 0;
    final byte[] bytes = GameScreen.loadResource(s);
    final Image immutableImage = DirectUtils.createImage(bytes, 0, bytes.length);
    this.width = (short)immutableImage.getWidth();
    this.height = (short)immutableImage.getHeight();
    final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(immutableImage.getGraphics());
    long n = Runtime.getRuntime().freeMemory();
    final int n2 = this.width * this.height * 2;
    int n3 = 0;
    while (n3 < 5 && n < n2) {
      System.gc();
      GameScreen.sleep(200L);
      n = Runtime.getRuntime().freeMemory();
      ++n3;
    }
    if (n >= n2) {
      this.pixels = new short[this.width * this.height];
      directGraphics.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height, 4444);
      return;
    }
    throw new Exception("need memory:" + n);
  }
  
  public SpriteLoader(final SpriteLoader pixels, final int n) {
    this.mode = 0;
    this.pixels = pixels.pixels;
    final SpriteLoader spriteLoader = pixels;
    this.width = spriteLoader.width;
    this.height = (short)spriteLoader.height;
    short mode = 0;
    if ((n & 0x1) != 0x0) {
      mode |= 0x2000;
    }
    if ((n & 0x2) != 0x0) {
      mode |= 0x4000;
    }
    if ((n & 0x4) != 0x0) {
      mode |= 0x5A;
    }
    if ((n & 0x8) != 0x0) {
      mode |= 0xB4;
    }
    if ((n & 0x10) != 0x0) {
      mode |= 0x10E;
    }
    this.mode = mode;
  }
  
  public SpriteLoader(final SpriteLoader spriteLoader, final int n, final int n2, final int n3, final int n4) {
    this.mode = 0;
    this.width = (short)n3;
    this.height = (short)n4;
    final short n5 = (short)(n * n3);
    final short n6 = (short)(n2 * n4);
    this.pixels = new short[n3 * n4];
    for (int i = 0; i < n4; ++i) {
      final SpriteLoader spriteLoader2 = spriteLoader;
      System.arraycopy(spriteLoader2.pixels, (i + n6) * spriteLoader2.width + n5, this.pixels, i * n3, n3);
    }
  }
  
  private SpriteLoader() {
    this.mode = 0;
  }
  
  public void draw(final Graphics graphics, final int n, final int n2) {
    if (n >= 128 || n2 >= 128 || this.width + n < 0 || this.height + n2 < 0) {
      return;
    }
    DirectUtils.getDirectGraphics(graphics).drawPixels(this.pixels, true, 0, this.width, n, n2, this.width, this.height, this.mode, 4444);
  }
  
  public static byte checksum(final byte[] array) {
    byte b = 0;
    for (int i = 0; i < array.length; ++i) {
      b += array[i];
    }
    return b;
  }
  
  public static void fillColorRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int argb) {
    DirectUtils.getDirectGraphics(graphics).setARGBColor(argb);
    graphics.fillRect(n, n2, n3, n4);
  }
  
  public static void loadSounds() {
    if (SpriteLoader.sounds != null) {
      stopSound(0);
    }
    SpriteLoader.sounds = new Sound[5];
    for (int i = 0; i < 5; ++i) {
      try {
        SpriteLoader.sounds[i] = new Sound(GameScreen.loadResource("a" + i), 1);
      }
      catch (Exception ex) {}
    }
    playSound(0, 0);
  }
  
  public static int toUnsignedShort(final byte b, final byte b2) {
    return b * 256 + ((b2 < 0) ? (256 + b2) : b2);
  }
  
  public static boolean isValidPacket(final byte[] array) {
    return array != null && array.length >= 8 && array[0] == 83 && array[1] == 87 && array[2] == 75 && toUnsignedShort(array[4], array[5]) == array.length && checksum(array) == 0;
  }
  
  private static void sendRequest(final SpriteLoader self, final byte[] array, final String s) {
    SpriteLoader.self = self;
    SpriteLoader.statusMessage = null;
    SpriteLoader.downloading = true;
    array[3] = 0;
    writeLevel(array, 10);
    signPacket(array);
    (SpriteLoader.requestParts = new Vector(2, 1)).addElement(array);
    SpriteLoader.requestParts.addElement(s);
    new Thread(self).start();
  }
  
  public static void downloadLevel(final int n) {
    final SpriteLoader self = new SpriteLoader();
    self.mode = 2;
    self.width = (short)n;
    final byte[] array = new byte[11];
    array[9] = (byte)(n / 256);
    array[10] = (byte)(n % 256);
    sendRequest(self, array, "downlvl");
  }
  
  public static void downloadUserData(String s) {
    if (s == null) {
      s = "null";
    }
    final SpriteLoader self = new SpriteLoader();
    self.mode = 1;
    final byte[] bytes = s.getBytes();
    final byte[] array = new byte[9 + bytes.length];
    System.arraycopy(bytes, 0, array, 9, bytes.length);
    sendRequest(self, array, "downswk");
  }
  
  public static void playSound(final int n, final int n2) {
    try {
      if ((n == 0 && GameScreen.soundFlags[0]) || (n != 0 && GameScreen.soundFlags[1])) {
        SpriteLoader.sounds[n].play(n2);
      }
    }
    catch (Exception ex) {}
  }
  
  public void run() {
    GameScreen.sleep(500L);
    if (SpriteLoader.self != this) {
      return;
    }
    String statusMessage = "\u7f51\u7edc\u5fd9,\u8bf7\u7a0d\u5019\u518d\u8bd5";
    try {
      if (SpriteLoader.serverAddress == null) {
        final HttpConnection httpConnection = (HttpConnection)Connector.open("http://service.example:7000/wans/resolve2?an=kXiYouJi1.0&mt=NK-40&pt=http");
        try {
          httpConnection.setRequestMethod("GET");
          final int responseCode = httpConnection.getResponseCode();
          if (responseCode == 200 || responseCode == 302) {
            SpriteLoader.serverAddress = httpConnection.getHeaderField("wansaddr");
            if (SpriteLoader.serverAddress == null) {
              SpriteLoader.serverAddress = httpConnection.getHeaderField("Location");
            }
          }
        }
        finally {
          httpConnection.close();
        }
      }
      if (SpriteLoader.serverAddress == null) {
        return;
      }
      if (SpriteLoader.self != this) {
        return;
      }
      final HttpConnection httpConnection = (HttpConnection)Connector.open(SpriteLoader.serverAddress + (String)SpriteLoader.requestParts.elementAt(1));
      try {
        httpConnection.setRequestMethod("POST");
        final OutputStream openOutputStream = ((OutputConnection)httpConnection).openOutputStream();
        openOutputStream.write((byte[])SpriteLoader.requestParts.elementAt(0));
        openOutputStream.close();
        final int responseCode2 = httpConnection.getResponseCode();
        if (responseCode2 >= 200 && responseCode2 < 300) {
          int n = (int)((ContentConnection)httpConnection).getLength();
          if (n == -1) {
            n = Integer.parseInt(httpConnection.getHeaderField("Body-Length"));
          }
          if (n <= 0) {
            return;
          }
          if (n > 30000) {
            return;
          }
          final InputStream openInputStream = ((InputConnection)httpConnection).openInputStream();
          final byte[] array = new byte[n];
          int i = 0;
          while (i != n) {
            i += openInputStream.read(array, i, (n - i > 256) ? 256 : (n - i));
            if (SpriteLoader.self != this) {
              return;
            }
          }
          openInputStream.close();
          if (isValidPacket(array)) {
            if (SpriteLoader.self != this) {
              return;
            }
            SpriteLoader.downloading = false;
            if (array[3] == 0 && this.mode != 0) {
              if (this.mode == 1) {
                statusMessage = "\u5b59\u609f\u7a7a\u6570\u636e\u4e0b\u8f7d\u6210\u529f,\u5b58\u76d8\u4fe1\u606f\u5df2\u6e05\u9664";
                final byte[] array2 = new byte[array.length - 9];
                System.arraycopy(array, 9, array2, 0, array2.length);
                GameScreen.writeRecord("saveuser", array2);
                GameScreen.deleteRecordStore("savegame");
                return;
              }
              else if (this.mode == 2) {
                MenuPanel.game.installRecords("PIP_XYJ", array, 9);
                MenuPanel.game.loadCommonSprites();
                statusMessage = "\u7b2c" + this.width + "\u5173\u6570\u636e\u4e0b\u8f7d\u6210\u529f";
              }
              return;
            }
            statusMessage = new String(array, 9, array.length - 9, "UTF-8");
            return;
          }
        }
      }
      finally {
        httpConnection.close();
      }
    }
    catch (Throwable t) {
      if (!SpriteLoader.downloading) {
        if (this.mode == 1) {
          statusMessage = "\u5b89\u88c5\u609f\u7a7a\u6570\u636e\u51fa\u9519\uff0c\u8bf7\u91cd\u8bd5";
          GameScreen.deleteRecordStore("saveuser");
        }
        else if (this.mode == 2) {
          statusMessage = "\u5b89\u88c5\u7b2c" + this.width + "\u5173\u51fa\u9519,\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\u9700\u8981\u5220\u9664\u5176\u4ed6\u5e94\u7528\uff0c\u5df2\u6062\u590d\u81f3\u7b2c\u4e00\u5173\uff0c\u5982\u9700\u4e0b\u8f7d\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\uff0c\u6700\u597d\u9000\u51fa\u518d\u8fdb\u5165\u672c\u6e38\u620f";
          GameScreen.deleteRecordStore("PIP_XYJ");
          try {
            Actor.world.ensureStageData();
            MenuPanel.game.loadCommonSprites();
          }
          catch (Exception ex) {}
        }
      }
    }
    finally {
      if (SpriteLoader.self == this) {
        GameScreen.sleep(250L);
      }
      if (SpriteLoader.self == this) {
        SpriteLoader.statusMessage = statusMessage;
      }
    }
  }
  
  // Packet header: "SWK" magic, total length in bytes 4-5, and byte 8 set so all bytes sum to zero.
  public static void signPacket(final byte[] array) {
    array[0] = 83;
    array[1] = 87;
    array[2] = 75;
    array[4] = (byte)(array.length / 256);
    array[5] = (byte)(array.length % 256);
    array[8] = 0;
    array[8] = (byte)-checksum(array);
  }
  
  public static void stopSound(final int n) {
    try {
      SpriteLoader.sounds[n].stop();
    }
    catch (Exception ex) {}
  }
  
  public static void updateSaveData(final byte[] array, final int n, final int n2) {
    final SpriteLoader self = new SpriteLoader();
    self.mode = 0;
    final byte[] array2 = new byte[9 + n2];
    System.arraycopy(array, n, array2, 9, n2);
    sendRequest(self, array2, "updateswk");
  }
  
  public static void vibrate(final int n) {
    try {
      if (GameScreen.soundFlags[2]) {
        DeviceControl.startVibra(50, n);
      }
    }
    catch (Exception ex) {}
  }
  
  public static void writeLevel(final byte[] array, final int n) {
    array[6] = (byte)(n / 256);
    array[7] = (byte)(n % 256);
  }
}
