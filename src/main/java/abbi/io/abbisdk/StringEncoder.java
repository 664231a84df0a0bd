package abbi.io.abbisdk;

import java.util.zip.CRC32;

public class StringEncoder {

    /**
     * Returns the CRC32 checksum of the input as a decimal string, or an empty string on failure.
     */
    public static String hash(String input) {
        String returnValue = "";
        try {
            byte bytes[] = input.getBytes();
            CRC32 checksum = new CRC32();
            checksum.update(bytes);
            returnValue = String.valueOf(checksum.getValue());
        } catch (Exception ex) {
            Logger.logError("Failed to Encrypt CRC32" +  ex.getLocalizedMessage());
        }
        return returnValue;
    }
}
