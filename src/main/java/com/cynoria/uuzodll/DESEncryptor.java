/*
 * Encrypts and decrypts text with DES, both directions getting their cipher from GetCipher with
 * the one fixed key, so DesDecrypt reverses DesEncrypt.
 */
package com.cynoria.uuzodll;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES/CBC/PKCS5Padding of UTF-8 text, with the key also used as IV, as Base64 text without line
 * breaks. Any failure gives "".
 */
public class DESEncryptor
{
	private static final String DesKey = "UuzoCar1";

	private static Cipher GetCipher(int mode) throws Exception
	{
		// DESKeySpec reads the first 8 bytes and the same array becomes the IV, which CBC needs to
		// be exactly 8 bytes, so a key of any length other than 8 ASCII characters makes one of
		// these calls throw.
		byte[] keyBytes = DesKey.getBytes(StandardCharsets.US_ASCII);
		SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes));
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(mode, key, new IvParameterSpec(keyBytes));
		return cipher;
	}

	public static String DesEncrypt(String str)
	{
		try
		{
			byte[] bytes = GetCipher(Cipher.ENCRYPT_MODE).doFinal(str.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	public static String DesDecrypt(String str)
	{
		try
		{
			byte[] bytes = GetCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(str, Base64.DEFAULT));
			return new String(bytes, StandardCharsets.UTF_8);
		}
		catch (Exception ex)
		{
			// Encrypting "" still yields one padded block, and decrypting that block gives "" as
			// well, so an empty result alone cannot tell a failure from empty text.
			return "";
		}
	}
}
