/*
 * Feeds ConfigParser small hand-written documents and checks their effect on the SearchCanvas
 * statics and on the canvas results. It also drives ParserContext directly to check the position
 * given in an error. The phone is started once, up to the country list, so that there is a canvas
 * to hand to the parser. Type 0 goes with a language list, 1 with a config and 2 with an rss feed,
 * as the documents passed with them show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigParserTest {
  private static SearchCanvas canvas;

  @BeforeClass
  public static void countryList() throws Exception {
    canvas = Phone.countryList("stubs");
  }

  private static void parse(String feed, int type) {
    // The parser does its work in the constructor; the feed is given as UTF-8 bytes.
    new ConfigParser(canvas, new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), (byte) type);
  }

  @Test
  public void plainTextBodyBecomesTheErrorText() {
    String[][] table = SearchCanvas.countryTable;
    parse("Service temporarily unavailable", 0);
    assertEquals("Service temporarily unavailable", SearchCanvas.errorText);
    // assertSame checks that the table object itself was not replaced, not only that its contents
    // are equal.
    assertSame(table, SearchCanvas.countryTable);
  }

  @Test
  public void malformedFeedsChangeNothing() {
    String[][] table = SearchCanvas.countryTable;
    String[][] tabs = SearchCanvas.tabs;
    // The first feed ends inside IntlCode, and the second closes Tabs while Tab is still open;
    // neither may replace the existing table.
    parse("<Languages><Langs><Lang><Code>xx</Code><Title>X</Title><IntlName>X</IntlName><IntlCode>x", 0);
    assertSame(table, SearchCanvas.countryTable);
    parse("<Config><Tabs><Tab><Id>0</Id><Title>T</Title><Url>u</Url></Tabs></Config>", 1);
    assertSame(tabs, SearchCanvas.tabs);
  }

  @Test
  public void quotedAttributesAndReferencesAreDecoded() {
    // This covers what ParserContext drops (the XML declaration, a comment, white-space text),
    // both quote styles, self-closing tags, and the amp entity and decimal reference that
    // readUntil decodes, giving "&" and "2".
    parse("<?xml version='1.0'?><!-- sizes --><Config>\n <Sizes><Size name='medium' url='http://h/a?x=1&amp;y=&#50;'/>"
        + "<Size name=\"small\" url=\"http://h/b\"/></Sizes></Config>", 1);
    // Only the medium Size is kept, so one URL remains.
    assertEquals(1, SearchCanvas.imageUrls.length);
    assertEquals("http://h/a?x=1&y=2", SearchCanvas.imageUrls[0]);
  }

  @Test
  public void todayOptionWithChildrenEndsWithItsOwnEndTag() {
    parse("<Config><Tabs><Tab><Id>0</Id><Title>A</Title><Url>a</Url><TodayOption><Title>Reload</Title></TodayOption></Tab>"
        + "<Tab><Id>1</Id><Title>B</Title><Url>b</Url><UpdateFreqSec>90</UpdateFreqSec></Tab></Tabs></Config>", 1);
    assertEquals("Reload", SearchCanvas.tabLabel);
    assertEquals(2, SearchCanvas.tabs.length);
    assertEquals("B", SearchCanvas.tabs[1][1]);
    assertEquals(90, SearchCanvas.refreshIntervalSeconds);
  }

  @Test
  public void emptyPopularElementKeepsThePairsAligned() {
    // An empty description yields no text token, because ParserContext returns no Tag for empty
    // text; results[1][1] must still be an empty string so that the link lands in results[2][1].
    parse("<rss><channel><item><title>T</title><description></description><link>L</link><content url='u'/></item></channel></rss>", 2);
    assertEquals("", canvas.results[1][1]);
    assertEquals("L", canvas.results[2][1]);
    assertEquals("u", canvas.thumbnailUrls[0]);
  }

  @Test
  public void mismatchedEndTagIsReportedWithItsPosition() throws Exception {
    ParserContext parser = new ParserContext(new StringReader("<a>\n  <b>&lt;</a>"));
    assertEquals(64, parser.next().kind());
    assertEquals(64, parser.next().kind());
    assertEquals("<", parser.next().text());
    try {
      parser.next();
      fail("no error for </a>");
    } catch (LoadException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().endsWith("@2:13"));
    }
  }
}
