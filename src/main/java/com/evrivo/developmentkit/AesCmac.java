package com.evrivo.developmentkit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AesCmac
 *
 * Implements AES-128 CMAC as specified by RFC 4493 / NIST SP 800-38B.
 *
 * Algorithm overview:
 *  1. Encrypt a block of 16 zero bytes with the key. This is the value L.
 *  2. Doubling over GF(2^128) produces subkey 1 from L and
 *     subkey 2 from subkey 1.
 *  3. CBC encryption of each 16-byte block of the data, where the final block
 *     is XOR-ed with subkey 1 (complete block) or subkey 2 (padded block).
 *  4. Each new IV is the cipher text from the previous block.
 */
final class AesCmac {
	/** Encryption engine */
	private static Cipher cipher;

	/** Key of the current computation */
	private static SecretKeySpec secretKey;

	/** Byte array to hold Subkey 1 */
	private static byte[] sub1 = new byte[16];

	/** Byte array to hold Subkey 2 */
	private static byte[] sub2 = new byte[16];

	/**
	 * Initializes the cryptography engine and
	 * generates subkeys for the given key.
	 *
	 * @param key  16-byte AES-128 key
	 */
	private static void setKey( byte[] key ) {
		try {
			secretKey = new SecretKeySpec( key, "AES" );

			if ( cipher == null ) {
				cipher = Cipher.getInstance( "AES/ECB/NoPadding" );
			}

			cipher.init( Cipher.ENCRYPT_MODE, secretKey );

			// L is the encryption of an all-zero block under the key.
			sub1 = cipher.doFinal( new byte[16] );
		} 
		catch (Exception ex) {
			clearState();
			throw new IllegalStateException( ex );
		}

		// The top bit is tested before shifting. If it was set, the shifted block is XOR-ed with
		// the constant 0x87 (RFC 4493).
		boolean xorFlag = ( ( sub1[0] & 0x80 ) != 0 );
		sub1 = doubleBlock( sub1 );
		if ( xorFlag )
			sub1[15] ^= 0x87;

		xorFlag = ( ( sub1[0] & 0x80 ) != 0 );
		sub2 = doubleBlock( sub1 );
		if ( xorFlag )
			sub2[15] ^= 0x87;
	}

	/**
	 * Doubles (shifts left by one bit in GF(2^128)) a 16-byte block.
	 *
	 * @param data  16-byte input block
	 * @return new 16-byte array containing the doubled value
	 */
	private static byte[] doubleBlock( byte[] data ) {
		byte[] res = new byte[16];

		for ( short i = 0; i < 15; i++ ) {
			res[i] = (byte) ( data[i] << 1 );
			// Carries the top bit of the next byte into the low bit of this byte.
			res[i] |= ( data[i + 1] & 0x80 ) >> 7;
		}
		res[15] = (byte) ( data[15] << 1 );
		return res;
	}

	/**
	 * Computes the AES CMAC for the given message.
	 *
	 * @param key     16-byte AES-128 key
	 * @param message message to authenticate
	 * @return 16-byte CMAC tag
	 */
	static synchronized byte[] computeMac( byte[] key, byte[] message ) {
		setKey( key );
		int messageLength = message.length;
		int blockCount = messageLength / 16;

		// True when the length is not a multiple of 16, or is 0 (one padded block, RFC 4493). For 20
		// bytes: blockCount is 1 and length is 2, so bytes 16 to 19 are copied, 0x80 goes at index 4,
		// and sub2 is applied.
		boolean padded = blockCount * 16 - messageLength != 0 || messageLength == 0;
		int length = padded ? blockCount + 1 : blockCount;
		byte[] lastBlock = new byte[16];

		System.arraycopy( message, ( length - 1 ) * 16, lastBlock, 0,
				( messageLength - ( ( length - 1 ) * 16 ) ) );

		byte[] encryptionBase;
		if ( padded ) {
			lastBlock[( messageLength - ( ( length - 1 ) * 16 ) )] =
					(byte) 0x80;
			encryptionBase = xorBlocks( lastBlock, sub2 );
		} else {
			encryptionBase = xorBlocks( lastBlock, sub1 );
		}
		// the last block is XOR-ed with a subkey in any case so we apply it here
		byte[] IV = new byte[16];
		byte[] lastProcessedBlock = new byte[16];
		byte[] buffer = new byte[16];

		try {
		if ( cipher == null ) {
			cipher = Cipher.getInstance( "AES/ECB/NoPadding" );
		}
		cipher.init( Cipher.ENCRYPT_MODE, secretKey );

		// Plain CBC over every block except the last, starting from a zero IV.
		for ( int i = 0; i < length - 1; i++ ) {
			System.arraycopy( message, 16 * i, buffer, 0, 16 );
			lastProcessedBlock = xorBlocks( buffer, IV );
			IV = cipher.doFinal( lastProcessedBlock );
		}
		
		lastProcessedBlock = xorBlocks( encryptionBase, IV );
		IV = cipher.doFinal( lastProcessedBlock );
		}catch(Exception ex){
			clearState();
			throw new IllegalStateException( ex );
		}
		// Zeroes the subkeys and drops the cipher. Because these fields are static, computeMac
		// calls must not overlap.
		clearState();
		return IV;
	}

	/**
	 * XOR-s two byte arrays of the same length block by block.
	 *
	 * @param a first input array
	 * @param b second input array of equal length
	 * @return new array containing the XOR of a and b
	 */
	private static byte[] xorBlocks( byte[] a, byte[] b ) {
		byte[] res = new byte[a.length];
		for ( short i = 0; i < a.length; i++ ) {
			// b must be at least as long as a.
			res[i] = (byte) ( a[i] ^ b[i] );
		}
		return res;
	}

	/**
	 * Zeros secret key material and releases cipher resources.
	 */
	private static void clearState() {
		ByteUtils.zeroize( sub1 );
		ByteUtils.zeroize( sub2 );
		secretKey = null;
		cipher = null;
	}

}
