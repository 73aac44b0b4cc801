/*
 * Builds 16-bit 4444 ARGB sprites from resource images, as flipped or rotated views of another
 * sprite, or as cells cut from a sheet, and draws them through the Nokia DirectGraphics API. It
 * also wraps sound, vibration and a small HTTP packet exchange. The static request methods build a
 * packet and pass it, with a command suffix, to sendRequest. sendRequest stores the request in
 * shared statics and starts a thread on a fresh pixel-less instance. run resolves the server
 * address, posts the packet, validates the reply and acts on it by mode, stopping at each stage
 * once a newer request has replaced self.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteLoader
  implements Runnable
{
  /**
   * Filled by run only while still null and then reused by later requests; stays null until a
   * lookup returns an address.
   */
  public static String serverAddress = null;
  /**
   * Element 0 is the signed request packet and element 1 the command appended to serverAddress;
   * written by sendRequest and read by run.
   */
  public static Vector requestParts;
  /**
   * One short per pixel in row-major order with width shorts per row; transformed views share this
   * array with their source.
   */
  public short[] pixels;
  public short width;
  public short height;
  /**
   * For sprites, the DirectGraphics flip and rotate flags passed to drawPixels; for request
   * instances, 0 is a save upload, 1 a user data download and 2 a level download.
   */
  public short mode;
  /**
   * The latest request instance; a thread whose instance no longer matches stops early and leaves
   * statusMessage untouched.
   */
  public static SpriteLoader self;
  public static String statusMessage;
  /**
   * Set true by every request and cleared only after a valid reply is accepted, so the catch block
   * in run cleans up only failures that happen during installation.
   */
  public static boolean downloading;
  public static Sound[] sounds;
  
  static
  {
    statusMessage = null;
    SpriteLoader.downloading = true;
  }
  
  public SpriteLoader(final String name) throws Exception {
    this.mode = 0;
    final byte[] bytes = GameScreen.loadResource(name);
    final Image immutableImage = DirectUtils.createImage(bytes, 0, bytes.length);
    this.width = (short)immutableImage.getWidth();
    this.height = (short)immutableImage.getHeight();
    final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(immutableImage.getGraphics());
    // Retries garbage collection up to five times, 200 ms apart, until free memory covers two
    // bytes per pixel; a 40x30 image needs 2400 bytes, and a shortfall after the last try throws.
    long freeMemory = Runtime.getRuntime().freeMemory();
    final int needed = this.width * this.height * 2;
    int tries = 0;
    while (tries < 5 && freeMemory < needed) {
      System.gc();
      GameScreen.sleep(200L);
      freeMemory = Runtime.getRuntime().freeMemory();
      ++tries;
    }
    if (freeMemory >= needed) {
      this.pixels = new short[this.width * this.height];
      // Reads the whole image as one 4444 ARGB short per pixel, with the scan length equal to the
      // width.
      directGraphics.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height, DirectGraphics.TYPE_USHORT_4444_ARGB);
      return;
    }
    throw new Exception("need memory:" + freeMemory);
  }
  
  /**
   * The new sprite shares the source pixel array, so changes to one show in both; transform bits
   * 1, 2, 4, 8 and 16 add horizontal flip, vertical flip and 90, 180 and 270 degree rotation, and
   * 0x3 flips both ways.
   */
  public SpriteLoader(final SpriteLoader source, final int transform) {
    this.mode = 0;
    this.pixels = source.pixels;
    this.width = source.width;
    this.height = source.height;
    short mode = 0;
    if ((transform & 0x1) != 0x0) {
      mode |= DirectGraphics.FLIP_HORIZONTAL;
    }
    if ((transform & 0x2) != 0x0) {
      mode |= DirectGraphics.FLIP_VERTICAL;
    }
    if ((transform & 0x4) != 0x0) {
      mode |= DirectGraphics.ROTATE_90;
    }
    if ((transform & 0x8) != 0x0) {
      mode |= DirectGraphics.ROTATE_180;
    }
    if ((transform & 0x10) != 0x0) {
      mode |= DirectGraphics.ROTATE_270;
    }
    this.mode = mode;
  }
  
  /**
   * Copies one cell row by row; cell (2,1) of 16x16 cells starts at sheet pixel (32,16), and the
   * cell must lie inside the sheet or arraycopy throws.
   */
  public SpriteLoader(final SpriteLoader sheet, final int column, final int row, final int cellWidth, final int cellHeight) {
    this.mode = 0;
    this.width = (short)cellWidth;
    this.height = (short)cellHeight;
    final short left = (short)(column * cellWidth);
    final short top = (short)(row * cellHeight);
    this.pixels = new short[cellWidth * cellHeight];
    for (int i = 0; i < cellHeight; ++i) {
      System.arraycopy(sheet.pixels, (i + top) * sheet.width + left, this.pixels, i * cellWidth, cellWidth);
    }
  }
  
  /**
   * Used by the three request methods, whose instances carry no pixels.
   */
  private SpriteLoader() {
    this.mode = 0;
  }
  
  public void draw(final Graphics graphics, final int x, final int y) {
    // Skips sprites lying wholly outside a 128x128 area; the test uses the unrotated width and
    // height.
    if (x >= 128 || y >= 128 || this.width + x < 0 || this.height + y < 0) {
      return;
    }
    DirectUtils.getDirectGraphics(graphics).drawPixels(this.pixels, true, 0, this.width, x, y, this.width, this.height, this.mode, DirectGraphics.TYPE_USHORT_4444_ARGB);
  }
  
  /**
   * Adds with byte wraparound, so a packet signed by signPacket sums to 0.
   */
  public static byte checksum(final byte[] array) {
    byte b = 0;
    for (int i = 0; i < array.length; ++i) {
      b += array[i];
    }
    return b;
  }
  
  public static void fillColorRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int argb) {
    // Sets the full ARGB colour, alpha included, before the plain Graphics fill.
    DirectUtils.getDirectGraphics(graphics).setARGBColor(argb);
    graphics.fillRect(x, y, width, height);
  }
  
  /**
   * Stops sound 0 if sounds were loaded before, then loads resources a0 to a4; a sound that fails
   * to load stays null, and later play or stop calls on it fall into their catch blocks.
   */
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
  
  public static int toUnsignedShort(final byte high, final byte low) {
    // Treats the low byte as unsigned, so (1, -1) gives 256 + 255 = 511.
    return high * 256 + ((low < 0) ? (256 + low) : low);
  }
  
  public static boolean isValidPacket(final byte[] array) {
    // Checks the header signPacket writes plus a minimum of 8 bytes; byte 3 and bytes 6-7 are not
    // checked here.
    return array != null && array.length >= 8 && array[0] == 83 && array[1] == 87 && array[2] == 75 && toUnsignedShort(array[4], array[5]) == array.length && checksum(array) == 0;
  }
  
  private static void sendRequest(final SpriteLoader self, final byte[] array, final String command) {
    SpriteLoader.self = self;
    SpriteLoader.statusMessage = null;
    SpriteLoader.downloading = true;
    // Byte 3 and bytes 6-7 are set before signing, because any byte changed afterwards would break
    // the zero checksum.
    array[3] = 0;
    writeLevel(array, 10);
    signPacket(array);
    (SpriteLoader.requestParts = new Vector(2, 1)).addElement(array);
    SpriteLoader.requestParts.addElement(command);
    // Because self was replaced first, an earlier thread still running stops at its next check.
    new Thread(self).start();
  }
  
  public static void downloadLevel(final int level) {
    final SpriteLoader self = new SpriteLoader();
    self.mode = 2;
    // width holds the level number for the status text; level 300 is sent as bytes 1 and 44.
    self.width = (short)level;
    final byte[] array = new byte[11];
    array[9] = (byte)(level / 256);
    array[10] = (byte)(level % 256);
    sendRequest(self, array, "downlvl");
  }
  
  public static void downloadUserData(String password) {
    if (password == null) {
      password = "null";
    }
    final SpriteLoader self = new SpriteLoader();
    self.mode = 1;
    // The password bytes, in the platform default encoding, follow the 9-byte header; a null
    // password is sent as the text null.
    final byte[] bytes = password.getBytes();
    final byte[] array = new byte[9 + bytes.length];
    System.arraycopy(bytes, 0, array, 9, bytes.length);
    sendRequest(self, array, "downswk");
  }
  
  public static void playSound(final int index, final int loops) {
    try {
      // Sound 0 is gated by soundFlags[0], all other sounds by soundFlags[1]; a missing sound or
      // bad index is ignored.
      if ((index == 0 && GameScreen.soundFlags[0]) || (index != 0 && GameScreen.soundFlags[1])) {
        SpriteLoader.sounds[index].play(loops);
      }
    }
    catch (Exception ex) {}
  }
  
  public void run() {
    // The pause lets a request made shortly afterwards replace self, so only the last of several
    // quick requests reaches the network.
    GameScreen.sleep(500L);
    if (SpriteLoader.self != this) {
      return;
    }
    // Default status, kept when a step returns early or fails before a more specific message is
    // set.
    String statusMessage = "\u7f51\u7edc\u5fd9,\u8bf7\u7a0d\u5019\u518d\u8bd5";
    try {
      // The address comes from a custom response header, falling back to Location.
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
      // The command is appended directly to the resolved address.
      final HttpConnection httpConnection = (HttpConnection)Connector.open(SpriteLoader.serverAddress + (String)SpriteLoader.requestParts.elementAt(1));
      try {
        httpConnection.setRequestMethod("POST");
        final OutputStream openOutputStream = httpConnection.openOutputStream();
        openOutputStream.write((byte[])SpriteLoader.requestParts.elementAt(0));
        openOutputStream.close();
        final int responseCode2 = httpConnection.getResponseCode();
        if (responseCode2 >= 200 && responseCode2 < 300) {
          // Falls back to a Body-Length header when no content length is given; replies outside 1
          // to 30000 bytes are dropped.
          int length = (int)httpConnection.getLength();
          if (length == -1) {
            length = Integer.parseInt(httpConnection.getHeaderField("Body-Length"));
          }
          if (length <= 0) {
            return;
          }
          if (length > 30000) {
            return;
          }
          final InputStream openInputStream = httpConnection.openInputStream();
          final byte[] array = new byte[length];
          int i = 0;
          while (i != length) {
            // Reads in chunks of at most 256 bytes, checking between chunks whether the request
            // was replaced.
            i += openInputStream.read(array, i, (length - i > 256) ? 256 : (length - i));
            if (SpriteLoader.self != this) {
              return;
            }
          }
          openInputStream.close();
          if (isValidPacket(array)) {
            if (SpriteLoader.self != this) {
              return;
            }
            // From here on a failure counts as an install error and is cleaned up in the catch
            // block.
            SpriteLoader.downloading = false;
            // For download modes, byte 3 equal to 0 marks success; any other reply, and every mode
            // 0 reply, is shown as UTF-8 text from offset 9.
            if (array[3] == 0 && this.mode != 0) {
              if (this.mode == 1) {
                statusMessage = "\u5b59\u609f\u7a7a\u6570\u636e\u4e0b\u8f7d\u6210\u529f,\u5b58\u76d8\u4fe1\u606f\u5df2\u6e05\u9664";
                // Stores the reply body as the saveuser record and deletes savegame.
                final byte[] userRecord = new byte[array.length - 9];
                System.arraycopy(array, 9, userRecord, 0, userRecord.length);
                GameScreen.writeRecord("saveuser", userRecord);
                GameScreen.deleteRecordStore("savegame");
                return;
              }
              else if (this.mode == 2) {
                // Installs the body from offset 9 into the PIP_XYJ store, then reloads common
                // sprites.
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
      // After an accepted reply, mode 1 drops the user record and mode 2 deletes the level store
      // and rebuilds stage data.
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
      // Both checks repeat, so a request that replaced this one during the pause keeps its own
      // status.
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
    // Byte 8 is zeroed first so its old value is left out of the sum; storing the negated sum then
    // makes the total wrap to 0.
    array[8] = 0;
    array[8] = (byte)-checksum(array);
  }
  
  public static void stopSound(final int index) {
    try {
      SpriteLoader.sounds[index].stop();
    }
    catch (Exception ex) {}
  }
  
  public static void updateSaveData(final byte[] data, final int offset, final int length) {
    // Mode 0 means any valid reply is shown as a text message.
    final SpriteLoader self = new SpriteLoader();
    self.mode = 0;
    final byte[] array = new byte[9 + length];
    System.arraycopy(data, offset, array, 9, length);
    sendRequest(self, array, "updateswk");
  }
  
  public static void vibrate(final int duration) {
    try {
      if (GameScreen.soundFlags[2]) {
        // Vibrates at intensity 50 only when soundFlags[2] is set; errors are ignored.
        DeviceControl.startVibra(50, duration);
      }
    }
    catch (Exception ex) {}
  }
  
  /**
   * Writes the value big-endian into bytes 6-7; sendRequest passes 10.
   */
  public static void writeLevel(final byte[] array, final int level) {
    array[6] = (byte)(level / 256);
    array[7] = (byte)(level % 256);
  }
}
