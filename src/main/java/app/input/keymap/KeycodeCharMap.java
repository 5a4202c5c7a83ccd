/*
 * Pairs each keycode name with the character it types, stored as an int so that entries without a
 * printable character can hold 0 or a negative value instead. The numeric suffix is the keycode,
 * not the character: KEYCODE_2 holds '1' and KEYCODE_11 holds '0'.
 */
package app.input.keymap;

public enum KeycodeCharMap {
	KEYCODE_1(0),
	KEYCODE_2('1'),
	KEYCODE_3('2'),
	KEYCODE_4('3'),
	KEYCODE_5('4'),
	KEYCODE_6('5'),
	KEYCODE_7('6'),
	KEYCODE_8('7'),
	KEYCODE_9('8'),
	KEYCODE_10('9'),
	KEYCODE_11('0'),
	KEYCODE_12('-'),
	KEYCODE_13('='),
	KEYCODE_14(-5),
	KEYCODE_15(0),
	KEYCODE_16('q'),
	KEYCODE_17('w'),
	KEYCODE_18('e'),
	KEYCODE_19('r'),
	KEYCODE_20('t'),
	KEYCODE_21('y'),
	KEYCODE_22('u'),
	KEYCODE_23('i'),
	KEYCODE_24('o'),
	KEYCODE_25('p'),
	KEYCODE_26('('),
	KEYCODE_27(')'),
	KEYCODE_28('\n'),
	KEYCODE_29(0),
	KEYCODE_30('a'),
	KEYCODE_31('s'),
	KEYCODE_32('d'),
	KEYCODE_33('f'),
	KEYCODE_34('g'),
	KEYCODE_35('h'),
	KEYCODE_36('j'),
	KEYCODE_37('k'),
	KEYCODE_38('l'),
	KEYCODE_39(';'),
	KEYCODE_40('´'),
	KEYCODE_41('`'),
	KEYCODE_42(-1),
	KEYCODE_43('#'),
	KEYCODE_44('z'),
	KEYCODE_45('x'),
	KEYCODE_46('c'),
	KEYCODE_47('v'),
	KEYCODE_48('b'),
	KEYCODE_49('n'),
	KEYCODE_50('m'),
	KEYCODE_51(','),
	KEYCODE_52('.'),
	KEYCODE_53('/'),
	KEYCODE_54(-1),
	KEYCODE_55('*'),
	KEYCODE_57(' '),

	KEYCODE_63('?'),

	KEYCODE_71('7'),
	KEYCODE_72('8'),
	KEYCODE_73('9'),
	KEYCODE_74('-'),
	KEYCODE_75('4'),
	KEYCODE_76('5'),
	KEYCODE_77('6'),
	KEYCODE_78('+'),
	KEYCODE_79('1'),
	KEYCODE_80('2'),
	KEYCODE_81('3'),
	KEYCODE_82('0'),
	KEYCODE_83('.'),
	KEYCODE_86('\''),
	KEYCODE_95(','),
	KEYCODE_96('\n'),
	KEYCODE_98('/'),
	// numpad
	KEYCODE_117('='),
	KEYCODE_121(','),
	KEYCODE_179('('),
	KEYCODE_180(')'),

	/**
	 * Codes from 533 up hold symbols that KeycodeKeyMap resolves to a base key, e.g. 533 gives '!'
	 * here and KEY_1 there.
	 */
	KEYCODE_533('!'),
	KEYCODE_215('@'),

	KEYCODE_536('$'),
	KEYCODE_228('#'),
	KEYCODE_594('^'),
	KEYCODE_538('&'),
	KEYCODE_227('*'),
	KEYCODE_540('('),
	KEYCODE_541(')'),
	KEYCODE_595('_'),
	KEYCODE_543('+'),
	KEYCODE_591('['),
	KEYCODE_593(']'),
	KEYCODE_623('{'),
	KEYCODE_625('}'),
	KEYCODE_592('\\'),
	KEYCODE_624('|'),

	KEYCODE_559(';'),
	KEYCODE_558(':'),
	KEYCODE_539('\''),
	KEYCODE_534('"'),
	KEYCODE_596('`'),
	KEYCODE_626('~'),
	KEYCODE_127(-1),
	KEYCODE_545('-'),
	KEYCODE_563('?')
    ;

	int code;

	/**
	 * Char literals widen to int here, so '1' is stored as 49 and '\n' as 10.
	 */
	KeycodeCharMap(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
