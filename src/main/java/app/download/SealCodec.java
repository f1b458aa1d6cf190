/*
 * Builds and reads an encrypted container: a header (tag, public-key fingerprint, RSA-wrapped AES
 * key, compression flag, entry count and header size, with marker ints between fields), then
 * entries each preceded by a marker, then a 16-byte trailer. The writing side calls initKeys,
 * which creates the RSA cipher and a session key, then writeFileHeader, encryptData and
 * writeSignedKey for each entry, and finally writeFooter. The reading side calls initVerifier and
 * then decryptSections, which parses the header, unwraps the AES key with the public key, decrypts
 * every entry and checks the trailer. Keys, ciphers and the growable deflate and inflate buffers
 * live in instance fields shared by every call on the same object.
 */
package app.download;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SealCodec {
	public static final String DIGEST_ALGORITHM = "SHA1";
	/**
	 * Same value as Cipher.DECRYPT_MODE.
	 */
	public static final int DECRYPT_MODE = 2;
	public static final String HEADER_TAG = "SSBG";
	public static final String FOOTER_TAG = "SSED";
	public static final int FOOTER_SIZE = 16;
	public static final int HEADER_MAGIC = 1635010898;
	public static final int BUFFER_SIZE = 8192;

	/**
	 * Both buffers grow in steps of BUFFER_SIZE and keep their larger size for later calls.
	 */
	public byte[] deflateBuffer = new byte[BUFFER_SIZE];
	public byte[] inflateBuffer = new byte[BUFFER_SIZE];


	/**
	 * Rejects a factory that is not RSA, then decodes the Base64 text through Base64Decoder and
	 * parses it as PKCS#8; any parse failure is rethrown unchecked.
	 */
	public PrivateKey decodePrivateKey(KeyFactory factory, String filePrivateKey) {
		String algorithm = factory.getAlgorithm();
		if (!algorithm.equals("RSA")) {
			throw new RuntimeException("not RSA KeyFactory:" + algorithm);
		}
		byte[] privateKeyBytes = Base64Decoder.decode(filePrivateKey, 0);
		if (privateKeyBytes == null) {
			throw new RuntimeException("privateKeyBytes == null");
		}
		try {
			return factory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
		} catch (Exception ex) {
			throw new RuntimeException("unable to decode pkcs8 key", ex);
		}
	}

	/**
	 * Same as decodePrivateKey but parses an X.509 public key encoding.
	 */
	public PublicKey decodePublicKey(KeyFactory factory, String filePublicKey) {
		String algorithm = factory.getAlgorithm();
		if (!algorithm.equals("RSA")) {
			throw new RuntimeException("not RSA KeyFactory:" + algorithm);
		}
		byte[] publicKeyBytes = Base64Decoder.decode(filePublicKey, 0);
		if (publicKeyBytes == null) {
			throw new RuntimeException("publicKeyBytes == null");
		}
		try {
			return factory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Produces SHA-1 over publicKeyBytes followed by input, so initKeys or initVerifier must have
	 * set publicKeyBytes beforehand.
	 */
	public byte[] computeFingerprint(MessageDigest messageDigest, byte[] input) {
		String algorithm = messageDigest.getAlgorithm();
		if (!algorithm.equals(DIGEST_ALGORITHM)) {
			throw new RuntimeException("not SHA1 messageDigest:" + algorithm);
		}
		messageDigest.reset();
		messageDigest.update(this.publicKeyBytes, 0, this.publicKeyBytes.length);
		messageDigest.update(input, 0, input.length);
		byte[] fingerprint = messageDigest.digest();
		return fingerprint;
	}

	/**
	 * Consumes one int and throws unless it equals HEADER_MAGIC; every separator between fields is
	 * checked this way.
	 */
	public int readHeaderMagic(InputStream input) throws IOException {
		int actualMagic = DataIo.readInt(input);
		if (actualMagic != HEADER_MAGIC) {
			throw new IOException("bad signature: " + Integer.toHexString(actualMagic));
		}
		return actualMagic;
	}

	public Cipher createRsaCipher(int mode, Key key) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, key);
			return cipher;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The IV comes from the key bytes through SealUtil.deriveIv, so an encryptor and a decryptor
	 * built from the same key agree on the IV. In CFB mode with no padding, the ciphertext is
	 * exactly as long as the plaintext.
	 */
	public Cipher createAesCipher(int mode, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
			cipher.init(mode,//
				new SecretKeySpec(key, "AES"),//
				new IvParameterSpec(SealUtil.deriveIv(key)));
			return cipher;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Must be the first write on the stream, and encryptedAesKey must already be set by
	 * generateSessionKey.
	 */
	public void writeFileHeader(ChecksumOutputStream output, byte[] publicKeySha1, boolean compressed, int entryCount)
			throws IOException {
		if (output.getCount() != 0) {
			throw new RuntimeException("writeFileHeader error, already writed some data");
		}
		// SSBG
		DataIo.writeString(output, HEADER_TAG);
		DataIo.writeInt(output, HEADER_MAGIC);
		// public key sha1
		DataIo.writeBytes(output, publicKeySha1);
		DataIo.writeInt(output, HEADER_MAGIC);
		// key block
		DataIo.writeBytes(output, this.encryptedAesKey);
		DataIo.writeInt(output, HEADER_MAGIC);
		// compressed
		DataIo.writeBoolean(output, compressed);
		DataIo.writeInt(output, HEADER_MAGIC);
		// entry count
		DataIo.writeInt(output, entryCount);
		DataIo.writeInt(output, HEADER_MAGIC);
		// header size
		int headerSize = (int) output.getCount() + 4;
		DataIo.writeInt(output, headerSize);
	}

	/**
	 * Requires a fresh stream, because the final size check compares the stored header size with
	 * the stream's count from its start.
	 */
	public FileHeader readFileHeader(ChecksumInputStream input, byte[] publicKeySha1) throws IOException {
		if (input.getCount() != 0) {
			throw new IOException("readFileHeader error, already readed some data");
		}
		// SSBG
		String magic = DataIo.readString(input, 4);
		// The separator after the tag is checked before the tag itself, so a bad marker is
		// reported first.
		readHeaderMagic(input);
		if (!magic.equals(HEADER_TAG)) {
			throw new IOException("bad magic: " + magic);
		}
		// public key sha1
		byte[] pubKeyFingerprint = DataIo.readBytes(input);
		readHeaderMagic(input);
		if (!Arrays.equals(publicKeySha1, pubKeyFingerprint)) {
			throw new IOException("bad public key sha1: publicKeySha1=" + HexEncoder.encode(publicKeySha1) + ", fingerprint=" + HexEncoder.encode(pubKeyFingerprint));
		}
		// key block
		byte[] encryptedAesKey = DataIo.readBytes(input);
		readHeaderMagic(input);
		// compressed
		boolean compressed = DataIo.readBoolean(input);
		readHeaderMagic(input);
		// entry count
		int entryCount = DataIo.readInt(input);
		readHeaderMagic(input);
		// header size
		int headerSize = DataIo.readInt(input);
		if (input.getCount() != headerSize) {
			throw new IOException("bad size: size=" + headerSize + ", readed=" + input.getCount());
		}
		FileHeader fileHeader = new FileHeader();
		fileHeader.magic = magic;
		fileHeader.fingerprint = pubKeyFingerprint;
		fileHeader.keyBlock = encryptedAesKey;
		fileHeader.compressed = compressed;
		fileHeader.entryCount = entryCount;
		return fileHeader;
	}

	/**
	 * Writes one entry: a marker followed by the bytes, which readSignedKey reads back.
	 */
	public void writeSignedKey(OutputStream output, byte[] aesKey) throws IOException {
		DataIo.writeInt(output, HEADER_MAGIC);
		DataIo.writeBytes(output, aesKey);
	}

	public byte[] readSignedKey(InputStream input) throws IOException {
		readHeaderMagic(input);
		return DataIo.readBytes(input);
	}

	/**
	 * The stored size includes the 16-byte trailer; for example, 5,000 bytes written before it
	 * store 5016.
	 */
	public void writeFooter(OutputStream output, long crc, long size) throws IOException {
		DataIo.writeInt(output, HEADER_MAGIC);
		DataIo.writeInt(output, (int) crc);
		int fileSize = (int) size + FOOTER_SIZE;
		DataIo.writeInt(output, fileSize);
		DataIo.writeString(output, FOOTER_TAG);
	}

	/**
	 * Checks the trailer against the checksum and count taken just before it, throwing an
	 * unchecked exception on the first field that differs.
	 */
	public void verifyFooter(InputStream input, long crc, long size) throws IOException {
		readHeaderMagic(input);
		int fileCrc = DataIo.readInt(input);
		if ((int) crc != fileCrc) {
			throw new RuntimeException("bad crc: real=" + Long.toHexString(crc) + ", expect=" + Long.toHexString(fileCrc));
		}
		int fileSize = DataIo.readInt(input);
		if (size + FOOTER_SIZE != fileSize) {
			throw new RuntimeException("bad fileSize: real=" + size + ", expect=" + fileSize);
		}
		String tag = DataIo.readString(input, 4);
		if (!tag.equals(FOOTER_TAG)) {
			throw new RuntimeException("bad magic: SSED");
		}
	}

	/**
	 * Writer state comes from initKeys and reader state from initVerifier; a single instance can
	 * hold either set.
	 */
	public PublicKey publicKey;
	public PrivateKey privateKey;
	public byte[] publicKeyBytes;
	public Cipher rsaEncryptCipher;
	public Cipher rsaDecryptCipher;
	public Cipher aesCipher;
	public KeyGenerator aesKeyGenerator;
	public SecretKey aesKey;
	public byte[] encryptedAesKey;

	/**
	 * Encrypts the session key with the private key, so the public-key cipher from initVerifier
	 * can recover it.
	 */
	public void initKeys(String privateKey, String publicKey) throws Exception {
		if (privateKey == null) {
			throw new RuntimeException("privateKey == null");
		}
		if (publicKey == null) {
			throw new RuntimeException("publicKey == null");
		}
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		this.privateKey = decodePrivateKey(keyFactory, privateKey);
		rsaEncryptCipher = createRsaCipher(Cipher.ENCRYPT_MODE, this.privateKey);

		this.publicKey = decodePublicKey(keyFactory, publicKey);
		this.publicKeyBytes = this.publicKey.getEncoded();
		// Caps the key size at 256 and raises it to at least 128: an unlimited policy gives 256,
		// and a policy limit of 128 gives 128.
		int maxKeySize = Math.min(256, Cipher.getMaxAllowedKeyLength("AES"));
		maxKeySize = Math.max(maxKeySize, 128);
		aesKeyGenerator = KeyGenerator.getInstance("AES");
		aesKeyGenerator.init(maxKeySize);
		generateSessionKey();
	}

	public void initVerifier(String publicKey) throws NoSuchAlgorithmException {
		if (publicKey == null) {
			throw new RuntimeException("null publicKey");
		}
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		this.publicKey = decodePublicKey(keyFactory, publicKey);
		this.publicKeyBytes = this.publicKey.getEncoded();
		rsaDecryptCipher = createRsaCipher(DECRYPT_MODE, this.publicKey);
	}

	/**
	 * Each call replaces the AES key, the cipher and the wrapped key together; entries must be
	 * encrypted with the same key whose wrapped copy went into the header.
	 */
	public void generateSessionKey() throws Exception {
		aesKey = aesKeyGenerator.generateKey();
		aesCipher = createAesCipher(Cipher.ENCRYPT_MODE, aesKey.getEncoded());
		encryptedAesKey = rsaEncryptCipher.doFinal(aesKey.getEncoded());
	}

	/**
	 * With compression, raw deflate (nowrap) output goes into deflateBuffer and is then encrypted.
	 * aesCipher is reused, and doFinal returns it to its initialized state, so every entry starts
	 * from the same key and IV.
	 */
	public byte[] encryptData(byte[] input, boolean compressed) throws IllegalBlockSizeException, BadPaddingException {
		byte[] encryptedData;
		if (compressed) {
			Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
			deflater.setInput(input, 0, input.length);
			deflater.finish();
			int offsetWriteBuffer = 0;
			while (!deflater.finished()) {
				offsetWriteBuffer += deflater.deflate(deflateBuffer, offsetWriteBuffer,//
					deflateBuffer.length - offsetWriteBuffer);
				// When the buffer fills, it grows by 8192 and deflating resumes at the same
				// offset. For example, 10,000 compressed bytes fill 8,192, grow the buffer to
				// 16,384 and write the remaining 1,808.
				if (offsetWriteBuffer >= deflateBuffer.length) {
					byte[] newBuffer = new byte[deflateBuffer.length + BUFFER_SIZE];
					System.arraycopy(deflateBuffer, 0, newBuffer, 0, offsetWriteBuffer);
					deflateBuffer = newBuffer;
				}
			}
			deflater.end();
			encryptedData = aesCipher.doFinal(deflateBuffer, 0, offsetWriteBuffer);
		} else {
			encryptedData = aesCipher.doFinal(input);
		}
		return encryptedData;
	}

	/**
	 * Decrypts first and then raw-inflates when compressed, returning a new array of exactly the
	 * inflated length.
	 */
	public byte[] decryptData(Cipher decryptAesCipher, byte[] encryptedData, boolean compressed) throws IllegalBlockSizeException, BadPaddingException, DataFormatException {
		byte[] decryptedData;
		if (compressed) {
			byte[] decryptedBuffer = decryptAesCipher.doFinal(encryptedData);
			Inflater inflater = new Inflater(true);
			inflater.setInput(decryptedBuffer);
			int offsetWriteBuffer = 0;
			while (!inflater.finished()) {
				int inflated = inflater.inflate(inflateBuffer,//
					offsetWriteBuffer, inflateBuffer.length - offsetWriteBuffer);
				// No output while the inflater still wants input or a dictionary means the data is
				// cut short; throwing here stops an endless loop.
				if (inflated == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("truncated deflate data");
				}
				offsetWriteBuffer += inflated;
				if (offsetWriteBuffer >= inflateBuffer.length) {
					byte[] newBuffer = new byte[inflateBuffer.length + BUFFER_SIZE];
					System.arraycopy(inflateBuffer, 0, newBuffer, 0, offsetWriteBuffer);
					inflateBuffer = newBuffer;
				}
			}
			inflater.end();
			decryptedData = new byte[offsetWriteBuffer];
			System.arraycopy(inflateBuffer, 0, decryptedData, 0, offsetWriteBuffer);
		} else {
			decryptedData = decryptAesCipher.doFinal(encryptedData);
		}
		return decryptedData;
	}

	/**
	 * Parses a container from data[index, index + length) and returns one decrypted array per
	 * entry; an entry count of 0 still checks the trailer.
	 */
	public byte[][] decryptSections(byte[] data, int index, int length, long inputChecksum)
			throws Exception {
		ChecksumInputStream sealInput = null;
		ByteArrayInputStream byteArrayInputStream = null;
		try {
			byteArrayInputStream = new ByteArrayInputStream(data, index, length);
			sealInput = new ChecksumInputStream(byteArrayInputStream);
			MessageDigest messageDigest = MessageDigest.getInstance(SealCodec.DIGEST_ALGORITHM);
			FileHeader header = readFileHeader(sealInput,//
				computeFingerprint(messageDigest, String.valueOf(inputChecksum).getBytes()));
			// Unwraps the session key with the public-key cipher set up by initVerifier.
			byte[] aesKeyBytes = rsaDecryptCipher.doFinal(header.keyBlock);
			Cipher decryptAesCipher = createAesCipher(SealCodec.DECRYPT_MODE, aesKeyBytes);
			byte[][] resultArray = new byte[header.entryCount][];
			for (int i = 0; i < header.entryCount; i++) {
				byte[] encryptedData = readSignedKey(sealInput);
				byte[] decryptedData = decryptData(decryptAesCipher, encryptedData, header.compressed);
				resultArray[i] = decryptedData;
			}
			// The checksum and count are taken before the trailer is read, so they cover exactly
			// the header and the entries.
			long sealChecksum = sealInput.getChecksum();
			long readedBytes = sealInput.getCount();
			verifyFooter(sealInput, sealChecksum, readedBytes);
			return resultArray;
		} finally {
			closeQuietly(sealInput);
			closeQuietly(byteArrayInputStream);
		}
	}

	private void closeQuietly(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * A non-static inner class, so each instance is tied to an enclosing SealCodec; magic holds
	 * the header tag text.
	 */
	public class FileHeader {
		public String magic;
		// public key sha1
		public byte[] fingerprint;
		// aes keyBlock
		public byte[] keyBlock;
		public boolean compressed;
		public int entryCount;
	}

}
