// Stand-in for the OrangeSignal CSV 1.x library (jp.sf.orangesignal.csv), which is not served: separator, quote, escape and line separator used by CsvWriter.
package jp.sf.orangesignal.csv;

public class CsvConfig {

    private final char separator;
    private final char quote;
    private final char escape;
    private String lineSeparator = "\r\n";

    /**
     * @param separator 区切り文字
     * @param quote 囲み文字
     * @param escape 囲み文字の中で囲み文字の前に置くエスケープ文字 (囲み文字と同じなら二重にする)
     */
    public CsvConfig(char separator, char quote, char escape) {
        this.separator = separator;
        this.quote = quote;
        this.escape = escape;
    }

    public char getSeparator() {
        return separator;
    }

    public char getQuote() {
        return quote;
    }

    public char getEscape() {
        return escape;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }
}
