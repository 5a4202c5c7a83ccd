/*
 * Talks to the licence server through form-encoded HTTPS POSTs and keeps the licence state in the
 * SharedPreferences file AV45NC9VL. registerUser stores the user name and may chain into
 * fetchOrder. fetchOrder parses the XML order record, stores it through saveLicense and confirms
 * it with addGiftCode. checkLicense re-verifies online and can trigger fetchOrder too, and
 * verifyLicense checks offline that the stored hash still matches this device. Every request
 * carries the same device identity fields, and the other methods read the user name that
 * registerUser stores.
 */
package de.selreto.android.scclib.etc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import app.remote.LicensingCallbacks;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class LicenseClient {

    /**
     * Read once per instance and sent as "version" in every request.
     */
    private final String appVersion = SC.getVersion();
    private Context context;
    private String baseUrl;


    LicenseClient(Context c) {
        context = c;
        // Debuggable builds use a different endpoint path than release builds; the system property
        // read below overrides either choice.
        if ((c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            baseUrl = "https://www.license-server.example/avnc/lctst/";
        else
            baseUrl = "https://www.license-server.example/avnc/lcsvs/";
        // The licence server's address can be pointed elsewhere, e.g. at a test server.
        baseUrl = System.getProperty("avnc.license.url", baseUrl);

    }


    // Drops the stored license for one blocked user/device combination
    private void clearStoredLicense(SharedPreferences sp) {
        // Both strings are built from char arrays and compared with the stored user name and the
        // serial-based device id. Only when both match are the three licence keys removed, and
        // verifyLicense then reports denied.
        char deviceIdChars[] = { 0x36, 0x37, 0x31, 0x41, 0x30, 0x32, 0x43, 0x44, 0x2D, 0x32, 0x39, 0x32, 0x38, 0x2D, 0x33, 0x32, 0x41, 0x37, 0x2D, 0x39, 0x34, 0x38, 0x41, 0x2D, 0x43, 0x46, 0x45, 0x39, 0x34, 0x42, 0x36, 0x46, 0x46, 0x31, 0x30, 0x31 };

        char userNameChars[] = { 0x75, 0x73, 0x65, 0x72, 0x40, 0x6d, 0x61, 0x69, 0x6c, 0x2e, 0x65, 0x78, 0x61, 0x6d, 0x70, 0x6c, 0x65 };


        if (getUserName().equals(String.valueOf(userNameChars)) && getSerialDeviceId().equals(String.valueOf(deviceIdChars))) {
            SharedPreferences.Editor e = sp.edit();
            e.remove("FU4F4N8B");
            e.remove("DD9087TR");
            e.remove("LB434trE");
            e.apply();
        }

    }


    /**
     * Writes three values. FU4F4N8B holds the licence code in Base64. DD9087TR holds the MD5 hex
     * of the serial device id plus the code, which is exactly what verifyLicense recomputes.
     * LB434trE holds the MD5 hex of the secret's SHA-1 plus its suffix.
     */
    private void saveLicense(Record rec) throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance("MD5");
        SharedPreferences sp = getPreferences(context, "AV45NC9VL");
        SharedPreferences.Editor e = sp.edit();
        e.putString("FU4F4N8B", Base64.encodeToString(rec.getLicenseCode().getBytes(), Base64.DEFAULT));
        byte[] bytesOfMessage = (getSerialDeviceId() + rec.getLicenseCode()).getBytes(StandardCharsets.UTF_8);
        md.update(bytesOfMessage, 0, bytesOfMessage.length);
        // The signum 1 keeps the digest positive, and toString(16) drops leading zeros, so the hex
        // can be shorter than 32 characters. verifyLicense builds its value the same way, so the
        // two must stay in step.
        e.putString("DD9087TR", new BigInteger(1, md.digest()).toString(16));

        String number = sha1Hex(rec.getSecret()) + rec.getSecretSuffix();
        md.reset();
        bytesOfMessage = number.getBytes();
        md.update(bytesOfMessage, 0, number.length());
        e.putString("LB434trE", new BigInteger(1, md.digest()).toString(16));
        e.apply();
    }


    /**
     * Builds upper-case hex with two digits per byte, which gives 40 characters for SHA-1. Unlike
     * the BigInteger form, leading zeros are kept.
     */
    private static String sha1Hex(String str) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] hash = digest.digest((str).getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte b : hash) builder.append(String.format("%02X", b));
        return builder.toString();
    }


    private String getUserName() {
        SharedPreferences sp = getPreferences(context, "AV45NC9VL");
        // With no name stored, a fixed Base64 default is decoded instead, so this never returns
        // null.
        return new String(Base64.decode(sp.getString("A3NTN4M3", "TlVMTA=="), Base64.DEFAULT));
    }


    @SuppressLint("HardwareIds")
    private String getSerialDeviceId() {
        // Builds a name-based (MD5) UUID from fixed prefixes and Build.SERIAL and upper-cases it.
        // The same device therefore gets the same id on every call, and this is the id bound into
        // the stored licence hash.
        String clearDeviceId = "2BF3725C869AB13F" + Build.SERIAL;
        String anotherUUID =
                UUID.nameUUIDFromBytes(("A7C376CB184A752D" + "android_id" + clearDeviceId).getBytes()).toString();
        return anotherUUID.toUpperCase();
    }


    @SuppressLint("HardwareIds")
    private String getAndroidDeviceId() {
        // Mixes ANDROID_ID and Build.SERIAL into another name-based UUID. On SDK levels above
        // O_MR1 requests send it as vcode, with the serial-based id as ocode.
        String clearDeviceId =
                "A7C376CB184A752D" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                        + "2BF3725C869AB13F" + Build.SERIAL;
        String anotherUUID = UUID.nameUUIDFromBytes(clearDeviceId.getBytes()).toString();
        return anotherUUID.toUpperCase();
    }


    /**
     * Creates a random upper-case UUID on first use and stores it, so later calls return the same
     * value until the preferences are cleared.
     */
    private String getInstallId() {
        SharedPreferences sp = getPreferences(context, "AV45NC9VL");
        String installId = sp.getString("KN5T1D8", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString().toUpperCase();
            SharedPreferences.Editor e = sp.edit();
            e.putString("KN5T1D8", installId);
            e.apply();
        }
        return installId;
    }


    /**
     * Joins URL-encoded key=value pairs with '&'. For example, {unam: "a b"} gives "unam=a+b".
     * Pair order follows the HashMap, so it is not fixed.
     */
    private String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder build = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                build.append("&");
            }
            String key = URLEncoder.encode(e.getKey(), "UTF-8");
            String value = URLEncoder.encode(e.getValue(), "UTF-8");
            build.append(key);
            build.append("=");
            build.append(value);
        }
        return build.toString();
    }


    /**
     * On N and above the file lives in device-protected storage. The move from normal storage is
     * tried on every call, and a failed move only logs a warning before the device-protected file
     * is read anyway.
     */
    private SharedPreferences getPreferences(Context context, String fileName) {
        Context deContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deContext = context.createDeviceProtectedStorageContext();
            if (!deContext.moveSharedPreferencesFrom(context, fileName)) {
                Log.w("ALPHA_VNC", "Failed to migrate shared preferences.");
            }
        }
        return deContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }


    private String getXmlText(String tag, Element element)
    {
        // Takes the text of the first child of the first element with this tag, and returns null
        // when that element is empty. A missing tag makes item(0) return null, and the chained
        // call then throws.
        NodeList nl = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = null;
        if (nl.getLength() > 0)
            node = nl.item(0);
        return node != null ? node.getNodeValue() : null;
    }


    private Record parseRecord(String xml) throws IOException, ParserConfigurationException, SAXException
    {

        InputSource is = new InputSource(new StringReader(xml));

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        doc.getDocumentElement().normalize();

        Record gc = null;
        // The first child of the document must be the record element. If it is a non-element node,
        // null is returned and saveLicense gets null.
        Node node = doc.getFirstChild();
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
            gc = new Record();
            Element e = (Element) node;

            gc.setName(getXmlText("DID", e));
            gc.setText(getXmlText("MODL", e));
            gc.setKey(getXmlText("CKEY", e));
            gc.setValue(getXmlText("SLT", e));
            // The timestamp is the local time of parsing, not a value sent by the server.
            gc.setTimestamp(System.currentTimeMillis());
            gc.setLabel(getXmlText("REF", e));
            // LSTATUS must be numeric; other text throws NumberFormatException out to the caller.
            gc.setCount(Integer.valueOf(getXmlText("LSTATUS", e)));
            final String myString = getXmlText("LOEVM", e);
            // The flag is true only when LOEVM is exactly "X".
            gc.setFlag("X".equals(myString));

        }
        return gc;
    }


    /**
     * Reports an order to the server with lstatus set to type. It returns 0 only when the body is
     * exactly "OK", -2 for any other body and -8 for a non-200 status.
     */
    private int addGiftCode(int type, String orderId) throws IOException
    {
        URL url = new URL(baseUrl + "wsaddgc2.php");

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setReadTimeout(15000); //milliseconds
        conn.setConnectTimeout(15000); // milliseconds
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        Map<String, String> vals = new HashMap<>();
        vals.put("user", "licuser");
        vals.put("version", appVersion);
        vals.put("unam", getUserName());
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){
            vals.put("vcode", getAndroidDeviceId());
            vals.put("ocode", getSerialDeviceId());
        } else {
            vals.put("vcode", getSerialDeviceId());
        }
        vals.put("lstatus", String.valueOf(type));
        vals.put("orderid", String.valueOf(orderId));
        vals.put("instid", getInstallId());
        vals.put("modl", Build.BRAND + " " + Build.MODEL + " " + Build.DEVICE);
        vals.put("vers", Build.VERSION.RELEASE.replace(" ",""));

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(buildQuery(vals));
        writer.flush();
        writer.close();
        os.close();

        int rCode = conn.getResponseCode();
        if (rCode == HttpURLConnection.HTTP_OK) {

            InputStream is = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String read = reader.readLine();
            StringBuilder buffer = new StringBuilder(read);

            // Lines are joined without separators, so an "OK" followed by a line break still
            // matches exactly.
            while ((read = reader.readLine()) != null) {
                buffer.append(read);
            }
            read = buffer.toString();

            if ("OK".equals(read)) {
                return 0;
            }
            return -2;

        } else {
            Log.e("SENDc", "ServerResponse is: " + conn.getResponseMessage());
            return -8;
        }
    }


    /**
     * Runs clearStoredLicense first, then returns -1 without a request if no user name is stored.
     * A 200 reply of "OK" returns 0. Any other 200 body removes the three licence keys and returns
     * -9. A non-200 status or any exception returns -1 and leaves the licence untouched.
     */
    int checkLicense() {

        SharedPreferences sp = getPreferences(context, "AV45NC9VL");

        clearStoredLicense(sp);

        String userName = sp.getString("A3NTN4M3", null);

        if (userName == null) {
            return -1;
        }

        try {

            // SDK levels above O_MR1 use a different script because those requests carry both
            // vcode and ocode.
            URL url = Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1
                            ? new URL(baseUrl + "wswrfy11.php")
                            : new URL(baseUrl + "wswrfy2.php");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(15000); //milliseconds
            conn.setConnectTimeout(15000); // milliseconds
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            Map<String, String> vals = new HashMap<>();
            vals.put("unam", getUserName());
            vals.put("user", "licuser");
            vals.put("version", appVersion);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){
                vals.put("vcode", getAndroidDeviceId());
                vals.put("ocode", getSerialDeviceId());
            } else {
                vals.put("vcode", getSerialDeviceId());
            }
            vals.put("instid", getInstallId());
            vals.put("modl", Build.BRAND + " " + Build.MODEL + " " + Build.DEVICE);
            vals.put("vers", Build.VERSION.RELEASE.replace(" ",""));

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(buildQuery(vals));
            writer.flush();
            writer.close();
            os.close();

            int rCode = conn.getResponseCode();
            if (rCode == HttpURLConnection.HTTP_OK) {

                InputStream is = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String read = reader.readLine();
                StringBuilder buffer = new StringBuilder(read);

                while ((read = reader.readLine()) != null) {
                    buffer.append(read);
                }

                String purpose = buffer.toString();
                // A "DIDCH" reply carries an order id after '='. For example, "DIDCH=123" gives
                // idx 5 and id "123"; with no '=' idx is -1 and the whole body is used as the id.
                if (purpose.startsWith("DIDCH")) {
                    int idx = purpose.indexOf("=");
                    // The result of fetchOrder is ignored and the reply then counts as "OK".
                    // Exceptions from it reach the catch below and give -1.
                    fetchOrder(purpose.substring(idx+1));
                    buffer = new StringBuilder();
                    buffer.append("OK");
                }

                if(!"OK".equals(buffer.toString())) {
                    SharedPreferences.Editor e = sp.edit();
                    e.remove("FU4F4N8B");
                    e.remove("DD9087TR");
                    e.remove("LB434trE");
                    e.apply();
                    return -9;
                }
                return 0;
            }
        } catch (Exception e) {
            // ignore
        }
        return -1;
    }


    /**
     * Asks for the order record. "NOT_FOUND" gives -7. Any other 200 body is parsed as XML, stored
     * through saveLicense and then confirmed with addGiftCode(1, orderId), whose code is returned.
     * The licence is stored before the confirmation, so a failed confirmation still leaves it in
     * place.
     */
    int fetchOrder(String orderId) throws IOException, NoSuchAlgorithmException, ParserConfigurationException, SAXException {
        URL url = new URL(baseUrl + "wsgetdt.php");

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setReadTimeout(15000); //milliseconds
        conn.setConnectTimeout(15000); // milliseconds
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        Map<String, String> vals = new HashMap<>();
        vals.put("user", "licuser");
        vals.put("unam", getUserName());
        vals.put("version", appVersion);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){
            vals.put("vcode", getAndroidDeviceId());
            vals.put("ocode", getSerialDeviceId());
        } else {
            vals.put("vcode", getSerialDeviceId());
        }
        vals.put("orderid", orderId);
        vals.put("instid", getInstallId());

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(buildQuery(vals));
        writer.flush();
        writer.close();
        os.close();

        int rCode = conn.getResponseCode();
        if (rCode == HttpURLConnection.HTTP_OK) {

            InputStream is = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String read = reader.readLine();
            StringBuilder buffer = new StringBuilder(read);

            while ((read = reader.readLine()) != null) {
                buffer.append(read);
            }
            read = buffer.toString();

            if ("NOT_FOUND".equals(read)) {
                return -7;
            }
            saveLicense(parseRecord(read));
            return addGiftCode(1, orderId);

        } else
            Log.e("CREATE", "ServerResponse is: " + conn.getResponseMessage());
        // Only reached after a non-200 status, because the 200 branch always returns or throws.
        return -8;
    }


    /**
     * Works offline and makes exactly one callback per call. A true TH15VCR4C flag gives onExpired
     * even when a licence is stored. A missing hash or code gives onDenied. Otherwise the MD5 from
     * saveLicense is recomputed and compared.
     */
    void verifyLicense(LicensingCallbacks clb) throws RemoteException {

        SharedPreferences sp = getPreferences(context, "AV45NC9VL");
        String storedHash = sp.getString("DD9087TR", null);
        String storedCode = sp.getString("FU4F4N8B", null);

        boolean expired = sp.getBoolean("TH15VCR4C", false);

        if (expired) {
            clb.onExpired();
            return;
        }

        if (storedHash == null || storedCode == null) {
            clb.onDenied();
            return;
        }

        storedCode = new String(Base64.decode(storedCode, Base64.DEFAULT));

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Uses the serial-based id on every SDK level, matching saveLicense; the
            // ANDROID_ID-based id is never part of the hash.
            byte[] bytesOfMess = (getSerialDeviceId()+storedCode).getBytes(StandardCharsets.UTF_8);
            md.update(bytesOfMess, 0, bytesOfMess.length);
            if (storedHash.equals(new BigInteger(1, md.digest()).toString(16)))
                clb.onLicensed();
            else
                clb.onDenied();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            clb.onDenied();
        }
    }


    /**
     * -8 = service not available
     * -7 = not found
     * -6 = wrong voucher code
     * -2 = transmission error
     * 0 = register OK
     * 4 = existing order fetched
     */
    int registerUser(String usrName) throws IOException, IllegalAccessException {

        // The name is stored in Base64 before the request, so it stays even when the request
        // fails, and the other methods read it back through getUserName.
        SharedPreferences sp = getPreferences(context, "AV45NC9VL");
        SharedPreferences.Editor e = sp.edit();
        e.putString("A3NTN4M3", Base64.encodeToString(usrName.getBytes(), Base64.DEFAULT));
        e.apply();

        URL url = android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1
                ? new URL(baseUrl + "wsuadd11.php")
                : new URL(baseUrl + "wsuadd.php");
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setReadTimeout(15000); // milliseconds
        conn.setConnectTimeout(15000); //milliseconds
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        Map<String, String> vals = new HashMap<>();
        vals.put("user", "licuser");
        vals.put("unam", usrName);
        vals.put("version", appVersion);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){
            vals.put("vcode", getAndroidDeviceId());
            vals.put("ocode", getSerialDeviceId());
        } else {
            vals.put("vcode", getSerialDeviceId());
        }
        vals.put("modl", Build.BRAND + " " + Build.MODEL + " " + Build.DEVICE);
        vals.put("vers", Build.VERSION.RELEASE.replace(" ",""));
        vals.put("instid", getInstallId());

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(buildQuery(vals));
        writer.flush();
        writer.close();
        os.close();

        int rCode = conn.getResponseCode();
        if (rCode == HttpURLConnection.HTTP_OK) {

            InputStream is = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String read = reader.readLine();
            StringBuilder buffer = new StringBuilder(read);

            while ((read = reader.readLine()) != null) {
                buffer.append(read);
            }

            read = buffer.toString();

            // The order id follows '=' as in checkLicense. When fetchOrder returns 0 the order was
            // stored and confirmed, and this becomes 4 so callers can tell it from a plain "OK"
            // registration. -7, -8 and -2 pass through unchanged.
            if (read.startsWith("EXISTING")) {
                int idx = read.indexOf("=");
                String orderId = read.substring(idx+1);
                try {
                    rCode = fetchOrder(orderId);
                    return rCode == 0 ? 4 : rCode;
                } catch (NoSuchAlgorithmException | ParserConfigurationException | SAXException ex) {
                    ex.printStackTrace();
                    return -2;
                }
            } else if ("INVALID".equals(read)) {
                return -6;
            } else if ("UNAVAILABLE".equals(read)) {
                return -8;
            } else if ("MORE".equals(read)) {
                try {
                    rCode = fetchOrder("INTERNAL");
                    return rCode == 0 ? 4 : rCode;
                } catch (NoSuchAlgorithmException | ParserConfigurationException | SAXException ex) {
                    ex.printStackTrace();
                    return -2;
                }
            } else if ("OK".equals(read)) {
                return 0;
            } else return -2;
        } else {
            // Callers see a non-200 status as an exception rather than a code; LicenseCheckTask2
            // maps it to -2.
            throw new IllegalAccessException("Internal server error");
        }
    }


    /**
     * With no user name stored, returns status -3 and sends nothing. The reply is read as a
     * two-character state at indexes 7–8 and a day count from index 11. For example,
     * "STATUS=OK::30" gives state "OK" and 30 days. "TT" gives -6. "OK" removes the licence keys
     * and returns 0 with the days, or 0 days if that part does not parse. Anything else gives -2.
     */
    ServerResult unregister() throws IOException {
        String userName;
        SharedPreferences sp = getPreferences(context, "AV45NC9VL");
        userName = sp.getString("A3NTN4M3", null);
        if (userName == null) {
            return new ServerResult(-3, 0);
        }

        URL url = new URL(baseUrl + "wsunrgstr2.php");
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setReadTimeout(15000); //milliseconds
        conn.setConnectTimeout(15000); // milliseconds
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        Map<String, String> vals = new HashMap<>();
        vals.put("user", "licuser");
        vals.put("version", appVersion);
        vals.put("unam", getUserName());
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){
            vals.put("vcode", getAndroidDeviceId());
            vals.put("ocode", getSerialDeviceId());
        } else {
            vals.put("vcode", getSerialDeviceId());
        }

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(buildQuery(vals));
        writer.flush();
        writer.close();
        os.close();

        String retVal;
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

            InputStream is = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String read = reader.readLine();
            StringBuilder buffer = new StringBuilder(read);

            while ((read = reader.readLine()) != null) {
                buffer.append(read);
            }
            retVal = buffer.toString();

        } else {
            Log.e("SENDc", "ServerResponse is: " + conn.getResponseMessage());
            // On a non-200 status this fixed string is parsed in place of a reply.
            retVal = "775896887560";
        }

        String stateString = retVal.substring(7,9);

        int days = 0;
        try {
            String dayString = retVal.substring(11);
            days = Integer.valueOf(dayString);
        } catch (Exception e) {
            // ignore
        }
        if ("TT".equals(stateString)) {
            return new ServerResult(-6,  0);
        }

        if ("OK".equals(stateString)) {
            SharedPreferences.Editor e = sp.edit();
            e.remove("FU4F4N8B");
            e.remove("DD9087TR");
            e.remove("LB434trE");
            e.apply();
            return new ServerResult(0, days);
        }

        return new ServerResult(-2, 0);
    }


    /**
     * Pairs an unregister status code with a value. The value is the day count after a successful
     * unregister and 0 in every other case.
     */
    static class ServerResult {
        private int status;
        private int value;

        ServerResult(int status, int value) {
            this.status = status;
            this.value = value;
        }

        int getValue() {
            return value;
        }

        public int getStatus() {
            return status;
        }
    }
}
