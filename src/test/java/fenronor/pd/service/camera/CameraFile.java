/*
 * Writes a one-line speed-camera file to the app's private storage in the layout the camera
 * classes parse. The field separator is taken from SpeedCamera's own split pattern, not
 * hard-coded.
 */
package fenronor.pd.service.camera;

import android.content.Context;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes a camera file with the separators the camera classes read. */
public final class CameraFile {
  /** SpeedCamera splits its fields on a pattern: the first character that the pattern takes. */
  private static String fieldSeparator() {
    // Tries printable ASCII characters from space up to '~' and returns the first one the pattern
    // matches on its own; it throws if none matches.
    for (char c = ' '; c < 127; c++) {
      if (String.valueOf(c).matches(SpeedCamera.FIELD_SEPARATOR)) return String.valueOf(c);
    }
    throw new IllegalStateException("no field separator");
  }

  public static void write(Context context, String name, double lat, double lon, int speedLimit, int direction)
      throws IOException {
    // Longitude comes before latitude, followed by the camera type, speed limit, a 0, direction, a
    // road label and a 1.
    String camera = String.join(fieldSeparator(), String.valueOf(lon), String.valueOf(lat),
        String.valueOf(CamerasDataBase.SPEED_CAMERA), String.valueOf(speedLimit), "0", String.valueOf(direction), "road", "1");
    // MODE_PRIVATE replaces any existing file of the same name.
    try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
      out.write((camera + CamerasDataBase.LINE_SEPARATOR).getBytes());
    }
  }

  private CameraFile() {}
}
