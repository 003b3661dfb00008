/*
 * Fixed-length, mutable character buffer for drawable text, with an in-place number writer that
 * updates digits without building new strings.
 */
package unnamed;

public final class TextLabel {
    public char[] chars;
    private static char[] digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    public TextLabel(String str) {
        if (str != null) {
            chars = str.toCharArray();
        } else {
            throw new IllegalArgumentException("Empty string");
        }
    }

    /**
     * Creates a blank label of the given length, filled with spaces.
     */
    public TextLabel(int length) {
        chars = new char[length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ' ';
        }
    }

    public final char charAt(int index) {
        return chars[index];
    }

    public final void setCharAt(int index, char c) {
        chars[index] = c;
    }

    public final int length() {
        return chars.length;
    }

    public final String toString() {
        return new String(chars);
    }

    // Writes the number right-aligned into the field and blanks the space before it
    public final void writeNumber(int value, int maxDigits, int offset, int width) {
        char[] c = chars;
        // With maxDigits -1, only the digits needed are written; otherwise exactly maxDigits
        // digits are written, zero-padded. Example: 42 with -1, offset 0 and width 5 writes '2' at
        // 4 and '4' at 3, then blanks 0 to 2, giving "   42". The sign is dropped, because each
        // digit uses the absolute value.
        int maxWidth = maxDigits == -1 ? width : maxDigits;
        int digitCount = 0;
        while (digitCount < maxWidth) {
            int digit = Math.abs(value % 10);
            c[offset + width - 1 - digitCount] = digits[digit];
            value = value / 10;
            if (value == 0 && maxDigits == -1) {
                break;
            }
            digitCount++;
        }
        for (int k = (offset + width) - digitCount - (maxDigits == -1 ? 2 : 1); k >= offset; k--) {
            c[k] = ' ';
        }
    }

    /**
     * Equal to a String with the same characters; otherwise equal only to itself.
     */
    public final boolean equals(Object obj) {
        if (obj instanceof String) {
            return toString().equals(obj);
        } else {
            if (this == obj) {
                return true;
            } else {
                return false;
            }
        }
    }
}
