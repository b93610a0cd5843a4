/*
 * Performs the Diffie-Hellman side of a key exchange. A constructor fixes the group, either one of
 * the built-in groups or a modulus and base supplied by the caller. It then generates a key pair
 * whose public value passes KeyUtil validation and keeps the private key for later. generateSecret
 * combines that private key with a peer's public value in the same group to produce the shared
 * secret. Algorithm names, debug text and the built-in group constants all come from the string
 * table that the static initializer fills through mask and decode, so that initializer runs before
 * any key work.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

import com.ibm.jsse2.util.KeyUtil;

final class DHKeyExchange {

   private BigInteger modulus;
   private BigInteger base;
   private PrivateKey privateKey;
   private BigInteger publicValue;
   /**
    * Extra attempts allowed after the first failed validation; with 2, at most three key pairs are
    * generated.
    */
   private static int maxRetries = 2;
   private static final Debug debug;
   static final BigInteger DEFAULT_MODULUS;
   static final BigInteger DEFAULT_BASE;
   static final BigInteger DEFAULT_EXTRA;
   static final BigInteger SECONDARY_MODULUS;
   static final BigInteger SECONDARY_BASE;
   static final BigInteger SECONDARY_EXTRA;
   static final BigInteger TERTIARY_MODULUS;
   static final BigInteger TERTIARY_BASE;
   static final BigInteger TERTIARY_EXTRA;
   private static final String[] STRINGS;


   /**
    * With alternateGroup false the default group is used; otherwise the secondary group is taken
    * only when JvmInfo.getMode() is not 1 and getLevel() is 0, and the tertiary group in every
    * other case.
    */
   DHKeyExchange(boolean alternateGroup, SecureRandom random) {
      if(alternateGroup) {
         if(JvmInfo.getMode() != 1 && JvmInfo.getLevel() == 0) {
            this.modulus = SECONDARY_MODULUS;
            this.base = SECONDARY_BASE;
         } else {
            this.modulus = TERTIARY_MODULUS;
            this.base = TERTIARY_BASE;
         }
      } else {
         this.modulus = DEFAULT_MODULUS;
         this.base = DEFAULT_BASE;
      }

      this.initKeyPair(this.modulus, this.base, random);
   }

   DHKeyExchange(BigInteger modulus, BigInteger base, SecureRandom random) {
      this.modulus = modulus;
      this.base = base;
      this.initKeyPair(modulus, base, random);
   }

   /**
    * Fails with an unchecked RuntimeException both when generation throws and when no validated
    * pair comes back, so a constructor never returns an instance lacking a key pair.
    */
   void initKeyPair(BigInteger modulus, BigInteger base, SecureRandom random) {
      try {
         KeyPairGenerator generator = CryptoFactory.getKeyPairGenerator(STRINGS[3]);
         generator.initialize(new DHParameterSpec(modulus, base), random);
         if(debug != null && Debug.isOn(STRINGS[1])) {
            System.out.println(STRINGS[8] + generator.getProvider());
         }

         DHPublicKeySpec spec = this.generateCheckedKeyPair(generator);
         if(spec == null) {
            throw new RuntimeException(STRINGS[7]);
         } else {
            // Only the public value Y is kept here; the matching private key was already stored by
            // generateCheckedKeyPair.
            this.publicValue = spec.getY();
         }
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(STRINGS[7], e);
      }
   }

   /**
    * DH keys give up Y, p and g directly; any other key type is converted through a KeyFactory,
    * and any failure there becomes a RuntimeException.
    */
   static DHPublicKeySpec toKeySpec(PublicKey key) {
      if(key instanceof DHPublicKey) {
         DHPublicKey dhKey = (DHPublicKey)key;
         DHParameterSpec params = dhKey.getParams();
         return new DHPublicKeySpec(dhKey.getY(), params.getP(), params.getG());
      } else {
         try {
            KeyFactory factory = CryptoFactory.getKeyFactory(STRINGS[0]);
            return factory.getKeySpec(key, DHPublicKeySpec.class);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }
   }

   BigInteger getP() {
      return this.modulus;
   }

   BigInteger getG() {
      return this.base;
   }

   BigInteger getPublicValue() {
      return this.publicValue;
   }

   SecretKey generateSecret(BigInteger peerPublicValue, boolean skipValidation) throws IOException {
      try {
         KeyFactory factory = CryptoFactory.getKeyFactory(STRINGS[3]);
         // The peer value is paired with this instance's own p and g, so both sides must have
         // agreed on the group beforehand.
         DHPublicKeySpec spec = new DHPublicKeySpec(peerPublicValue, this.modulus, this.base);
         PublicKey peerKey = factory.generatePublic(spec);
         KeyAgreement agreement = CryptoFactory.getKeyAgreement(STRINGS[3]);
         if(debug != null && Debug.isOn(STRINGS[1])) {
            System.out.println(STRINGS[6] + agreement.getProvider());
         }

         // A failed check surfaces as SSLHandshakeException, an IOException, so callers treat it
         // as a handshake failure rather than an internal error.
         if(!skipValidation) {
            try {
               KeyUtil.validateKeySpec(spec);
            } catch (InvalidKeyException e) {
               throw new SSLHandshakeException(e.getMessage());
            }
         }

         agreement.init(this.privateKey);
         if(debug != null && Debug.isOn(STRINGS[1])) {
            System.out.println(STRINGS[5] + agreement.getProvider());
         }

         // true marks this as the last phase, since two-party Diffie-Hellman needs only one.
         agreement.doPhase(peerKey, true);
         return agreement.generateSecret(STRINGS[2]);
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(STRINGS[4], e);
      }
   }

   // Generates key pairs until the public value passes validation, giving up after maxRetries retries.
   private DHPublicKeySpec generateCheckedKeyPair(KeyPairGenerator generator) throws GeneralSecurityException {
      int attempt = 0;

      while(attempt <= maxRetries) {
         KeyPair pair = generator.generateKeyPair();
         // Stored on every attempt so the kept private key always belongs to the last pair
         // generated, which is the one returned on success.
         this.privateKey = pair.getPrivate();
         DHPublicKeySpec spec = toKeySpec(pair.getPublic());

         try {
            KeyUtil.validateKeySpec(spec);
            return spec;
         } catch (InvalidKeyException e) {
            // Example with maxRetries 2: attempts 0 and 1 fail and loop again, while a failure on
            // attempt 2 rethrows the validation error to initKeyPair.
            if(attempt == maxRetries) {
               throw e;
            }

            ++attempt;
         }
      }
      return null;
   }

   // First stage of string decoding: a single-character value has its character masked.
   private static char[] mask(String value) {
      char[] chars = value.toCharArray();
      int length;
      do {
         length = chars.length;
         if (length != 1) {
            return chars;
         }
      } while (length == 0);
      // Only a one-character array reaches here; for example 'A' (0x41) XOR 0x6f gives '.' (0x2e).
      chars[0] ^= 0x6f;
      return chars;
   }

   // Second stage of string decoding: every character is XORed with a rotating five-value key.
   private static String decode(char[] chars) {
      int length = chars.length;
      int index = 0;
      while (index < length) {
         int key;
         // The key is picked by position modulo 5; for example, index 7 gives 7 % 5 = 2 and key 3.
         switch (index % 5) {
            case 0:
               key = 106;
               break;
            case 1:
               key = 126;
               break;
            case 2:
               key = 3;
               break;
            case 3:
               key = 48;
               break;
            default:
               key = 111;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
         index++;
      }
      // Interned so that equal decoded strings share one instance.
      return new String(chars).intern();
   }

   static  {
      String[] strings = new String[18];
      strings[0] = decode(mask(""));
      strings[1] = decode(mask(""));
      strings[2] = decode(mask(""));
      strings[3] = decode(mask(""));
      strings[4] = decode(mask(""));
      strings[5] = decode(mask(""));
      strings[6] = decode(mask(""));
      strings[7] = decode(mask(""));
      strings[8] = decode(mask(""));
      strings[9] = decode(mask(""));
      strings[10] = decode(mask(""));
      strings[11] = decode(mask(""));
      strings[12] = decode(mask(""));
      strings[13] = decode(mask(""));
      strings[14] = decode(mask(""));
      strings[15] = decode(mask(""));
      strings[16] = decode(mask(""));
      strings[17] = decode(mask(""));
      // STRINGS must be assigned before the lines below, which read it for the debug instance and
      // the group constants.
      STRINGS = strings;
      debug = Debug.getInstance(decode(mask("")));
      // Each group constant is parsed from base-16 text taken from the decoded table.
      DEFAULT_MODULUS = new BigInteger(STRINGS[14], 16);
      DEFAULT_BASE = new BigInteger(STRINGS[9], 16);
      DEFAULT_EXTRA = new BigInteger(STRINGS[12], 16);
      SECONDARY_MODULUS = new BigInteger(STRINGS[13], 16);
      SECONDARY_BASE = new BigInteger(STRINGS[17], 16);
      SECONDARY_EXTRA = new BigInteger(STRINGS[15], 16);
      TERTIARY_MODULUS = new BigInteger(STRINGS[16], 16);
      TERTIARY_BASE = new BigInteger(STRINGS[11], 16);
      TERTIARY_EXTRA = new BigInteger(STRINGS[10], 16);
   }
}
