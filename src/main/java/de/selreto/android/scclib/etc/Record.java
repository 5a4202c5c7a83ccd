package de.selreto.android.scclib.etc;

/**
 * A licence record as the licence server sends it: device id (DID), model (MODL), licence key
 * (CKEY), salt (SLT), reference (REF), licence status (LSTATUS) and deletion flag (LOEVM).
 */
class Record {

    private String name;
    private String text;
    private String key;
    private String value;
    private long timestamp;
    private String label;
    private int count;
    private boolean flag;

    void setName(String name) {
        this.name = name;
    }

    void setText(String text) {
        this.text = text;
    }

    void setKey(String key) {
        this.key = key;
    }

    void setValue(String value) {
        this.value = value;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    void setLabel(String label) {
        this.label = label;
    }

    void setCount(int count) {
        this.count = count;
    }

    void setFlag(boolean flag) {
        this.flag = flag;
    }

    /** The licence key (CKEY). */
    String getLicenseCode() {
        return key;
    }

    /** The device id (DID) the licence was issued for. */
    String getSecret() {
        return name;
    }

    /** The salt (SLT) appended to the hashed secret. */
    String getSecretSuffix() {
        return value;
    }
}
