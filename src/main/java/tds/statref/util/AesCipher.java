package tds.statref.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides encryption and decryption using the AES algorithm.
 */
public final class AesCipher {
  private final static SecretKey aesKey = deriveKey(new byte[] {});

  private final static SecretKey aesKeyAlt = deriveKey(new byte[] {}
  );
  /**
   * Encrypts a string using AES.
   *
   * @param text the string to encrypt
   * @return an implementation-specific string of encrypted data followed by additional hex encoding
   */
  public static String encrypt(String text) {
    try {
      if (aesKey == null) {
        return text;
      }

      byte[] enc = text.getBytes("UTF-8");

      Cipher ecipher= Cipher.getInstance("AES");
      ecipher.init(Cipher.ENCRYPT_MODE, aesKey);

      enc = ecipher.doFinal(enc);

      // Now we end up with a raw byte string
      // Convert to something printable without breaking the length
      //
      String s = "";
      if (enc == null) {
        s = "";
      } else {
        StringBuilder tmp = new StringBuilder(enc.length*2);
        for (int i = 0; i < enc.length; i++) {
          char high = "0123456789ABCDEF".charAt((enc[i] >> 4) & 0x0F);
          char low = "0123456789ABCDEF".charAt(enc[i] & 0x0F);

          tmp.append(high).append(low);
        }
        s = tmp.toString();
      }

      return s;
    } catch (Exception ignore) {
      return text;
    }
  }

  private static SecretKey deriveKey (final byte[] obfuscated) {
    try {
      byte[] derived = KeyDerivation.derive(obfuscated);

      return new SecretKeySpec(derived, "AES");
    }
    catch (Exception ignore) {
      return null;
    }
  }

  /**
   * Decrypts a string that has been encrypted using AesCipher.encrypt().
   *
   * @param data the string to decrypt
   * @return the decrypted string
   */
  public static String decrypt(String data) {
    if (StringUtils.isEmpty(data)) {
      return "";
    }

    try {
      if (aesKey == null) {
        return data;
      }

      //decode the base-16 data
      int count = data.length() / 2;
      byte[] bytes = new byte[count];
      for (int i = 0; i < bytes.length; ++i) {
        String byteString = data.substring(i * 2, (i * 2) + 2);
        Integer byteValue = Integer.valueOf(byteString, 16);
        bytes[i] = byteValue.byteValue();
      }

      //decrypt the base-16 data after initializing the Cipher
      Cipher dcipher = Cipher.getInstance("AES");
      dcipher.init(Cipher.DECRYPT_MODE, aesKey);
      byte[] dec = dcipher.doFinal(bytes);
      return new String(dec, "UTF-8");
    } catch (Exception e) {
      return data;
    }
  }
}
