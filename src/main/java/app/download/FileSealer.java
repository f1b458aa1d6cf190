/*
 * Checks and writes a 16-byte trailer at the end of a file: a marker int, a checksum int, a
 * total-size int and the four-character tag "SSED". checkFile reads the trailer with
 * readFooterCrc, then verifyChecksum recomputes the checksum over the bytes that follow the header
 * size field. sealFile either patches the checksum and size in an existing trailer (readFooter,
 * then writeFooter) or first confirms the header parses (verifyStream) and then appends a new
 * trailer (appendFooter). sealCopy copies a source file to a destination and seals the copy the
 * same way. Every method is static, and each one opens and closes its own streams.
 */
package app.download;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileSealer {
	/**
	 * Status codes returned by sealFile and sealCopy; sealFile itself only ever returns RESULT_OK
	 * or RESULT_ERROR.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_PARTIAL = 2;
	public static final int RESULT_ERROR = 3;
	public static final int RESULT_ALREADY_SEALED = 4;

	// footer layout: magic, crc, file size, tag
	private static final int FOOTER_SIZE = 16;
	private static final int FOOTER_MAGIC = 1635010897;
	private static final String FOOTER_TAG = "SSED";
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Returns true only when the stored trailer is well formed and its checksum matches one
	 * recomputed from the file body; any parse failure gives false instead of an exception.
	 */
	public static boolean checkFile(String path) {
		File file = new File(path);
		// File.length() is 0 for a missing file, so a missing path also fails the size test below.
		int totalSize = (int) file.length();
		if (!file.exists() ||//
			!file.isFile() ||//
			totalSize <= FOOTER_SIZE) {
			return false;
		}
		// 读取校验文件完整性
		int originalCrc;
		try {
			// 1. parse footer, get crc
			originalCrc = readFooterCrc(file);
		} catch (Exception ex) {
			return false;
		}
		// 2. verify checksum
		return verifyChecksum(file, originalCrc);
	}

	/**
	 * An IOException from hasFooter, for example on a file shorter than 16 bytes where the seek
	 * offset goes negative, is caught by the outer handler and returns RESULT_ERROR.
	 */
	public static int sealFile(String path) {
		File file = new File(path);
		try {
			if (hasFooter(file)) {
				try {
					Pair<Integer, Integer> footerInfo = readFooter(file);
					writeFooter(file,//
						footerInfo.first,//
						footerInfo.second);
					return RESULT_OK;
				} catch (Exception ex) {
					return RESULT_ERROR;
				}
			} else {
				try {
					verifyStream(file);
					appendFooter(file);
					return RESULT_OK;
				} catch (Exception ex) {
					return RESULT_ERROR;
				}
			}
		} catch (IOException err) {
			return RESULT_ERROR;
		}
	}

	/**
	 * Reads the first int of the last 16 bytes, skips the checksum and size fields, then reads the
	 * 4-byte tag; both the marker and the tag must match.
	 */
	public static boolean hasFooter(File file) throws IOException {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			raf.seek(file.length() - FOOTER_SIZE);
			int tag = raf.readInt();
			raf.skipBytes(8);
			String magic = readMagic(raf);
			return tag == FOOTER_MAGIC && FOOTER_TAG.equals(magic);
		} finally {
			if (raf != null) {
				raf.close();
			}
		}
	}

	/**
	 * Recomputes the trailer values for a file that already has one, returning (checksum, total
	 * size). For example, a 10,000-byte file whose header size field holds 100 reads 10000 - 100 -
	 * 16 = 9,884 body bytes in chunks of 4096, 4096 and 1692. The count then stands at 9,984, and
	 * adding 16 gives 10,000.
	 */
	public static Pair<Integer, Integer> readFooter(File file) throws Exception {
		ChecksumInputStream input = null;
		try {
			input = new ChecksumInputStream(//
				new BufferedInputStream(//
					new FileInputStream(file)));
			SealUtil.skipHeader(input);
			int checksumPosition = DataIo.readInt(input);
			// The int read right after the header must equal the number of bytes consumed so far;
			// otherwise the header is inconsistent and the file is rejected.
			if (checksumPosition != (int) input.getCount()) {
				throw new Exception();
			}
			// Only the bytes between the header and the trailer are read, so the old trailer never
			// feeds into the new checksum.
			int remaining = (int) file.length() - checksumPosition - FOOTER_SIZE;
			byte[] buffer = new byte[BUFFER_SIZE];
			while (remaining > 0) {
				remaining -= remaining > BUFFER_SIZE ? input.read(buffer, 0, BUFFER_SIZE) : input.read(
					buffer, 0, remaining);
			}
			int checksum = (int) input.getChecksum();
			int sum = (int) input.getCount() + FOOTER_SIZE;
			return new Pair<Integer, Integer>(//
				checksum,//
				sum);
		} finally {
			if (input != null) {
				input.finish();
			}
			closeQuietly(input);
		}
	}

	// 仅仅是写入 FOOTER
	public static void appendFooter(File file) throws IOException {
		ChecksumInputStream input = null;
		FileOutputStream output = null;
		try {
			input = new ChecksumInputStream(//
				new BufferedInputStream(//
					new FileInputStream(file)));
			// Reads the whole file from offset 0, so the count used for the new trailer is the
			// full current length.
			int remaining = (int) file.length();
			byte[] buffer = new byte[BUFFER_SIZE];
			while (remaining > 0) {
				remaining -= remaining > BUFFER_SIZE ? input.read(buffer, 0, BUFFER_SIZE) : input.read(
					buffer, 0, remaining);
			}
			long checksum = (int) input.getChecksum();
			long length = (int) input.getCount();
			// The file is reopened in append mode, so the trailer lands after the existing bytes
			// and nothing earlier is rewritten.
			output = new FileOutputStream(file, true);
			SealUtil.writeFooter(output, checksum, length);
		} finally {
			if (input != null) {
				input.finish();
			}
			closeQuietly(input);
			closeQuietly(output);
		}
	}

	/**
	 * Same walk as readFooter, but it compares the result with the expected value and turns every
	 * exception into false.
	 */
	public static boolean verifyChecksum(File file, int originalCrc) {
		boolean success = false;
		ChecksumInputStream input = null;
		try {
			input = new ChecksumInputStream(//
				new BufferedInputStream(//
					new FileInputStream(file),//
					8192));
			SealUtil.skipHeader(input);
			int checksumPosition = DataIo.readInt(input);
			if ((int) input.getCount() != checksumPosition) {
				return false;
			}
			int reamin = (int) file.length() - checksumPosition - FOOTER_SIZE;
			byte[] buffer = new byte[BUFFER_SIZE];
			while (reamin > 0) {
				reamin -= reamin > BUFFER_SIZE ? input.read(buffer, 0, BUFFER_SIZE) : input.read(
					buffer, 0, reamin);
			}
			int crc = (int) input.getChecksum();
			if (crc != originalCrc) {
				return false;
			}
			success = true;
		} catch (Exception ex) {
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception ignored) {
			}
		}
		return success;
	}

	/**
	 * Succeeds only if SealUtil.skipHeader can parse the start of the file; sealFile calls it
	 * before appendFooter so that an unparsable file gets no trailer.
	 */
	public static void verifyStream(File file) throws Exception {
		InputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(file));
			SealUtil.skipHeader(input);
		} finally {
			closeQuietly(input);
		}
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().length() <= 0;
	}
	
	/**
	 * Decodes with the platform default charset, unlike readString, which maps each byte directly
	 * to a char.
	 */
	public static String readMagic(RandomAccessFile raf) throws IOException {
		 byte[] magic = new byte[4];
		 raf.read(magic);
		 return new String(magic);
	 }

	/**
	 * Validates the marker, the stored size against the actual file length and the tag, and throws
	 * if any of them differs; only then does it return the stored checksum.
	 */
	public static int readFooterCrc(File file) throws Exception {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			int offset = (int) (file.length() - FOOTER_SIZE);
			raf.seek(offset);
			if (raf.readInt() != FOOTER_MAGIC) {
				throw new Exception("bad file tail " + file);
			}
			int crc = raf.readInt();
			int size = raf.readInt();
			if (file.length() != size) {
				throw new Exception("bad file tail " + file);
			}
			if (!readString(raf, 4).equals(FOOTER_TAG)) {
				throw new Exception("bad file tail " + file);
			}
			return crc;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Consumes 4 bytes whether or not they match.
	 */
	public static boolean isMagicNext(RandomAccessFile raf) throws IOException {
		return raf.readInt() == FOOTER_MAGIC;
	}

	public static String readString(RandomAccessFile raf, int size) throws IOException {
		StringBuilder sb = new StringBuilder(size);
		for (int i = 0; i < size; i++) {
			// At end of file read() returns -1, which masks to 0xFF, so a truncated tail yields a
			// string that can never equal the tag.
			sb.append((char) (raf.read() & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Returns RESULT_ALREADY_SEALED without copying when the source already verifies. When both
	 * paths are equal after trimming, it seals in place through sealFile.
	 */
	public static int sealCopy(String src, String dst) {
		if (isBlank(src) || isBlank(dst)) {
			return RESULT_ERROR;
		}
		if (checkFile(src)) {
			return RESULT_ALREADY_SEALED;
		}
		RandomAccessFile srcRaf = null;
		File srcFile;
		File dstFile;
		ChecksumInputStream sealInput = null;
		ChecksumOutputStream sealOutput = null;
		if (src.trim().equals(dst.trim())) {
			return sealFile(src);
		}
		try {
			srcFile = new File(src);
			dstFile = new File(dst);
			// 读取流
			sealInput = new ChecksumInputStream(//
				new BufferedInputStream(//
					new FileInputStream(srcFile)));
			// 输出流
			sealOutput = new ChecksumOutputStream(//
				new BufferedOutputStream(//
					new FileOutputStream(dstFile)));
		} catch (Exception ex) {
			ex.printStackTrace();
			closeQuietly(sealInput);
			closeQuietly(sealOutput);
			return RESULT_ERROR;
		}
		try {
			// The header is parsed only to reject a bad source; the stream is then reopened so
			// that the copy starts at byte 0 and includes the header.
			SealUtil.skipHeader(sealInput);
			sealInput.close();
			sealInput = new ChecksumInputStream(//
				new BufferedInputStream(//
					new FileInputStream(srcFile)));
			copyStream(sealInput, sealOutput);
			srcRaf = new RandomAccessFile(src, "r");
			// Inspects the source's last 16 bytes to decide whether the copied data already ends
			// with a trailer.
			srcRaf.seek(srcRaf.length() - FOOTER_SIZE);
			int tag = srcRaf.readInt();
			srcRaf.skipBytes(8);
			String magic = readMagic(srcRaf);
			if (tag == FOOTER_MAGIC && magic.equals(FOOTER_TAG)) {
				// Closing first flushes the buffered output, so readFooter and writeFooter see the
				// complete destination file on disk.
				sealOutput.close();
				// The copied footer is rewritten with the checksum of the bytes before it.
				Pair<Integer, Integer> footerInfo = readFooter(dstFile);
				writeFooter(dstFile, footerInfo.first, footerInfo.second);
			} else {
				// The source has no trailer, so a new one is written from the checksum and count
				// the output stream gathered during the copy.
				SealUtil.writeFooter(//
					sealOutput,//
					sealOutput.getChecksum(),//
					sealOutput.getCount());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			closeQuietly(sealInput);
			closeQuietly(sealOutput);
			return RESULT_ERROR;
		} finally {
			if (srcRaf != null) {
				try {
					srcRaf.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		sealOutput.finish();
		closeQuietly(sealInput);
		closeQuietly(sealOutput);
		closeQuietly(sealOutput);
		return RESULT_OK;
	}

	/**
	 * Seeks past the marker int to the checksum field and overwrites only the checksum and size,
	 * leaving the marker and tag unchanged; the file must be at least 16 bytes long.
	 */
	public static void writeFooter(File file, int crc, int size) throws IOException {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "rw");
			raf.seek(file.length() - FOOTER_SIZE + 4);
			raf.writeInt(crc);
			raf.writeInt(size);
		} finally {
			if (raf != null) {
				raf.close();
			}
		}
	}

	/**
	 * Copies until end of stream and flushes, but leaves both streams open for the caller to
	 * close.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws Exception {
		byte[] buffer = new byte[1024];
		int count;
		while ((count = input.read(buffer)) != -1) {
			output.write(buffer, 0, count);
		}
		output.flush();
	}

	/**
	 * Catches Throwable, so even an Error raised by close is swallowed.
	 */
	public static void closeQuietly(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Throwable ex) {
		}
	}

}
