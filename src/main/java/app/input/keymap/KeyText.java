package app.input.keymap;

public class KeyText {
    private String normal;
    private String shifted;

    KeyText(String label, String normal, String shifted, String accent, String shiftedAccent) {
        this.normal = normal;
        this.shifted = shifted;
    }

    public String getNormal() {
        return normal;
    }

    public String getShifted() {
        return shifted;
    }

    KeyText(String count, String ch, String ch2, String c) {

        this.normal = ch;
        this.shifted = ch2;
    }

    KeyText(String count, String ch, String ch2) {

        this.normal = ch;
        this.shifted = ch2;
    }

    /**
     * Leaves shifted null, so getShifted returns null for keys built this way, such as KEY_ENTER.
     */
    KeyText(String count, String ch) {

        this.normal = ch;
    }
}
