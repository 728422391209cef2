/*
 * verifyPurchase() refuses empty input first, then builds the RSA key with generatePublicKey() and
 * checks the signature with verify(). Key problems and signature problems take different paths:
 * generatePublicKey() turns them into IOException, verify() into false, so callers can tell a
 * broken key from a refused purchase.
 */
package device;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's public key: an RSA (SHA1withRSA) signature of the
 * purchase JSON, with the X.509 key and the signature given in Base64.
 */
public final class PurchaseVerifier
{
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	
	private PurchaseVerifier()
	{
	}
	
	/**
	 * Returns true only if signature is a valid signature of signedData under base64PublicKey.
	 * Empty input or a signature that does not verify gives false.
	 *
	 * @throws IOException if the key is not valid Base64 or not a valid X.509 RSA key
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
			throws IOException
	{
		// Checked before any decoding, so an empty or null key gives false rather than
		// IOException.
		if (isEmpty(base64PublicKey) || isEmpty(signedData) || isEmpty(signature))
		{
			return false;
		}
		PublicKey key = generatePublicKey(base64PublicKey);
		return verify(key, signedData, signature);
	}
	
	private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException
	{
		try
		{
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			// The decoded bytes must be a DER X.509 SubjectPublicKeyInfo, the form
			// PublicKey.getEncoded() gives for an RSA key.
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		}
		catch (NoSuchAlgorithmException e)
		{
			// RSA is available on every Android version.
			throw new RuntimeException(e);
		}
		catch (InvalidKeySpecException e)
		{
			throw new IOException("Invalid key specification: " + e);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("Public key is not valid Base64: " + e);
		}
	}
	
	private static boolean verify(PublicKey publicKey, String signedData, String signature)
	{
		byte[] signatureBytes;
		try
		{
			// Signature text that is not Base64 counts as a failed check, not an error.
			signatureBytes = Base64.decode(signature, Base64.DEFAULT);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
		try
		{
			Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
			signatureAlgorithm.initVerify(publicKey);
			// The data is hashed as UTF-8, so it must be exactly the string that was signed; one
			// changed character fails the check.
			signatureAlgorithm.update(signedData.getBytes(StandardCharsets.UTF_8));
			return signatureAlgorithm.verify(signatureBytes);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvalidKeyException e)
		{
			// A key unusable for this check, like malformed signature bytes below, ends as false
			// rather than an exception.
			return false;
		}
		catch (SignatureException e)
		{
			return false;
		}
	}
	
	private static boolean isEmpty(String s)
	{
		// No trimming: a string of spaces is not empty and goes on to decoding.
		return s == null || s.isEmpty();
	}
}
