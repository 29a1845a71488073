/*
 * Checks that CountryIndex turns a latitude and longitude into a code: inside Korea a country code
 * with a region name, elsewhere a bare country code, and null where no outline lies.
 */
package com.welnenex.dayalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryIndexTest {
  @Test public void positionsResolveToKoreanRegionsCountriesOrNothing() throws IOException {
    CountryIndex index = new CountryIndex(RuntimeEnvironment.getApplication());
    assertEquals("KR:서울", index.country(37.5665, 126.9780));
    assertEquals("KR:제주", index.country(33.4996, 126.5312));
    assertEquals("JP", index.country(35.6762, 139.6503));
    // Open Pacific on the equator, far from any land, gives null.
    assertNull(index.country(0, -140));
    // San Marino lies in a hole of Italy's outline, so Italy does not claim it.
    assertEquals("SM", index.country(43.9424, 12.4578));
    index.close();
  }
}
