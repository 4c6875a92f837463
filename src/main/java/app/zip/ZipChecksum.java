package app.zip;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

/**
 * Calculates the CRC32 checksum of a zip file's central directory.
 */
abstract class ZipChecksum
{
    /**
     * Calculate the CRC32 of the central directory located by the given EOCD.
     */
    static long readCrc(RandomAccessFile in, EndOfCentralDirectory eocd) throws IOException
    {
        CRC32 crc32 = new CRC32();
        long rem = eocd.centralDirSize;
        in.seek(eocd.centralDirOffset);
        final int BUF_SIZE = 16 * 1024;
        byte[] buffer = new byte[BUF_SIZE];
        // Reads at most the remaining directory bytes so data after the central directory never
        // enters the checksum; the cast is safe because the min is at most 16384.
        int numRead = in.read(buffer, 0, (int) Math.min(BUF_SIZE, rem));
        // Stops early on end of file, returning the CRC of whatever was read; a zero-size
        // directory reads zero bytes and stops at the first check.
        while (numRead != -1) {
            crc32.update(buffer, 0, numRead);
            rem -= numRead;
            if (rem == 0) {
                break;
            }
            numRead = in.read(buffer, 0, (int) Math.min(BUF_SIZE, rem));
        }
        return crc32.getValue();
    }

    /**
     * A class to capture the (central) end of zip file directory,
     * including the offset to locate the directory.
     */
    static class EndOfCentralDirectory
    {
        long centralDirSize;
        long centralDirOffset;
    }

    static EndOfCentralDirectory readEndOfCentralDirectory(RandomAccessFile in) throws IOException {
        // Read the end of central directory (EOCD).
        // Start where the EOCD tag would be if there were no trailing comment
        // (22 bytes from EOF) and scan backwards for its signature.
        long eocdOffset = in.length() - 22;
        if (eocdOffset < 0) {
            throw new ZipException("File too short to be a zip file: " + in.length());
        }

        // A trailing comment is at most 65535 bytes, so the scan never goes further back than that
        // from the comment-free position.
        final long minEocdOffset = Math.max(0, eocdOffset - 65536);
        // The zip format stores the signature little-endian while RandomAccessFile.readInt reads
        // big-endian, so the constant is byte-swapped to compare directly.
        final int eocdSig = Integer.reverseBytes(0x06054b50);
        do {
            in.seek(eocdOffset);
            final int tag = in.readInt();
            if (tag == eocdSig) {
                break;
            }

            // Moves back one byte per attempt; running past the lowest possible offset means no
            // EOCD exists within the comment limit.
            if (--eocdOffset < minEocdOffset) {
                throw new ZipException("End Of Central Directory signature not found");
            }
        } while (true);

        // Skip the number of this disk (2 bytes), the disk with the
        // start of the central directory (2 bytes), the number of
        // central directory entries on this disk (2 bytes), and the
        // total number of central directory entries (2 bytes).
        in.skipBytes(2 + 2 + 2 + 2);

        // Size and offset are unsigned 32-bit little-endian fields; swapping bytes then masking
        // keeps values above 2^31 positive, e.g. 0xFFFFFFFF becomes 4294967295, not -1.
        final EndOfCentralDirectory eocd = new EndOfCentralDirectory();
        // centralDirSize
        eocd.centralDirSize = ((long) Integer.reverseBytes(in.readInt())) & 0xffffffffl;
        // centralDirOffset
        eocd.centralDirOffset = ((long) Integer.reverseBytes(in.readInt())) & 0xffffffffl;
        return eocd;
    }

    /**
     * Calculate the central directory checksum for the zip File.
     * I/O errors are rethrown unchecked.
     */
    static long computeFileCrc(File file) {
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                return readCrc(in, readEndOfCentralDirectory(in));
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            // Rethrows the checked IOException without wrapping, so callers receive the original
            // exception type despite no throws clause.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original Throwable escapes; the declared
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
