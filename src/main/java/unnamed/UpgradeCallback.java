package unnamed;

/**
 * Keeps the Adler-32 checksum of the plain data written to a compressed stream, which the zlib
 * format puts at the stream's end.
 */
final class UpgradeCallback {
    private long checksum = 1L;

    void update(byte[] data, int off, int len) {
        checksum = Adler32Checksum.updateAdler32(checksum, data, off, len);
    }

    long getChecksum() {
        return checksum;
    }
}
