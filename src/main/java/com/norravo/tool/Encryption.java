package com.norravo.tool;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption
{
	private final static String CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";

	private final static String AES = "AES";
	private final static String IV_CIPHER = "0000000000000000";

	private final static String RSA = "RSA";


	public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";    // Use PKCS1Padding


	/**
	 * AES encryption
	 * @param src
	 * @param pswd AES key
	 * @return encrypted bytes, or null on empty input or failure
	 */
	public static byte[] encryptAES(String src, String pswd)
	{
		if(TextUtils.isEmpty(src))
			return null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(pswd.getBytes(), AES);
			Cipher cipher = Cipher.getInstance(CBC_PKCS5_PADDING);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec,  new IvParameterSpec(IV_CIPHER.getBytes()));
			return cipher.doFinal(src.getBytes());

		} catch (Exception ex)
		{
			CRLog.w("encryptAES ex:" + ex.getMessage() + " src:"+src.length());
		}
		return null;
	}

	/**
	 * AES decryption
	 * @param src
	 * @param pswd AES key
	 * @return decrypted bytes, or null on empty input or failure
	 */
	public static byte[] decryptAES(byte[] src, String pswd)
	{
		if(src == null || src.length <=0)
			return null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(pswd.getBytes(), AES);
			Cipher cipher = Cipher.getInstance(CBC_PKCS5_PADDING);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec,  new IvParameterSpec(IV_CIPHER.getBytes()));
			return cipher.doFinal(src);

		} catch (Exception ex)
		{
			CRLog.w("decryptAES ex:" + ex.getMessage() + " src:"+src.length);
		}
		return null;
	}


	/**
	 * RSA public key to encrypt the data
	 *
	 * @param src
	 * @param publicKey X.509 encoded public key
	 * @return encrypted bytes, or null on empty input or failure
	 */
	public static byte[] encryptRSA(String src, byte[] publicKey)
	{
		if(TextUtils.isEmpty(src))
			return null;
		try
		{
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(RSA);
			PublicKey keyPublic = keyFactory.generatePublic(keySpec);
			// encryption
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, keyPublic);

			return cipher.doFinal(src.getBytes());
		} catch (Exception ex)
		{
			CRLog.w("encryptRSA ex:" + ex.getMessage() + " publicKey:" + publicKey.length+" src:"+src.length());
		}
		return null;
	}


	/**
	 * RSA to the private key decrypts the data
	 *
	 * @param src Base64 encoded ciphertext
	 * @param privateKey Base64 encoded PKCS#8 private key
	 * @return decrypted text, or "" on empty input or failure
	 */
	public static String decryptRSA(String src, String privateKey)
	{
		if(TextUtils.isEmpty(src))
			return "";
		try
		{
			byte[] keyBytes = Base64.decode(privateKey, Base64.NO_WRAP);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(RSA);
			PrivateKey keyPrivate = keyFactory.generatePrivate(keySpec);

			// Decrypted
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, keyPrivate);

			byte[] decrypted = cipher.doFinal(Base64.decode(src, Base64.NO_WRAP));

			return new String(decrypted);
		} catch (Exception ex)
		{
			CRLog.w("decryptRSA ex:" + ex.getMessage() + " publicKey:" + privateKey.length()+" src:"+src.length());
		}
		return "";
	}
}
