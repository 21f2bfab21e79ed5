/*
 * Breaks a string into lines no wider than a pixel width measured with a TextFont. wrapText walks
 * the text token by token, splitting at spaces and at character 172, and packs words onto the
 * current line. A word wider than a whole line is cut by splitWord into fitting pieces, and every
 * piece but the last becomes a line of its own. An empty string gives an empty array.
 */
import java.util.Vector;

public final class TextWrapper {
    public static final String[] wrapText(TextFont f, String str, int[] park, int flags) {
        // park needs at least four entries, with park[2], the line width, above zero; a fifth
        // entry, if present, is subtracted from that width.
        if (park.length < 4 || park[2] <= 0) {
            throw new IllegalArgumentException();
        }
        // With bit 1 of flags set, extra spaces after text on the line are kept; otherwise a run
        // of spaces counts as one.
        boolean break_on_spaces = (flags & 1) != 0;
        // Width charged per space between words: the measured " " minus charSpacing twice.
        int spaceWidth = f.measureText(" ") - f.charSpacing - f.charSpacing;
        int new_pos = -1;
        int pos = 0;
        int wordWidth = 0;
        int length = str.length();
        int mx = park[2];
        if (park.length > 4) {
            mx -= park[4];
        }
        StringBuffer wordwrapLine = new StringBuffer();
        Vector vec = new Vector();
        while (new_pos < length) {
            new_pos = -1;
            // character 172 marks a forced line break
            int lbreak = str.indexOf(172, pos);
            int wbreak = str.indexOf(' ', pos);
            if (wbreak != -1) {
                new_pos = wbreak;
            }
            // The token ends at whichever comes first, a space or a 172; if neither is left, it
            // ends at the end of the string.
            if (!(lbreak == -1 || (new_pos != -1 && lbreak >= new_pos))) {
                new_pos = lbreak;
            }
            if (new_pos == -1) {
                new_pos = str.length();
            }
            // An empty token means two separators in a row. A 172 here ends the current line,
            // giving an empty line if the line had no text.
            if (pos == new_pos) {
                if (new_pos == lbreak) {
                    vec.addElement(wordwrapLine.toString());
                    wordwrapLine.setLength(0);
                    wordWidth = 0;
                } else {
                    if (new_pos == wbreak && wordWidth > 0 && break_on_spaces) {
                        wordwrapLine.append(' ');
                        wordWidth += spaceWidth;
                    }
                }
            } else {
                String word = str.substring(pos, new_pos);
                int l = f.measureText(word);
                if ((wordWidth <= 0 || wordWidth + spaceWidth + l > mx) && (wordWidth != 0 || l >= mx)) {
                    if (wordwrapLine.length() > 0) {
                        vec.addElement(wordwrapLine.toString());
                    }
                    if (l > mx) {
                        String[] m = splitWord(f, word, mx, 0);
                        for (int i = 0; i < m.length - 1; i++) {
                            vec.addElement(m[i]);
                        }
                        word = m[m.length - 1];
                        l = f.measureText(word);
                    }
                    // A 172 right after the word ends that new line too.
                    if (new_pos == lbreak) {
                        vec.addElement(word);
                        wordwrapLine.setLength(0);
                        wordWidth = 0;
                    } else {
                        wordwrapLine.setLength(0);
                        wordwrapLine.append(word);
                        wordWidth = l;
                    }
                } else {
                    if (wordWidth > 0) {
                        wordwrapLine.append(' ');
                        wordWidth += spaceWidth;
                    }
                    wordwrapLine.append(word);
                    if (new_pos != lbreak) {
                        wordWidth += l;
                    } else {
                        vec.addElement(wordwrapLine.toString());
                        wordwrapLine.setLength(0);
                        wordWidth = 0;
                    }
                }
            }
            pos = new_pos + 1;
            // Once the final token is handled, any text still on the line is emitted.
            if (new_pos == length && wordwrapLine.length() > 0) {
                vec.addElement(wordwrapLine.toString());
            }
        }
        String[] lines = new String[vec.size()];
        vec.copyInto(lines);
        return lines;
    }

    /**
     * Returns the word as a single entry if it has under two characters or already fits. Otherwise
     * it guesses the cut from the width ratio: 10 characters 100 wide with length 40 give (10 - 1)
     * * 40 / 100 = 3. The first piece then grows past length and gives back its last character, or
     * shrinks until it fits. A remainder still length or wider is split again.
     */
    private static String[] splitWord(TextFont f, String str, int length, int spaceWidth) {
        if (str == null || str.length() < 2) {
            return new String[]{str};
        }
        int nWidth = f.measureText(str);
        if (nWidth <= length) {
            return new String[]{str};
        }
        int sLength = ((str.length() - 1) * length) / nWidth;
        StringBuffer s1 = new StringBuffer(str.substring(0, sLength));
        StringBuffer s2 = new StringBuffer(str.substring(sLength));
        int n1Width = f.measureText(s1.toString());
        if (n1Width < length) {
            while (n1Width <= length) {
                s1.append(s2.charAt(0));
                s2.deleteCharAt(0);
                n1Width = f.measureText(s1.toString());
            }
            s2.insert(0, s1.charAt(s1.length() - 1));
            s1.deleteCharAt(s1.length() - 1);
        } else {
            while (n1Width > length) {
                s2.insert(0, s1.charAt(s1.length() - 1));
                s1.deleteCharAt(s1.length() - 1);
                n1Width = f.measureText(s1.toString());
            }
        }
        // A piece keeps at least one character, even one wider than the line.
        if (s1.length() == 0) {
            s1.append(s2.charAt(0));
            s2.deleteCharAt(0);
        }
        String s = s2.toString();
        if (f.measureText(s) < length) {
            return new String[]{s1.toString(), s};
        }
        String[] s0 = splitWord(f, s, length, spaceWidth);
        if (s0 == null) {
            return new String[]{s1.toString(), s};
        }
        String[] re = new String[(s0.length + 1)];
        re[0] = s1.toString();
        for (int i = 0; i < s0.length; i++) {
            re[i + 1] = s0[i];
        }
        return re;
    }
}
