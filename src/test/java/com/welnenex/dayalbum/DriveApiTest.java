/*
 * Tests DriveApi against the test Drive server: item keys, chunked resumable uploads with progress
 * and cancelling, and the handling of ended tokens and Drive errors. The token getter can be made
 * to return given strings first, and tokens passed to invalidate are recorded in ended.
 */
package com.welnenex.dayalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GoogleAccounts;

@RunWith(RobolectricTestRunner.class)
public class DriveApiTest {
  final List<String> ended = new ArrayList<>();

  @Before public void setUp() throws Exception { Host.setUp(); }

  /** An api whose token getter hands out the given tokens in turn, then fresh ones for me. */
  DriveApi api(String... tokens) {
    // next counts the given tokens handed out so far; an array lets the anonymous class change it.
    int[] next = { 0 };
    return new DriveApi(new DriveApi.Tokens() {
      @Override public String get() { return next[0] < tokens.length ? tokens[next[0]++] : GoogleAccounts.issue("me@example.com"); }
      @Override public void invalidate(String token) { ended.add(token); }
    });
  }

  /**
   * The key changes with the name, both numbers and the last argument, so every field takes part.
   */
  @Test public void keyIsTheSameOnlyForTheSameItem() {
    String key = DriveApi.key("a.jpg", 1000, 2000, 0);
    assertEquals(key, DriveApi.key("a.jpg", 1000, 2000, 0));
    assertNotEquals(key, DriveApi.key("b.jpg", 1000, 2000, 0));
    assertNotEquals(key, DriveApi.key("a.jpg", 1001, 2000, 0));
    assertNotEquals(key, DriveApi.key("a.jpg", 1000, 2001, 0));
    assertNotEquals(key, DriveApi.key("a.jpg", 1000, 2000, 5));
  }

  @Test public void uploadResumesWhereTheServerSaysAndStopsWhenCancelled() throws Exception {
    DriveApi api = api();
    String folder = api.createFolder("청크").getString("id");
    // 700 KiB of random bytes, seeded so each run sends the same data.
    byte[] data = new byte[700 << 10];
    new Random(7).nextBytes(data);
    List<Long> reads = new ArrayList<>();
    List<Double> progress = new ArrayList<>();
    // Copies from data at the asked offset and records every offset read.
    DriveApi.Source source = (at, buffer, offset, count) -> {
      reads.add(at);
      System.arraycopy(data, (int) at, buffer, offset, count);
      return count;
    };
    String id = api.upload(source, data.length, "big.jpg", "image/jpeg", folder, "k1", 300 << 10, new DriveApi.Watch() {
      @Override public boolean cancelled() { return false; }
      @Override public void progress(double fraction) { progress.add(fraction); }
    });
    // Each 300 KiB chunk is kept only up to a whole 256 KiB block, so the next starts there.
    assertEquals(List.of(0L, 256L << 10, 512L << 10), reads);
    // The last chunk, from 512 KiB, holds the remaining 188 KiB and is kept whole, so progress
    // reaches 1.0.
    assertEquals(List.of(256.0 / 700, 512.0 / 700, 1.0), progress);
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    // Reading the file back proves the chunks joined with no gap or overlap.
    api.fetch(DriveApi.mediaUrl(id), copy);
    assertArrayEquals(data, copy.toByteArray());

    reads.clear();
    assertThrows(DriveApi.Cancelled.class, () -> api.upload(source, data.length, "b.jpg", "image/jpeg", folder, "k2",
        300 << 10, new DriveApi.Watch() {
          // Reports cancelled once any read has happened, so the first chunk is read and the
          // upload stops before a second.
          @Override public boolean cancelled() { return !reads.isEmpty(); }
          @Override public void progress(double fraction) {}
        }));
    assertEquals(List.of(0L), reads);
    // The cancelled upload left no file behind: only k1 is found in the folder.
    assertEquals(Map.of("k1", id), api.existingKeys(folder));
  }

  @Test public void anEndedTokenIsReplacedOnceAndDriveErrorsCarryTheirMessage() throws Exception {
    // The token ended is refused; the client invalidates it, gets one new token and succeeds.
    assertEquals("me@example.com", api("ended").email());
    assertEquals(List.of("ended"), ended);

    // A second bad token after that retry is not replaced again, so the 401 surfaces with Drive's
    // message.
    DriveApi.Failure twice = assertThrows(DriveApi.Failure.class, () -> api("ended", "over").email());
    assertEquals(401, twice.code);
    assertEquals("Request had invalid authentication credentials.", twice.getMessage());
    assertTrue(twice.stopsQueue());

    DriveApi.Failure missing = assertThrows(DriveApi.Failure.class, () -> api().folder("nope"));
    assertEquals(404, missing.code);
    assertEquals("File not found: nope.", missing.getMessage());
    assertTrue(missing.stopsQueue());
    // A 500 does not stop the queue, unlike 401 and 404.
    assertFalse(new DriveApi.Failure(500, "").stopsQueue());
  }
}
