/*
 * Carries one key's unshifted and shifted text. The label and any extra arguments given to the
 * package-private constructors are ignored, and the two-argument form leaves shifted null.
 */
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

    KeyText(String label, String normal, String shifted, String accent) {

        this.normal = normal;
        this.shifted = shifted;
    }

    KeyText(String label, String normal, String shifted) {

        this.normal = normal;
        this.shifted = shifted;
    }

    KeyText(String label, String normal) {

        this.normal = normal;
    }
}
