/*
 * Signs and verifies text with RSA over an MD5 digest through the JDK Signature API, and turns
 * bytes into lowercase hex. sign returns raw signature bytes, and toHex turns them into the hex
 * text that verify takes as strSignature. Both sides encode the message as ISO-8859-1, so signer
 * and verifier must pass exactly the same string. Characters outside that charset become '?'
 * before signing. Failures are printed and turned into null or false rather than thrown.
 */
package upa.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public final class SignatureUtil
{
  /**
   * Indexed by a 4-bit value from 0 to 15; the lowercase letters make toHex output lowercase.
   */
  private static char[] HEX_DIGITS = { 
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
    'a', 'b', 'c', 'd', 'e', 'f' };

  public static byte[] sign(String message, PrivateKey prikey)
  {
    try
    {
      Signature signature = Signature.getInstance("MD5withRSA");
      signature.initSign(prikey);
      signature.update(message.getBytes("ISO-8859-1"));

      return signature.sign();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (SignatureException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // Null stands for any failure, and toHex throws on null, so callers must check before
    // converting.
    return null;
  }

  public static boolean verify(String message, String strSignature, PublicKey pubkey)
  {
    // Missing inputs give false without touching the Signature API.
    if ((message == null) || (strSignature == null) || (pubkey == null))
      return false;
    try
    {
      Signature signature = Signature.getInstance("MD5withRSA");
      signature.initVerify(pubkey);
      signature.update(message.getBytes("ISO-8859-1"));
      // Two hex characters make one byte, and an odd trailing character is ignored, so a
      // 5-character string yields 2 bytes. A non-hex pair throws NumberFormatException, which is
      // caught below and yields false.
      byte[] retBytes = new byte[strSignature.length() / 2];
      for (int i = 0; i < retBytes.length; i++)
      {
        retBytes[i] = ((byte)Integer.parseInt(strSignature
          .substring(i * 2, i * 2 + 2), 16));
      }
      return signature.verify(retBytes);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (SignatureException e) {
      e.printStackTrace();
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Splits each byte into its high and low nibble. Masking before the unsigned shift keeps sign
   * extension out, so the byte -1 (0xFF) gives "ff" and the byte 10 gives "0a". A null array
   * throws.
   */
  public static String toHex(byte[] src)
  {
    StringBuilder sb = new StringBuilder(src.length << 1);

    for (int i = 0; i < src.length; i++) {
      sb.append(HEX_DIGITS[((src[i] & 0xF0) >>> 4)]);
      sb.append(HEX_DIGITS[(src[i] & 0xF)]);
    }
   return sb.toString();
  }
}
