package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XmlPull parser, with namespace processing on. It takes its input one character a time, so it
 * never reads past what it needs: a stanza on a stream is complete as soon as its end tag is read.
 * This also fits readers with only read(), like {@link Utf8Reader}.
 */
public final class PullParser extends KXmlParser {

    public PullParser() {
        try {
            setFeature(FEATURE_PROCESS_NAMESPACES, true);
        } catch (XmlPullParserException e) {
            // kxml2 supports this feature
        }
    }

    public void setInput(Reader reader) throws XmlPullParserException {
        super.setInput(new CharReader(reader));
    }

    /**
     * Reads one character a call through read(); code points above 0xFFFF (as Utf8Reader returns
     * them) become surrogate pairs.
     */
    private static final class CharReader extends Reader {

        private final Reader in;
        private char low;

        CharReader(Reader in) {
            this.in = in;
        }

        public int read(char[] buf, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            int c = low;
            if (c != 0) {
                low = 0;
            } else {
                c = in.read();
                if (c < 0) {
                    return -1;
                }
                if (c > 0xFFFF) {
                    low = (char) (0xDC00 + ((c - 0x10000) & 0x3FF));
                    c = 0xD800 + ((c - 0x10000) >> 10);
                }
            }
            buf[off] = (char) c;
            return 1;
        }

        public void close() throws IOException {
            in.close();
        }
    }
}
