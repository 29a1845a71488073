package com.welnenex.dayalbum;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does, under Robolectric (its host here): the media store holds the
 * photos of the folder given as -Dphotos=DIR (none: an empty gallery), the Drive and sign-in
 * stand-ins answer, and -Dgranted=true stands for photo access granted earlier. MainActivity is
 * launched, the screen is saved as a PNG and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test public void start() throws Exception {
    Host.setUp();
    File[] photos = new File(System.getProperty("photos", "-")).listFiles();
    if (photos != null) {
      Arrays.sort(photos);
      for (File photo : photos) if (photo.isFile()) Host.media.add(photo, "DCIM/Camera/", taken(photo));
    }
    if (Boolean.getBoolean("granted")) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
          Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION);
    }
    Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The intro plays over the first screen for about a second, while the photos load.
    for (int i = 0; i < 30; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
    View screen = app.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
    try (FileOutputStream out = new FileOutputStream(png)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("screen: " + png);
    for (String text : Host.texts()) System.out.println("text: " + text.replace("\n", " / "));
  }

  /** When the photo was taken, as its EXIF says, else the file's time. */
  static long taken(File photo) {
    try {
      String value = new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
      return LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss"))
          .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
    catch (Exception unknown) {
      return photo.lastModified();
    }
  }
}
