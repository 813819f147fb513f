/*
 * Reorders a line that mixes Hebrew and other text for display by filling an output array from its
 * right end. reverse wraps the input in a fresh buffer, and reorderLine consumes it: nextWord
 * returns one space-delimited token at a time, and the loop deletes that token from the front of
 * the buffer. Tokens without Hebrew are stacked until a Hebrew token or the end of the line, then
 * written as a run that keeps its reading order. Each Hebrew token is written character by
 * character, so it comes out reversed.
 */
package unnamed;

import java.util.Vector;

public final class HebrewText {
    /**
     * Only the first and last entries are read, as the bounds of the character range that
     * containsHebrew tests.
     */
    private static final char[] HEBREW_LETTERS = {
            'א', 'ב', 'ג', 'ד', 'ה', 'ו', 'ז', 'ח', 'ט', 'י', 'ך', 'כ', 'ל',
            'ם', 'מ', 'ן', 'נ', 'ס', 'ע', 'ף', 'פ', 'ץ', 'צ', 'ק', 'ר', 'ש', 'ת'
    };

    private static StringBuffer copy(StringBuffer buffer) {
        StringBuffer ret = new StringBuffer("");
        char[] ary = buffer.toString().toCharArray();
        for (int i = 0; i < ary.length; i++) {
            ret.append(ary[i]);
        }
        return ret;
    }

    public static String reverse(String line) {
        return reorderLine(new StringBuffer(line)).toString();
    }

    // fills the result from the end, so words come out in right-to-left order
    private static StringBuffer reorderLine(StringBuffer line) {
        char[] answer = new char[line.length()];
        Vector jemptyCurrVector = new Vector();
        StringBuffer word = null;
        int k = answer.length - 1;
        if (line == null)
            return new StringBuffer(new String(answer));
        // Example: "xy אב" yields the tokens "xy " and "אב". The first is stacked; the second
        // flushes it as y at index 4, x at 3 and a space at 2, then writes א at 1 and ב at 0,
        // giving "בא xy".
        while ((word = nextWord(line)) != null) {
            if (containsHebrew(word)) {
                String tmp = "";
                // cleanup jemptyCurrVector
                while (jemptyCurrVector.size() > 0) {
                    // Stacked tokens come out last first and their own spaces are dropped; one
                    // separator space is written after each token instead.
                    tmp = (String) jemptyCurrVector.lastElement();
                    for (int i = tmp.length() - 1; i >= 0; i--) {
                        if (tmp.charAt(i) != ' ') {
                            answer[k] = tmp.charAt(i);
                            k--;
                        }
                    }
                    if (k >= 0) {
                        answer[k] = ' ';
                        k--;
                    }
                    jemptyCurrVector.removeElement(jemptyCurrVector.lastElement());
                }
                word = copy(word);
                for (int i = 0; i < word.length(); i++) {
                    answer[k] = word.charAt(i);
                    k--;
                }
            } else {
                jemptyCurrVector.addElement(word.toString());
            }
            line.delete(0, word.length());
        }
        // last bit of line
        while (jemptyCurrVector.size() > 0) {
            String tmp = (String) jemptyCurrVector.lastElement();

            for (int i = tmp.length() - 1; i >= 0; i--) {
                if (tmp.charAt(i) != ' ') {
                    answer[k] = tmp.charAt(i);
                    k--;
                }
            }
            // In the final flush a separator goes only between tokens, none after the leftmost
            // one, so k may stay above -1 for the fill below.
            if (k >= 0 && jemptyCurrVector.size() > 1) {
                answer[k] = ' ';
                k--;
            }
            jemptyCurrVector.removeElement(jemptyCurrVector.lastElement());
        }
        // spaces no word carried (those the line ends with) go to the left end
        while (k >= 0) answer[k--] = ' ';
        return new StringBuffer(new String(answer));
    }

    private static boolean containsHebrew(StringBuffer buffer) {
        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) >= HEBREW_LETTERS[0] && buffer.charAt(i) <= HEBREW_LETTERS[26]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the next token: a word with its single trailing space, a run of leading spaces up to
     * the next word, the whole rest when no space remains, or null when the rest is empty or only
     * trailing spaces. Example: "a  b" gives "a ", then " ", then "b".
     */
    private static StringBuffer nextWord(StringBuffer info) {
        int i = 0;
        for (; i < info.length(); i++) {
            if (info.charAt(i) == ' ') {
                if (i > 0 && info.charAt(i - 1) != ' ') {
                    return new StringBuffer(info.toString().substring(0, i + 1));
                }
                if ((i + 1) < info.length() && info.charAt(i + 1) != ' ') {
                    return new StringBuffer(info.toString().substring(0, i + 1));
                }
                if ((i + 1) == info.length()) {
                    return null;
                }
            }
        }
        if (i == info.length() && !info.toString().equals(""))
            return info;

        return null;
    }
}
