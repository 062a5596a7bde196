/*
 * Splits a GS1 element string read from a barcode into a table that maps each application
 * identifier (AI) to its value. All parsing happens in the constructor. Fixed-length AIs take
 * their set number of characters, the others run to the next separator, and dates are rewritten
 * for display. getHasSeparator is false when the data did not start with a separator or when
 * parsing stopped on bad input.
 */
package pk.gov.ellemex.dris;

import java.util.Hashtable;

public class Gs1Parser {

    /**
     * Both tables have the same keys. An AI missing from them cannot be parsed.
     */
    private static final Hashtable<String, Integer> aiLengths = new Hashtable<>();
    private static final Hashtable<String, String> aiNames = new Hashtable<>();

    static {
        // a length of 0 means the value runs to the next group separator
        aiNames.put("01", "GTIN");
        aiLengths.put("01", new Integer(14));
        aiNames.put("10", "Batch No");
        aiLengths.put("10", 0);
        aiNames.put("21", "Serial No");
        aiLengths.put("21", 0);
        aiNames.put("11", "Production date");
        aiLengths.put("11", new Integer(6));
        aiNames.put("13", "Packaging Date");
        aiLengths.put("13", new Integer(6));
        aiNames.put("17", "Expiry");
        aiLengths.put("17", new Integer(6));
        aiNames.put("240", "PIDInfo");
        aiLengths.put("240", 0);
        aiNames.put("30", "Count of items");
        aiLengths.put("30", 0);
        aiNames.put("37", "Trade Item Count");
        aiLengths.put("37", 0);
        aiNames.put("39", "Price");
        aiLengths.put("39", 0);
    }

    private Hashtable<String, String> elements;

    private Boolean hasSeparator;

    /**
     * For example, separator, "01", fourteen digits, "10ABC", separator, "17", six digits gives
     * "01" the fourteen digits, "10" the value "ABC" and "17" the date. A fixed-length value needs
     * no separator after it, which is why one is stripped only when present.
     */
    Gs1Parser(String rawData) {
        Hashtable<String, String> elements = new Hashtable<>();
        // 29 is the GS1 group separator; only data starting with it is parsed
        Boolean hasSeparator = rawData.charAt(0) == 29;

        while (hasSeparator && rawData.length() > 0) {
            try {
                if (rawData.charAt(0) == 29) {
                    rawData = rawData.substring(1);
                }

                if (rawData.length() == 0) {
                    break;
                }

                // Two characters are tried first, then three. A three-character AI missing from
                // the table gives a null length, whose unboxing throws into the catch.
                int ln = aiLengths.get(rawData.substring(0, 2)) != null ? 2 : 3;
                String ai = rawData.substring(0, ln);
                Integer len = aiLengths.get(ai);
                // For AI 39, four characters are skipped, so the two characters after the AI are
                // not part of the value.
                rawData = rawData.substring(ai.equals("39") ? 4 : ln);
                int i = len != 0 ? len : rawData.indexOf((char) 29) == -1 ? rawData.length() : rawData.indexOf((char) 29);
                String val = rawData.substring(0, i);
                // A six-digit YYMMDD value becomes DD/MM/20YY. Data shorter than the fixed length
                // throws earlier and ends the parse.
                if (ai.equals("11") || ai.equals("13") || ai.equals("17")) {
                    val = val.substring(4, 6) + '/' + val.substring(2, 4) + "/20" + val.substring(0, 2);
                }
                rawData = rawData.substring(i);
                elements.put(ai, val);
            } catch (Exception e) {
                // malformed data stops parsing and clears the flag
                hasSeparator = false;
                break;
            }
        }

        this.elements = elements;
        this.hasSeparator = hasSeparator;
    }

    public static String getAiName(String ai) {
        return aiNames.get(ai);
    }

    public Boolean getHasSeparator() {
        return hasSeparator;
    }

    public Hashtable<String, String> getElements() {
        return elements;
    }

    public String getGtin() {
        // Control characters such as the group separator are stripped. An "01" element must be
        // present.
        return elements.get("01").replaceAll("\\p{C}", "");
    }

    public String getBatchNumber() {
        return elements.get("10").replaceAll("\\p{C}", "");
    }
}
