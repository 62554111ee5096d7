// Stand-in for the OrangeSignal CSV 1.x library (jp.sf.orangesignal.csv), which is not served: writes CSV records to a Writer.
package jp.sf.orangesignal.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class CsvWriter implements Closeable {

    private final Writer out;
    private final CsvConfig cfg;

    public CsvWriter(Writer out, CsvConfig cfg) {
        this.out = out;
        this.cfg = cfg;
    }

    /**
     * 1 レコードを書く。区切り文字・囲み文字・改行を含む値は囲み文字で囲む。null は空の値。
     */
    public void writeValues(List<String> values) throws IOException {
        StringBuilder record = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                record.append(cfg.getSeparator());
            }
            String value = values.get(i);
            if (value != null) {
                record.append(needsQuote(value) ? quote(value) : value);
            }
        }
        record.append(cfg.getLineSeparator());
        out.write(record.toString());
    }

    private boolean needsQuote(String value) {
        return value.indexOf(cfg.getSeparator()) >= 0 || value.indexOf(cfg.getQuote()) >= 0
                || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0;
    }

    private String quote(String value) {
        StringBuilder quoted = new StringBuilder().append(cfg.getQuote());
        for (char c : value.toCharArray()) {
            if (c == cfg.getQuote() || c == cfg.getEscape()) {
                quoted.append(cfg.getEscape());
            }
            quoted.append(c);
        }
        return quoted.append(cfg.getQuote()).toString();
    }

    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
