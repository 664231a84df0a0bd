package abbi.io.abbisdk;

/**
 * The checksum sent as "crc" beside the session id of a request: the CRC32 of the value.
 */
public class Checksum {

    public static String computeChecksum(String value) {
        return StringEncoder.hash(value);
    }
}
