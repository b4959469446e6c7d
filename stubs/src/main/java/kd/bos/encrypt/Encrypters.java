// Stand-in for the host platform: stored secrets; this machine keeps them in plain text, so nothing reads as encrypted and decode gives the value as it is.
package kd.bos.encrypt;

public class Encrypters {
    public static boolean isEncrypted(String value) {
        return false;
    }

    public static String decode(String value) {
        return value;
    }
}
