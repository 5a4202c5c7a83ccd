/*
 * Speaks the client side of RFB 3.8 over a single socket. The constructor wraps the streams with a
 * 10 s read timeout. handshake must be called first: it fills width, height and name from
 * ServerInit, and update and pointer then send client messages that depend on those sizes.
 * Protocol surprises raise IOException, while an authentication failure raises SecurityException,
 * so tests can tell the two apart. close closes the socket.
 */
package de.selreto.android.avnc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A minimal RFB 3.8 viewer, as a VNC viewer on the network talks to the session.
 */
public class RfbViewer implements AutoCloseable {

    public final Socket socket;
    public final DataInputStream in;
    public final DataOutputStream out;
    public int width;
    public int height;
    public String name;

    public RfbViewer(Socket socket) throws IOException {
        this.socket = socket;
        // A server that goes silent makes the read fail with SocketTimeoutException instead of
        // hanging the test.
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Version, security (None, or VNC authentication with password), ClientInit and ServerInit. */
    public RfbViewer handshake(String password) throws Exception {
        byte[] version = new byte[12];
        in.readFully(version);
        if (!"RFB 003.008\n".equals(new String(version, StandardCharsets.US_ASCII)))
            throw new IOException("version " + new String(version, StandardCharsets.US_ASCII));
        // Only version 3.8 gets this far, and it is echoed back unchanged as the client's version.
        out.write(version);
        int count = in.readUnsignedByte();
        int type = in.readUnsignedByte();
        // The server must offer exactly one security type: 1 (None) when password is null, 2 (VNC
        // authentication) otherwise. Any other offer fails here.
        if (count != 1 || type != (password == null ? 1 : 2))
            throw new IOException("security " + type);
        out.writeByte(type);
        if (type == 2) {
            byte[] challenge = new byte[16];
            in.readFully(challenge);
            byte[] key = new byte[8];
            byte[] pw = password.getBytes(StandardCharsets.US_ASCII);
            // Following VNC authentication, the key is the first 8 password bytes, padded with
            // zeros, with the bits of each byte reversed. For example, 'a' (0x61, 01100001)
            // becomes 0x86 (10000110). Characters past the eighth are ignored.
            for (int i = 0; i < 8 && i < pw.length; i++)
                for (int bit = 0; bit < 8; bit++)
                    if ((pw[i] & (1 << bit)) != 0)
                        key[i] |= 1 << (7 - bit);
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            // The 16-byte challenge is exactly two DES blocks, so ECB with no padding returns 16
            // bytes.
            out.write(des.doFinal(challenge));
        }
        // In 3.8 the SecurityResult word is sent for None as well. Any non-zero value is followed
        // by a reason string with its length in front.
        if (in.readInt() != 0) {
            byte[] reason = new byte[in.readInt()];
            in.readFully(reason);
            throw new SecurityException(new String(reason, StandardCharsets.US_ASCII));
        }
        // A ClientInit shared flag of 1 asks the server to keep other clients connected.
        out.writeByte(1);
        width = in.readUnsignedShort();
        height = in.readUnsignedShort();
        // Skips the server's 16-byte pixel format; update relies on the caller to know the bytes
        // per pixel instead.
        in.readFully(new byte[16]);
        byte[] nameBytes = new byte[in.readInt()];
        in.readFully(nameBytes);
        name = new String(nameBytes, StandardCharsets.UTF_8);
        return this;
    }

    /** A full FramebufferUpdateRequest; the pixels of the one Raw rectangle that answers it. */
    public byte[] update(int bytesPerPixel) throws IOException {
        // The message is type 3 with incremental 0 (a full update), x and y both 0, and then the
        // framebuffer size from ServerInit.
        out.write(new byte[] {3, 0, 0, 0, 0, 0});
        out.writeShort(width);
        out.writeShort(height);
        // The reply must be FramebufferUpdate (type 0), a padding byte and exactly one rectangle.
        if (in.readUnsignedByte() != 0 || in.readUnsignedByte() != 0 || in.readUnsignedShort() != 1)
            throw new IOException("not one rectangle");
        int x = in.readUnsignedShort(), y = in.readUnsignedShort(), w = in.readUnsignedShort(), h = in.readUnsignedShort();
        // Encoding 0 is Raw, so the pixels follow with no further header.
        if (x != 0 || y != 0 || w != width || h != height || in.readInt() != 0)
            throw new IOException("not the full Raw rectangle");
        // bytesPerPixel must match the format in force: 4 for the server's default and 2 after a
        // 16-bit SetPixelFormat. A wrong value desynchronises the stream. For a 540x960 frame at 4
        // bytes this reads 2073600 bytes.
        byte[] pixels = new byte[w * h * bytesPerPixel];
        in.readFully(pixels);
        return pixels;
    }

    public void pointer(int mask, int x, int y) throws IOException {
        // A PointerEvent is type 5, then the button mask, where bit 0 is the left button, then x
        // and y.
        out.writeByte(5);
        out.writeByte(mask);
        out.writeShort(x);
        out.writeShort(y);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
