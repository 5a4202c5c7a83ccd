/*
 * Names each key the input layer knows and, through the abstract getText that every constant
 * overrides, describes the text that key yields. Each call builds a new KeyText from a label, an
 * unshifted string, a shifted string and up to two further strings, but KeyText keeps only the
 * unshifted and shifted ones. KeycodeKeyMap points raw keycode names at these constants, so a
 * keycode resolves to a KeyDef and then, through getText, to its text with or without shift.
 */
package app.input.keymap;

public enum KeyDef {
	/**
	 * Letters share one pattern: the uppercase letter as label, lowercase as unshifted text and
	 * uppercase as shifted text, so case comes only from the shifted slot.
	 */
	KEY_A {
		@Override
		public KeyText getText() {
			return new KeyText("A", "a", "A");
		}
	},
	KEY_B {
		@Override
		public KeyText getText() {
			return new KeyText("B", "b", "B");
		}
	},
	KEY_C {
		@Override
		public KeyText getText() {
			// The five-argument form passes two extra strings that KeyText accepts and drops, so
			// getNormal still gives "c" and getShifted "C".
			return new KeyText("C", "c", "C", "ç", "Ç");
		}
	},
	KEY_D {
		@Override
		public KeyText getText() {
			return new KeyText("D", "d", "D");
		}
	},
	KEY_E {
		@Override
		public KeyText getText() {
			// KEY_E, KEY_I, KEY_N, KEY_S, KEY_U and KEY_6 pass one extra fourth argument; it is
			// discarded, leaving only "e" and "E" observable here.
			return new KeyText("E", "e", "E", "\u0301");
		}
	},
	KEY_F {
		@Override
		public KeyText getText() {
			return new KeyText("F", "f", "F");
		}
	},
	KEY_G {
		@Override
		public KeyText getText() {
			return new KeyText("G", "g", "G");
		}
	},
	KEY_H {
		@Override
		public KeyText getText() {
			return new KeyText("H", "h", "H");
		}
	},
	KEY_I {
		@Override
		public KeyText getText() {
			return new KeyText("I", "i", "I", "\u0302");
		}
	},
	KEY_J {
		@Override
		public KeyText getText() {
			return new KeyText("J", "j", "J");
		}
	},
	KEY_K {
		@Override
		public KeyText getText() {
			return new KeyText("K", "k", "K");
		}
	},
	KEY_L {
		@Override
		public KeyText getText() {
			return new KeyText("L", "l", "L");
		}
	},
	KEY_M {
		@Override
		public KeyText getText() {
			return new KeyText("M", "m", "M");
		}
	},
	KEY_N {
		@Override
		public KeyText getText() {
			return new KeyText("N", "n", "N", "\u0303");
		}
	},
	KEY_O {
		@Override
		public KeyText getText() {
			return new KeyText("O", "o", "O");
		}
	},
	KEY_P {
		@Override
		public KeyText getText() {
			return new KeyText("P", "p", "P");
		}
	},
	KEY_Q {
		@Override
		public KeyText getText() {
			return new KeyText("Q", "q", "Q");
		}
	},
	KEY_R {
		@Override
		public KeyText getText() {
			return new KeyText("R", "r", "R");
		}
	},
	KEY_S {
		@Override
		public KeyText getText() {
			return new KeyText("S", "s", "S", "ß");
		}
	},
	KEY_T {
		@Override
		public KeyText getText() {
			return new KeyText("T", "t", "T");
		}
	},
	KEY_U {
		@Override
		public KeyText getText() {
			return new KeyText("U", "u", "U", "\u0308");
		}
	},
	KEY_V {
		@Override
		public KeyText getText() {
			return new KeyText("V", "v", "V");
		}
	},
	KEY_W {
		@Override
		public KeyText getText() {
			return new KeyText("W", "w", "W");
		}
	},
	KEY_X {
		@Override
		public KeyText getText() {
			return new KeyText("X", "x", "X");
		}
	},
	KEY_Y {
		@Override
		public KeyText getText() {
			return new KeyText("Y", "y", "Y");
		}
	},
	KEY_Z {
		@Override
		public KeyText getText() {
			return new KeyText("Z", "z", "Z");
		}
	},
	KEY_0 {
		@Override
		public KeyText getText() {
			// Top-row digits carry a symbol as shifted text, e.g. KEY_0 gives "0" unshifted and
			// ")" shifted, unlike the KEY_NUMPAD_ digits further down.
			return new KeyText("0", "0", ")");
		}
	},
	KEY_1 {
		@Override
		public KeyText getText() {
			return new KeyText("1", "1", "!");
		}
	},
	KEY_2 {
		@Override
		public KeyText getText() {
			return new KeyText("2", "2", "@");
		}
	},
	KEY_3 {
		@Override
		public KeyText getText() {
			return new KeyText("3", "3", "#");
		}
	},
	KEY_4 {
		@Override
		public KeyText getText() {
			return new KeyText("4", "4", "$");
		}
	},
	KEY_5 {
		@Override
		public KeyText getText() {
			return new KeyText("5", "5", "%");
		}
	},
	KEY_6 {
		@Override
		public KeyText getText() {
			return new KeyText("6", "6", "^", "\u0302");
		}
	},
	KEY_7 {
		@Override
		public KeyText getText() {
			return new KeyText("7", "7", "&");
		}
	},
	KEY_8 {
		@Override
		public KeyText getText() {
			return new KeyText("8", "8", "*");
		}
	},
	KEY_9 {
		@Override
		public KeyText getText() {
			return new KeyText("9", "9", "(");
		}
	},
	KEY_SPACE {
		@Override
		public KeyText getText() {
			// The shifted text is an empty string rather than a space.
			return new KeyText(" ", " ", "");
		}
	},
	KEY_ENTER {
		@Override
		public KeyText getText() {
			// The two-argument form never assigns shifted, so getShifted returns null for
			// KEY_ENTER, KEY_TAB and KEY_EQUALS, and callers must handle that.
			return new KeyText("\n", "\n");
		}
	},
	KEY_TAB {
		@Override
		public KeyText getText() {
			return new KeyText("\t", "\t");
		}
	},
	KEY_COMMA {
		@Override
		public KeyText getText() {
			return new KeyText(",", ",", "<");
		}
	},
	KEY_PERIOD {
		@Override
		public KeyText getText() {
			return new KeyText(".", ".", ">");
		}
	},
	KEY_SLASH {
		@Override
		public KeyText getText() {
			return new KeyText("/", "/", "?");
		}
	},
	KEY_GRAVE {
		@Override
		public KeyText getText() {
			// Both extra arguments are dropped, leaving "`" unshifted and "~" shifted.
			return new KeyText("`", "`", "~", "\u0300", "\u0303");
		}
	},
	KEY_MINUS {
		@Override
		public KeyText getText() {
			return new KeyText("-", "-", "_");
		}
	},
	KEY_EQUALS {
		@Override
		public KeyText getText() {
			return new KeyText("=", "=");
		}
	},
	KEY_LEFT_BRACKET {
		@Override
		public KeyText getText() {
			return new KeyText("[", "[", "{");
		}
	},
	KEY_RIGHT_BRACKET {
		@Override
		public KeyText getText() {
			return new KeyText("]", "]", "}");
		}
	},
	KEY_BACKSLASH {
		@Override
		public KeyText getText() {
			return new KeyText("\\", "\\", "|");
		}
	},
	KEY_BACKSPACE {
		@Override
		public KeyText getText() {
			// Backspace yields the same literal multi-character string in all three slots,
			// whatever the shift state, instead of a single character.
			return new KeyText("$bs", "$bs", "$bs");
		}
	},
	KEY_SEMICOLON {
		@Override
		public KeyText getText() {
			return new KeyText(";", ";", ":");
		}
	},
	KEY_APOSTROPHE {
		@Override
		public KeyText getText() {
			return new KeyText("\"", "\"", "\"");
		}
	},

	/**
	 * Numpad keys repeat one string in all three slots, so shift never changes their text;
	 * KEY_NUMPAD_0 gives "0" either way.
	 */
	KEY_NUMPAD_0 {
		@Override
		public KeyText getText() {
			return new KeyText("0", "0", "0");
		}
	},
	KEY_NUMPAD_1 {
		@Override
		public KeyText getText() {
			return new KeyText("1", "1", "1");
		}
	},
	KEY_NUMPAD_2 {
		@Override
		public KeyText getText() {
			return new KeyText("2", "2", "2");
		}
	},
	KEY_NUMPAD_3 {
		@Override
		public KeyText getText() {
			return new KeyText("3", "3", "3");
		}
	},
	KEY_NUMPAD_4 {
		@Override
		public KeyText getText() {
			return new KeyText("4", "4", "4");
		}
	},
	KEY_NUMPAD_5 {
		@Override
		public KeyText getText() {
			return new KeyText("5", "5", "5");
		}
	},
	KEY_NUMPAD_6 {
		@Override
		public KeyText getText() {
			return new KeyText("6", "6", "6");
		}
	},
	KEY_NUMPAD_7 {
		@Override
		public KeyText getText() {
			return new KeyText("7", "7", "7");
		}
	},
	KEY_NUMPAD_8 {
		@Override
		public KeyText getText() {
			return new KeyText("8", "8", "8");
		}
	},
	KEY_NUMPAD_9 {
		@Override
		public KeyText getText() {
			return new KeyText("9", "9", "9");
		}
	},

	KEY_NUMPAD_LEFT_PAREN {
		@Override
		public KeyText getText() {
			return new KeyText("(", "(", "(");
		}
	},
	KEY_NUMPAD_RIGHT_PAREN {
		@Override
		public KeyText getText() {
			return new KeyText(")", ")", ")");
		}
	},
	KEY_NUMPAD_DIVIDE {
		@Override
		public KeyText getText() {
			return new KeyText("/", "/", "/");
		}
	},
	KEY_NUMPAD_MULTIPLY {
		@Override
		public KeyText getText() {
			return new KeyText("*", "*", "*");
		}
	},
	KEY_NUMPAD_SUBTRACT {
		@Override
		public KeyText getText() {
			return new KeyText("-", "-", "-");
		}
	},
	KEY_NUMPAD_ADD {
		@Override
		public KeyText getText() {
			return new KeyText("+", "+", "+");
		}
	},
	KEY_NUMPAD_DOT {
		@Override
		public KeyText getText() {
			return new KeyText(".", ".", ".");
		}
	},
	KEY_NUMPAD_COMMA {
		@Override
		public KeyText getText() {
			return new KeyText(",", ",", ",");
		}
	},
	KEY_NUMPAD_EQUALS {
		@Override
		public KeyText getText() {
			return new KeyText("=", "=", "=");
		}
	},
	/**
	 * Unlike KEY_ENTER this uses the three-argument form, so getShifted returns "\n" instead of
	 * null.
	 */
	KEY_NUMPAD_ENTER {
		@Override
		public KeyText getText() {
			return new KeyText("\n", "\n", "\n");
		}
	},

	KEY_AT {
		@Override
		public KeyText getText() {
			return new KeyText("@", "@", "@");
		}
	},
	/**
	 * KEY_STAR and KEY_PLUS give the same text as KEY_NUMPAD_MULTIPLY and KEY_NUMPAD_ADD; which
	 * one a keycode reaches is set in KeycodeKeyMap, e.g. KEYCODE_543 gives KEY_PLUS but
	 * KEYCODE_78 gives KEY_NUMPAD_ADD.
	 */
	KEY_STAR {
		@Override
		public KeyText getText() {
			return new KeyText("*", "*", "*");
		}
	},
	KEY_POUND {
		@Override
		public KeyText getText() {
			return new KeyText("#", "#", "#");
		}
	},
	/**
	 * Unshifted gives a single quote and shifted a double quote; KeycodeKeyMap sends both
	 * KEYCODE_534 and KEYCODE_539 here.
	 */
	KEY_HIGH_COMMA {
		@Override
		public KeyText getText() {
			return new KeyText("'", "'", "\"");
		}
	},
	KEY_PLUS {
		@Override
		public KeyText getText() {
			return new KeyText("+", "+", "+");
		}
	},
	/**
	 * Escape, shift and left control hold empty text in every slot, so getNormal and getShifted
	 * return empty strings, not null, for them.
	 */
	KEY_ESCAPE {
		@Override
		public KeyText getText() {
			return new KeyText("", "", "");
		}
	},
	KEY_SHIFT {
		@Override
		public KeyText getText() {
			return new KeyText("", "", "");
		}
	},
	KEY_CTRL_LEFT {
		@Override
		public KeyText getText() {
			return new KeyText("", "", "");
		}
	};

	/**
	 * Abstract, so every constant must supply its own body or the enum will not compile; the
	 * KeyText is rebuilt on each call rather than cached.
	 */
	public abstract KeyText getText();
}
