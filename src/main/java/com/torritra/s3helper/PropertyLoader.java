/*
 * Decrypts a stored access key and secret key once and keeps them for building the S3 client. The
 * constructor does all the work. getInstance keeps a lazily created shared instance, and the
 * getters return the decrypted strings, or null if decryption failed.
 */
package com.torritra.s3helper;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PropertyLoader
{
        private static PropertyLoader instance = null;
        /**
         * Set true only when both keys decrypt to something other than an empty string or the
         * literal CHANGEME.
         */
        private boolean hasCredentials = false;
        private String accessKey = null;
        private String secretKey = null;

        public PropertyLoader()
        {
                // The access and secret keys are stored AES-encrypted and Base64-encoded;
                // the AES key is derived from the SHA-1 digest of the seed below.
                try
                {
                // Any exception in this block is swallowed, so a failure leaves hasCredentials
                // false and the keys null.
                final String keySeed = "MagAppZine";
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                // SHA-1 yields 20 bytes, and copyOf keeps the first 16, which is the 128-bit key
                // size AES accepts here.
                SecretKeySpec secretKeySpec = new SecretKeySpec(
                (Arrays.copyOf(sha.digest(keySeed.getBytes()), 16)), "AES/ECB/PKCS7Padding");
                String key1b64 = "edu41RLyCShJCmCcvssK5bnyNLDCTV1odyfpK+Q7GoM=\n";
                String key2b64 = "s8Oxz9XMwmAFB25uMe/7Oeh9CN+k3FhPVCOjgAy9ri9TtpoHIxEptL6idaY7rHhj\n";
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                // In ECB mode each value decrypts on its own. doFinal strips the padding and
                // resets the cipher to its initialized state, so one init serves both keys.
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
                byte[] key1 = Base64.decode(key1b64, Base64.DEFAULT);
                byte[] key2 = Base64.decode(key2b64, Base64.DEFAULT);
                byte[] decryptedKey1 = cipher.doFinal(key1);
                byte[] decryptedKey2 = cipher.doFinal(key2);
                // The decrypted bytes become text in the platform default charset.
                accessKey = new String(decryptedKey1);
                this.secretKey = new String(decryptedKey2);

                        if ((accessKey == null || accessKey.equals("") || accessKey.equals("CHANGEME")) ||
                                (secretKey == null || secretKey.equals("") || secretKey.equals("CHANGEME")))
                        {
                                hasCredentials = false;
                        }
                        else
                        {
                                hasCredentials = true;
                        }
                } 
                catch (Exception ex)
                {
                }
        }

        /**
         * Not synchronized: the first call creates the instance and every later call reuses it.
         */
        public static PropertyLoader getInstance()
        {
                if (instance == null)
                        instance = new PropertyLoader();

                        return instance;
        }

        public boolean hasCredentials()
        {
                return hasCredentials;
        }

        public String getAccessKey()
        {
                return accessKey;
        }

        public String getSecretKey()
        {
                return secretKey;
        }
}
