/*
 * Static string helpers: joining and splitting, gzip plus Base64 packing, Android string-resource
 * lookup with a readable fallback, padding, case conversion, integer checks, locale number
 * formatting and index-based edits. Each method works only on its arguments, and several reuse
 * others, such as getString through humanizeString and upperCaseWords.
 */
package com.pelmerio.bricks3dengine.core;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StringUtils {

    public static boolean isLineSeparator(char c) {
        // Besides '\n', the char 0xfffb also counts as a line break, which countLines relies on.
        return c == '\n' || c == 0xfffb;
    }

    public static String join(float[] array, char separator) {
        StringBuilder result = new StringBuilder();
        for (float i : array) {
            // The separator goes only between elements, e.g. {1f, 2.5f} with ',' gives "1.0,2.5".
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(i);
        }
        return result.toString();
    }

    public static String join(List<String> list, char separator) {
        StringBuilder result = new StringBuilder();
        for (String i : list) {
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(i);
        }
        return result.toString();
    }

    public static ArrayList<String> split(String text, String separator) {
        // The separator is quoted so it matches literally. Null or empty text gives an empty list,
        // and trailing empty parts are dropped, so "a,,b,," with "," gives [a, , b].
        String[] strings = (text != null && text.length() > 0) ?
                text.split(Pattern.quote(separator)) : new String[0];
        return new ArrayList<>(Arrays.asList(strings));
    }

    public static String gzCompress(String text) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(text.length());
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(text.getBytes());
            // The gzip stream must be closed before the buffer is read, since close writes the
            // last compressed block and the trailer.
            gzipOutputStream.close();
            byte[] compressed = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return Base64.encodeToString(compressed, Base64.NO_WRAP);
        } catch (IOException e) {
            // Any IOException gives null rather than an exception.
            return null;
        }
    }

    public static String gzDecompress(String text) {
        try {
            // Reverses gzCompress: the Base64 text becomes gzip bytes, which are inflated through
            // StreamUtils.copy and read as UTF-8. Corrupt gzip data ends in the null below.
            byte[] decode = Base64.decode(text, Base64.NO_WRAP);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            InputStream is = new ByteArrayInputStream(decode);
            InputStream inputStream = new GZIPInputStream(is);
            StreamUtils.copy(inputStream, byteArrayOutputStream);
            return new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static String getString(Context context, String name) {
        String result = null;
        try {
            // Lookup is in lower case, so "Play_Button" and "play_button" find the same resource.
            name = name.toLowerCase(Locale.ENGLISH);
            int resId = context.getResources().
                    getIdentifier(name, "string", context.getPackageName());
            result = context.getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing resource makes getString throw, and the catch leaves result null, so the
        // lowercased name is humanized instead: "PLAY_BUTTON" gives "Play Button". A null name
        // stays null.
        if (result == null || result.isEmpty()) {
            result = StringUtils.humanizeString(name);
        }
        return result;
    }

    public static String repeat(char character, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, character);
        return new String(chars);
    }

    public static String upperCaseWords(String string) {
        if (string == null || string.isEmpty()) return string;
        char[] c = string.toCharArray();
        boolean space = true;
        for (int i = 0; i < c.length; i++) {
            // Any non-letter, digits included, starts a new word, so "x2y z" gives "X2Y Z"; other
            // letters keep their case.
            if (!Character.isLetter(c[i])) {
                space = true;
            } else if (space) {
                c[i] = Character.toUpperCase(c[i]);
                space = false;
            }
        }
        return new String(c);
    }

    public static String padStart(int value, int num, char c) {
        return padStart(String.valueOf(value), num, c);
    }

    public static String padEnd(int value, int num, char c) {
        return padEnd(String.valueOf(value), num, c);
    }

    public static String padStart(String value, int num, char c) {
        if (value == null) return null;
        // A value already num chars or longer is returned as is; padStart("7", 3, '0') gives
        // "007".
        int n = num - value.length();
        if (n <= 0) return value;
        return repeat(c, n).concat(value);
    }

    public static String padEnd(String value, int num, char c) {
        if (value == null) return null;
        int n = num - value.length();
        if (n <= 0) return value;
        return value.concat(repeat(c, n));
    }

    public static String humanizeString(String value) {
        if (value == null) return null;
        // Runs of '_' and '-' become one space, e.g. "left--arm_guard" gives "Left Arm Guard".
        return StringUtils.upperCaseWords(value.replaceAll("[_\\-]+", " "));
    }

    public static String toLowerUnderscoreCase(String value) {
        // Matches don't overlap, so "fooBar" gives "foo_bar" but "ABC" gives "a_bc".
        return value.replaceAll("(.)(\\p{Lu})", "$1_$2")
                .toLowerCase(Locale.ENGLISH);
    }

    public static boolean equalsAny(String value, String... comparisons) {
        if (value == null || comparisons == null) return false;
        for (String comparison : comparisons)
            if (value.equals(comparison)) return true;
        return false;
    }

    public static String randomShortUUID() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer byteBuffer = ByteBuffer.allocate(16);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        // The 16 bytes in Base64 with no padding give a 22-char string.
        return Base64.encodeToString(byteBuffer.array(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static boolean isInteger(String value) {
        Scanner s = new Scanner(value.trim());
        boolean isInteger = s.hasNextInt(10);
        if (isInteger) s.nextInt(10);
        // True only if the trimmed text is one base-10 int token and nothing more: "42" passes,
        // while "4 2", "4.2" and out-of-range values fail.
        return isInteger && !s.hasNext();
    }

    public static String formatNumber(String value) {
        DecimalFormatSymbols formatSymbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        return formatNumber(value, formatSymbols.getDecimalSeparator(),
                formatSymbols.getGroupingSeparator());
    }

    public static String formatNumber(String value, char decimalSeparator, char groupingSeparator) {
        boolean isInteger = isInteger(value);
        String[] c = value.split("");
        int n = 0;
        boolean decimal = false;
        boolean negative = false;
        StringBuilder result = new StringBuilder();
        // Walks right to left. Chars other than digits and '.' are dropped, and a '-' anywhere
        // only sets the sign, which is added at the end.
        for (int i = c.length - 1; i >= 0; i--) {
            if (!c[i].matches("[0-9\\.]")) {
                if (c[i].equals("-")) {
                    negative = true;
                }
                continue;
            }
            // For a non-integer, chars right of the last '.' are copied ungrouped and that '.'
            // becomes decimalSeparator. Digits further left get a grouping separator every three.
            if (!isInteger && !decimal) {
                if (c[i].equals(".")) {
                    decimal = true;
                    result.insert(0, decimalSeparator);
                } else {
                    result.insert(0, c[i]);
                }
            } else {
                // E.g. "-1234.5" with ',' and '.' builds "5", then ",5", "234,5" and "1.234,5",
                // and finally "-1.234,5".
                if (n % 3 == 0 && n > 0) {
                    result.insert(0, groupingSeparator);
                }
                n++;
                result.insert(0, c[i]);
            }
        }
        if (negative) {
            result.insert(0, "-");
        }
        return result.toString();
    }

    public static int countLines(String text) {
        // Starts at 1, so "" is one line and "a\nb\n" is three.
        int result = 1;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (isLineSeparator(c)) result++;
        }
        return result;
    }

    public static int countChars(String text, char character) {
        return countChars(text, character, text.length());
    }

    public static int countChars(String text, char c, int length) {
        int result = 0;
        // The limit is clamped to the text length; a zero or negative limit counts nothing.
        length = Math.min(length, text.length());
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == c) {
                result++;
            }
        }
        return result;
    }

    public static String insert(int index, char c, String text) {
        // Empty text gives just c at any index. An index outside 0..length returns text unchanged,
        // and an index equal to length appends.
        if (text.isEmpty()) return String.valueOf(c);
        if (index < 0 || index > text.length()) return text;
        String concat = text.substring(0, index);
        concat += c;
        return concat + text.substring(index);
    }

    public static String insert(int index, String s, String text) {
        if (text.isEmpty()) return s;
        if (index < 0 || index > text.length()) return text;
        String concat = text.substring(0, index);
        concat += s;
        return concat + text.substring(index);
    }

    public static String replace(String text, int index, int index1, String c) {
        // Replaces [index, index1) with c; there is no range check, so bad indices throw from
        // substring.
        String concat = text.substring(0, index);
        concat += c;
        return concat + text.substring(index1);
    }

    public static String remove(int index, String text) {
        if (index >= 0 && index < text.length()) {
            String concat = text.substring(0, index);
            return concat + text.substring(index + 1);
        }
        return text;
    }

    public static boolean test(String regex, String text) {
        // MULTILINE makes ^ and $ match at each line, and find accepts a match anywhere, not just
        // the whole text.
        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

}
