/*
 * Starts the phone with no cached data and checks the two language-feed requests, the parsed
 * country table, the default codes and versions, and the soft-key labels of the country list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FirstStartTest {

  @Test
  public void firstStartAuthenticatesAndShowsTheCountryList() throws Exception {
    SearchCanvas canvas = Phone.countryList("stubs");

    // the stand-in serves the feed only to the second request, after a valid digest
    assertEquals(Arrays.asList("/langs?pv=", "/langs?pv="), Phone.stubRequests);
    assertEquals(10, SearchCanvas.countryTable.length);
    // The fr row reads code, native title, international name and international code, the order in
    // which a Lang element lists Code, Title, IntlName and IntlCode.
    assertArrayEquals(new String[] {"fr", "Fran\u00e7ais (France)", "France", "fr"}, SearchCanvas.countryTable[2]);
    assertEquals("Malaysia", SearchCanvas.itemLabels[6]);
    assertEquals("Bahasa Melayu (Malaysia, Singapura & Brunei Darussalam)", SearchCanvas.itemTexts[6]);
    assertEquals("en", SearchCanvas.languageCode);
    assertEquals("us", SearchCanvas.countryCode);
    assertEquals("3", SearchCanvas.languageVersion);
    assertEquals(7, canvas.languageCacheDays);
    CountrySelector list = Phone.field(canvas, "listView");
    assertEquals("English (United States)", list.defaultCountry);
    assertEquals(6, list.otherCount);
    // leftSoftKey is private, so it is read by reflection and then used as an index into
    // buttonLabels.
    int left = Phone.field(SearchCanvas.class, "leftSoftKey");
    assertEquals("Select", SearchCanvas.buttonLabels[left][1]);
    assertEquals("Exit", SearchCanvas.buttonLabels[SearchCanvas.rightSoftKey][1]);
  }
}
