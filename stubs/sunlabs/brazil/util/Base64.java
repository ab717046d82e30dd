/*
 * Stand-in for the Brazil web toolkit's sunlabs.brazil.util.Base64, which no package registry
 * serves. It holds only the members that EncryptionUtil calls and hands on to java.util.Base64.
 */
package sunlabs.brazil.util;

public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
