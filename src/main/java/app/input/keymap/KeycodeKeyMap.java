/*
 * Maps the keycode names also used by KeycodeCharMap to KeyDef constants, so a keycode leads to a
 * key whose getText supplies its unshifted and shifted strings. The mapping is many-to-one:
 * KEYCODE_42 and KEYCODE_54 both give KEY_SHIFT, and KEYCODE_43, 86, 592 and 624 all give
 * KEY_BACKSLASH. The two enums do not hold the same set of names: KEYCODE_537 and KEYCODE_561
 * appear only here, while KEYCODE_63 and KEYCODE_127 appear only in KeycodeCharMap.
 */
package app.input.keymap;

public enum KeycodeKeyMap {
    /**
     * This map and KeycodeCharMap are separate. KEYCODE_26 gives KEY_LEFT_BRACKET here but '('
     * there. Edit both when a key changes.
     */
    KEYCODE_1(KeyDef.KEY_ESCAPE),
    KEYCODE_2(KeyDef.KEY_1),
    KEYCODE_3(KeyDef.KEY_2),

    KEYCODE_4(KeyDef.KEY_3),
    KEYCODE_5(KeyDef.KEY_4),
    KEYCODE_6(KeyDef.KEY_5),

    KEYCODE_7(KeyDef.KEY_6),
    KEYCODE_8(KeyDef.KEY_7),
    KEYCODE_9(KeyDef.KEY_8),
    KEYCODE_10(KeyDef.KEY_9),
    KEYCODE_11(KeyDef.KEY_0),
    KEYCODE_12(KeyDef.KEY_MINUS),
    KEYCODE_13(KeyDef.KEY_EQUALS),
    KEYCODE_14(KeyDef.KEY_BACKSPACE),
    KEYCODE_15(KeyDef.KEY_TAB),
    KEYCODE_16(KeyDef.KEY_Q),
    KEYCODE_17(KeyDef.KEY_W),
    KEYCODE_18(KeyDef.KEY_E),
    KEYCODE_19(KeyDef.KEY_R),
    KEYCODE_20(KeyDef.KEY_T),
    KEYCODE_21(KeyDef.KEY_Y),
    KEYCODE_22(KeyDef.KEY_U),
    KEYCODE_23(KeyDef.KEY_I),
    KEYCODE_24(KeyDef.KEY_O),
    KEYCODE_25(KeyDef.KEY_P),
    KEYCODE_26(KeyDef.KEY_LEFT_BRACKET),
    KEYCODE_27(KeyDef.KEY_RIGHT_BRACKET),
    KEYCODE_28(KeyDef.KEY_ENTER),
    KEYCODE_29(KeyDef.KEY_CTRL_LEFT),
    KEYCODE_30(KeyDef.KEY_A),
    KEYCODE_31(KeyDef.KEY_S),
    KEYCODE_32(KeyDef.KEY_D),
    KEYCODE_33(KeyDef.KEY_F),
    KEYCODE_34(KeyDef.KEY_G),
    KEYCODE_35(KeyDef.KEY_H),
    KEYCODE_36(KeyDef.KEY_J),
    KEYCODE_37(KeyDef.KEY_K),
    KEYCODE_38(KeyDef.KEY_L),
    KEYCODE_39(KeyDef.KEY_SEMICOLON),
    KEYCODE_40(KeyDef.KEY_APOSTROPHE),
    KEYCODE_41(KeyDef.KEY_GRAVE),
    KEYCODE_42(KeyDef.KEY_SHIFT),
    KEYCODE_43(KeyDef.KEY_BACKSLASH),
    KEYCODE_44(KeyDef.KEY_Z),
    KEYCODE_45(KeyDef.KEY_X),
    KEYCODE_46(KeyDef.KEY_C),
    KEYCODE_47(KeyDef.KEY_V),
    KEYCODE_48(KeyDef.KEY_B),
    KEYCODE_49(KeyDef.KEY_N),
    KEYCODE_50(KeyDef.KEY_M),
    KEYCODE_51(KeyDef.KEY_COMMA),
    KEYCODE_52(KeyDef.KEY_PERIOD),
    KEYCODE_53(KeyDef.KEY_SLASH),
    KEYCODE_54(KeyDef.KEY_SHIFT),
    /**
     * KEYCODE_55 and KEYCODE_227 both land on the numpad multiply key, which gives "*" whether or
     * not shift is held.
     */
    KEYCODE_55(KeyDef.KEY_NUMPAD_MULTIPLY),
    KEYCODE_57(KeyDef.KEY_SPACE),

    KEYCODE_71(KeyDef.KEY_NUMPAD_7),
    KEYCODE_72(KeyDef.KEY_NUMPAD_8),
    KEYCODE_73(KeyDef.KEY_NUMPAD_9),
    KEYCODE_74(KeyDef.KEY_NUMPAD_SUBTRACT),
    KEYCODE_75(KeyDef.KEY_NUMPAD_4),
    KEYCODE_76(KeyDef.KEY_NUMPAD_5),
    KEYCODE_77(KeyDef.KEY_NUMPAD_6),
    KEYCODE_78(KeyDef.KEY_NUMPAD_ADD),
    KEYCODE_79(KeyDef.KEY_NUMPAD_1),
    KEYCODE_80(KeyDef.KEY_NUMPAD_2),
    KEYCODE_81(KeyDef.KEY_NUMPAD_3),
    KEYCODE_82(KeyDef.KEY_NUMPAD_0),
    KEYCODE_83(KeyDef.KEY_NUMPAD_DOT),
    KEYCODE_86(KeyDef.KEY_BACKSLASH),
    /**
     * KEYCODE_95 and KEYCODE_121 both resolve to KEY_NUMPAD_COMMA.
     */
    KEYCODE_95(KeyDef.KEY_NUMPAD_COMMA),
    KEYCODE_96(KeyDef.KEY_NUMPAD_ENTER),
    KEYCODE_98(KeyDef.KEY_NUMPAD_DIVIDE),
    // numpad
    KEYCODE_117(KeyDef.KEY_NUMPAD_EQUALS),
    KEYCODE_121(KeyDef.KEY_NUMPAD_COMMA),

    KEYCODE_179(KeyDef.KEY_NUMPAD_LEFT_PAREN),
    KEYCODE_180(KeyDef.KEY_NUMPAD_RIGHT_PAREN),

    KEYCODE_545(KeyDef.KEY_MINUS),

    // MULTI
    KEYCODE_537(KeyDef.KEY_5),
    KEYCODE_538(KeyDef.KEY_7),
    /**
     * Symbol codes map back to the key that produces the symbol when shifted: KEYCODE_533 gives
     * KEY_1, whose shifted text is "!", matching '!' for the same code in KeycodeCharMap.
     */
    KEYCODE_533(KeyDef.KEY_1),
    /**
     * The parenthesis codes go to numpad keys, whose shifted text equals the unshifted, so "(" and
     * ")" come out whether or not shift is reported.
     */
    KEYCODE_540(KeyDef.KEY_NUMPAD_LEFT_PAREN),
    KEYCODE_541(KeyDef.KEY_NUMPAD_RIGHT_PAREN),
    KEYCODE_558(KeyDef.KEY_SEMICOLON),
    KEYCODE_559(KeyDef.KEY_SEMICOLON),
    KEYCODE_591(KeyDef.KEY_LEFT_BRACKET),
    KEYCODE_623(KeyDef.KEY_LEFT_BRACKET),
    KEYCODE_593(KeyDef.KEY_RIGHT_BRACKET),
    KEYCODE_625(KeyDef.KEY_RIGHT_BRACKET),
    KEYCODE_624(KeyDef.KEY_BACKSLASH),
    KEYCODE_592(KeyDef.KEY_BACKSLASH),
    KEYCODE_227(KeyDef.KEY_NUMPAD_MULTIPLY),
    KEYCODE_536(KeyDef.KEY_4),
    KEYCODE_543(KeyDef.KEY_PLUS),   //Plus
    KEYCODE_561(KeyDef.KEY_EQUALS),
    KEYCODE_595(KeyDef.KEY_MINUS),

    KEYCODE_215(KeyDef.KEY_AT),
    KEYCODE_228(KeyDef.KEY_POUND),
    /**
     * Both codes reach KEY_HIGH_COMMA; KeycodeCharMap gives 534 a double quote and 539 a single
     * quote, which are that key's shifted and unshifted text.
     */
    KEYCODE_534(KeyDef.KEY_HIGH_COMMA),
    KEYCODE_539(KeyDef.KEY_HIGH_COMMA)

    ;

    KeyDef key;

    KeycodeKeyMap(KeyDef key) {
        this.key = key;
    }

    /**
     * Returns the KeyDef fixed at construction; its getText gives the strings for this keycode.
     */
    public KeyDef getKey() {
        return key;
    }
}
