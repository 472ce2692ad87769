package com.dorvitor.english;

/**
 * Parses a colour written "#RRGGBB" (opaque) or "#AARRGGBB" into an ARGB int.
 */
final class ColorParser {

    private ColorParser() {
    }

    /**
     * @throws IllegalArgumentException for any other form, so callers keep their own colour.
     */
    static int parse(String color) {
        int length = color.length();
        if ((length != 7 && length != 9) || color.charAt(0) != '#') {
            throw new IllegalArgumentException("Unknown color: " + color);
        }
        int value = 0;
        for (int i = 1; i < length; i++) {
            int digit = Character.digit(color.charAt(i), 16);
            if (digit < 0) {
                throw new IllegalArgumentException("Unknown color: " + color);
            }
            value = (value << 4) | digit;
        }
        if (length == 7) {
            value |= 0xff000000;
        }
        return value;
    }
}
