// Stand-in for the host platform: the stand-in keeps settings in plain text, so nothing reads as encrypted and decode gives the text back.
package kd.bos.encrypt;

public class Encrypters {
    public static boolean isEncrypted(String text) {
        return false;
    }

    public static String decode(String text) {
        return text;
    }
}
