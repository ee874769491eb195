/*
 * Computes lowercase hexadecimal MD5 digests of strings, and has a helper that prints the hashes
 * of two sample strings.
 */
package unnamed;

import java.security.MessageDigest;

public class Md5Util {

    public static String md5 (String clearText) {

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text is hashed in that
            // encoding.
            messageDigest.update(clearText.getBytes());
            byte[] bytes = messageDigest.digest();
            StringBuffer buffer = new StringBuffer("");
            int i = 0;
            for (int offset = 0; offset < bytes.length; offset++) {
                i = bytes[offset];
                // Bytes are signed, so adding 256 maps -1 to 255, written "ff"; values under 16
                // get a leading 0, so 5 gives "05".
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    buffer.append("0");
                }
                buffer.append(Integer.toHexString(i));
            }
            //32位
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, and returns the input unhashed.
        return clearText;
    }

    public static void printTestHashes(String[] args){
        System.out.println(md5("tester@mail.example123456"));
        System.out.println(md5("tester1"));
    }

}
