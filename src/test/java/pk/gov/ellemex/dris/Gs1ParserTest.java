package pk.gov.ellemex.dris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Gs1ParserTest {
    @Test
    public void parsesFixedVariableDateAndPriceElements() {
        // AI 01 takes 14 digits and 17 a six-digit date; 10 runs up to the next GS, and 21 up to
        // the GS before "3922".
        Gs1Parser parser = new Gs1Parser("\u001d0106285096000842" + "17260531" + "10LOT-7\u001d"
                + "21SN0042\u001d" + "3922" + "1250");
        assertTrue(parser.getHasSeparator());
        assertEquals("06285096000842", parser.getGtin());
        // The date digits "260531" come back as "31/05/2026".
        assertEquals("31/05/2026", parser.getElements().get("17"));
        assertEquals("LOT-7", parser.getBatchNumber());
        assertEquals("SN0042", parser.getElements().get("21"));
        // The element written as "3922" followed by "1250" is stored under key "39" with value
        // "1250".
        assertEquals("1250", parser.getElements().get("39"));
        assertEquals("Expiry", Gs1Parser.getAiName("17"));
        assertEquals("Price", Gs1Parser.getAiName("39"));
    }

    @Test
    public void readsAThreeDigitAi() {
        // "240" is read as one three-digit AI, and its value ends at the GS that begins the GTIN.
        Gs1Parser parser = new Gs1Parser("\u001d240PART-9\u001d0106285096000842");
        assertEquals("PART-9", parser.getElements().get("240"));
        assertEquals("06285096000842", parser.getGtin());
    }

    @Test
    public void dataWithoutTheLeadingSeparatorIsNotParsed() {
        // Without the leading GS nothing is parsed, even though the text is a valid GTIN element.
        Gs1Parser parser = new Gs1Parser("0106285096000842");
        assertFalse(parser.getHasSeparator());
        assertTrue(parser.getElements().isEmpty());
    }

    @Test
    public void anUnknownAiStopsParsingAndKeepsWhatCameBefore() {
        // "99" after the GTIN is not recognised: parsing stops, getHasSeparator turns false and
        // only the GTIN stays.
        Gs1Parser parser = new Gs1Parser("\u001d010628509600084299XYZ");
        assertFalse(parser.getHasSeparator());
        assertEquals("06285096000842", parser.getGtin());
        assertEquals(1, parser.getElements().size());
    }
}
