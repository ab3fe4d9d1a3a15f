/*
 * Validates JSON syntax without building values; the only state is position, which each helper
 * advances past what it accepts, and every rejection is the same exception from OAuthValidator.
 * parseValue skips no whitespace around its value, so checking a whole text takes skipWhitespace,
 * parseValue(0), skipWhitespace and then isAtEnd.
 */
package app.json;

import app.account.OAuthValidator;

import org.json.JSONException;

/**
 * Strict JSON syntax check (RFC 8259): no comments, single quotes, unquoted names, trailing
 * commas, leading zeros or non-JSON literals, which org.json would otherwise accept.
 */
public final class StrictJsonParser {
    public final String text;
    public int position;

    public StrictJsonParser(String text) {
        this.text = text;
    }

    /** Skips JSON whitespace. */
    public final void skipWhitespace() {
        while (position < text.length() && " \t\n\r".indexOf(text.charAt(position)) >= 0) {
            position++;
        }
    }

    /** True once every character has been consumed. */
    public final boolean isAtEnd() {
        return position == text.length();
    }

    /** Parses one value at the given depth; a depth past 64 fails. */
    public final void parseValue(int depth) throws JSONException {
        // Each container adds one level, so [[1]] checks the 1 at depth 2; running out of text
        // where a value is due also throws.
        if (depth > 64 || position >= text.length()) {
            throw OAuthValidator.strictJsonException();
        }
        char c = text.charAt(position);
        if (c == '{' || c == '[') {
            char close = c == '{' ? '}' : ']';
            position++;
            skipWhitespace();
            // An empty container closes at once; otherwise a member is required, so [,] fails.
            if (peek() == close) {
                position++;
                return;
            }
            while (true) {
                if (c == '{') {
                    if (peek() != '"') {
                        throw OAuthValidator.strictJsonException();
                    }
                    string();
                    skipWhitespace();
                    expect(':');
                    skipWhitespace();
                }
                parseValue(depth + 1);
                skipWhitespace();
                // At end of text peek returns '\0', which is neither close nor a comma, so an
                // unclosed container throws here.
                char next = peek();
                position++;
                if (next == close) {
                    return;
                }
                if (next != ',') {
                    throw OAuthValidator.strictJsonException();
                }
                // A trailing comma fails on the next pass: ']' starts no value, and '}' is not a
                // quoted name.
                skipWhitespace();
            }
        } else if (c == '"') {
            string();
        } else if (c == '-' || OAuthValidator.isAsciiDigit(c)) {
            number();
        } else if (!literal("true") && !literal("false") && !literal("null")) {
            throw OAuthValidator.strictJsonException();
        }
    }

    private char peek() {
        return position < text.length() ? text.charAt(position) : '\0';
    }

    private void expect(char c) throws JSONException {
        if (peek() != c) {
            throw OAuthValidator.strictJsonException();
        }
        position++;
    }

    private boolean literal(String word) {
        if (text.startsWith(word, position)) {
            position += word.length();
            return true;
        }
        return false;
    }

    private void string() throws JSONException {
        position++;
        while (position < text.length()) {
            char c = text.charAt(position++);
            if (c == '"') {
                return;
            }
            // A raw control character below 0x20 breaks out to the final throw, as does text
            // ending before the closing quote.
            if (c < 0x20) {
                break;
            }
            if (c == '\\') {
                char escape = peek();
                position++;
                if (escape == 'u') {
                    for (int k = 0; k < 4; k++, position++) {
                        if ("0123456789abcdefABCDEF".indexOf(peek()) < 0) {
                            throw OAuthValidator.strictJsonException();
                        }
                    }
                } else if ("\"\\/bfnrt".indexOf(escape) < 0 || escape == '\0') {
                    throw OAuthValidator.strictJsonException();
                }
            }
        }
        throw OAuthValidator.strictJsonException();
    }

    private void number() throws JSONException {
        if (peek() == '-') {
            position++;
        }
        // A leading 0 stands alone, so in 012 only the 0 is consumed and the 1 fails the enclosing
        // check.
        if (peek() == '0') {
            position++;
        } else if (!digits()) {
            throw OAuthValidator.strictJsonException();
        }
        // Fraction and exponent each need a digit: 1. and 1e+ fail, 1.5E-3 passes.
        if (peek() == '.') {
            position++;
            if (!digits()) {
                throw OAuthValidator.strictJsonException();
            }
        }
        if (peek() == 'e' || peek() == 'E') {
            position++;
            if (peek() == '+' || peek() == '-') {
                position++;
            }
            if (!digits()) {
                throw OAuthValidator.strictJsonException();
            }
        }
    }

    private boolean digits() {
        int start = position;
        while (OAuthValidator.isAsciiDigit(peek())) {
            position++;
        }
        return position > start;
    }
}
