/*
 * Tests the channel cipher of RsaCrypto against RsaPartnerServer threads on the loopback address.
 * It covers round trips of random packets for each algorithm and mode, refusal of an unknown
 * encryptionMode, and key exchanges and packets that fail when one bit is flipped. Partners start
 * on first use, one per mode and MAC setting, in a static map shared by all tests, and are closed
 * after the last test. Each packet crosses the socket as a four-byte length followed by
 * ciphertext, and the partner answers with the same bytes, lower-case letters turned to upper
 * case.
 */
package com.ralnoro.net.crypto.rsa;

import static org.junit.jupiter.api.Assertions.*;

import com.ralnoro.net.crypto.CipherInterface;
import com.ralnoro.net.crypto.CryptoException;
import com.ralnoro.net.crypto.rsa.partner.RsaPartnerServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

class RsaCipherTest {

   // One partner per mode and MAC setting: strong is 1024/128, global 512/40.
   private static final Map<String, RsaPartnerServer> partners = new HashMap<>();

   /**
    * The map key joins mode and flag, so strong0 and strong1 are separate partners; getPort
    * reports where the started server listens.
    */
   private static synchronized int partner(String mode, int feature1) throws Exception {
      String key = mode + feature1;
      if (!partners.containsKey(key)) {
         boolean strong = mode.equals("strong");
         RsaPartnerServer server = new RsaPartnerServer(0, strong ? 1024 : 512, strong ? 128 : 40, feature1);
         new Thread(server).start();
         partners.put(key, server);
      }
      return partners.get(key).getPort();
   }

   @AfterAll
   static void stopPartners() throws IOException {
      for (RsaPartnerServer server : partners.values())
         server.close();
   }

   private static RsaCrypto crypto(String mode, String name) throws CryptoException {
      Properties props = new Properties();
      props.setProperty("encryptionMode", mode);
      RsaCrypto crypto = new RsaCrypto(props);
      crypto.setName(name);
      return crypto;
   }

   /** each algorithm once, the MAC (feature1) on for half of them; DES also with a partner of 40-bit RC keys */
   static Stream<Arguments> channels() {
      return Stream.of(Arguments.of("strong", "DES", 0, "strong"), Arguments.of("strong", "TRIPLEDES", 1, "strong"),
                       Arguments.of("strong", "RC2", 0, "strong"), Arguments.of("strong", "RC4", 1, "strong"),
                       Arguments.of("global", "RC2", 1, "global"), Arguments.of("global", "RC4", 0, "global"),
                       Arguments.of("strong", "DES", 1, "global"));
   }

   @ParameterizedTest
   @MethodSource("channels")
   void packetsReachThePartnerAndItsAnswersDecrypt(String mode, String name, int feature1, String partnerMode) throws Exception {
      RsaCrypto crypto = crypto(mode, name);
      assertTrue(crypto.getSupportedNames().contains(name));
      // Seeding with feature1 makes the packet bytes the same on every run.
      Random random = new Random(feature1);
      // The second round reconnects and checks that a fresh openCipher and key exchange work after
      // the previous cipher was closed.
      for (int round = 0; round < 2; round++) { // closing the only cipher clears the crypto's keys
         try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), partner(partnerMode, feature1))) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            CipherInterface cipher = crypto.openCipher();
            cipher.keyExchange(in, out);
            // Lengths 1, 8, 13 and 300 give less than a DES block, exactly one block, a partial
            // second block and many blocks.
            for (int len : new int[] { 1, 8, 13, 300 }) {
               byte[] data = new byte [len];
               random.nextBytes(data);
               ByteArrayOutputStream packet = new ByteArrayOutputStream();
               // Encrypting into a ByteArrayOutputStream first lets the returned count be checked
               // against the bytes really written and against getCipherTextLength.
               int written = cipher.encrypt(data, 0, len, packet);
               assertEquals(packet.size(), written);
               assertEquals(written, cipher.getCipherTextLength(len));
               assertTrue(cipher.getMaxPlainTextLength(written) >= len);
               out.writeInt(written);
               packet.writeTo(out);

               int length = in.readInt();
               assertEquals(cipher.getCipherTextLength(len), length);
               // One spare byte with offset 1 checks that decrypt writes at the offset given
               // rather than at 0.
               byte[] answer = new byte [cipher.getMaxPlainTextLength(length) + 1];
               assertEquals(len, cipher.decrypt(in, length, answer, 1));
               for (int i = 0; i < len; i++)
                  assertEquals(data[i] >= 'a' && data[i] <= 'z' ? data[i] - 32 : data[i], answer[i + 1]);
            }
            cipher.close();
         }
      }
   }

   @Test
   void badEncryptionModeIsRefused() {
      Properties props = new Properties();
      props.setProperty("encryptionMode", "medium");
      CryptoException e = assertThrows(CryptoException.class, () -> new RsaCrypto(props));
      // The expected text is the exception's full message, including the resource name before the
      // colon.
      assertEquals("crypto.rsa.R07.ex.txt: Bad value for encryptionMode option: medium.", e.getMessage());
   }

   // The partner's stream with one bit flipped: byte 3 is its SIZ record version, byte 363 the last
   // byte of its "phase 2" digest (SIZ 28 + PUB 156 + SEC 164 with 1024-bit keys and no MAC).
   @ParameterizedTest
   @CsvSource({ "3, crypto.rsa.R00.ex.txt: Bad key size record version.",
                "363, crypto.rsa.R06.ex.txt: Partner's session key message was altered in transit." })
   void alteredPartnerRecordsFailTheKeyExchange(int index, String message) throws Exception {
      try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), partner("strong", 0))) {
         // The wrapper counts in pos the bytes passed through read(byte[],int,int), and flips bit
         // 0 of the byte at absolute offset index when it falls in the current chunk; with index 3
         // and a first read of 10 bytes, b[off+3] is flipped.
         InputStream in = new FilterInputStream(socket.getInputStream()) {
            long pos = 0;

            public int read(byte[] b, int off, int len) throws IOException {
               int n = super.read(b, off, len);
               if (n > 0 && index >= pos && index < pos + n)
                  b[off + (int)(index - pos)] ^= 1;
               // Math.max keeps an end-of-stream -1 from moving pos backwards.
               pos += Math.max(n, 0);
               return n;
            }
         };
         CipherInterface cipher = crypto("strong", "DES").openCipher();
         CryptoException e = assertThrows(CryptoException.class, () -> cipher.keyExchange(in, socket.getOutputStream()));
         assertEquals(message, e.getMessage());
      }
   }

   @Test
   void alteredPartnerPacketFailsItsMac() throws Exception {
      try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), partner("strong", 1))) {
         DataInputStream in = new DataInputStream(socket.getInputStream());
         DataOutputStream out = new DataOutputStream(socket.getOutputStream());
         CipherInterface cipher = crypto("strong", "RC4").openCipher();
         cipher.keyExchange(in, out);
         byte[] data = "hello".getBytes("US-ASCII");
         out.writeInt(cipher.getCipherTextLength(data.length));
         cipher.encrypt(data, 0, data.length, out);
         // The answer is read raw and altered before decryption, which reads it back from a
         // ByteArrayInputStream of exactly that length.
         byte[] packet = new byte [in.readInt()];
         in.readFully(packet);
         packet[packet.length - 1] ^= 1; // the last letter of the partner's "HELLO"
         CryptoException e = assertThrows(CryptoException.class,
            () -> cipher.decrypt(new ByteArrayInputStream(packet), packet.length, new byte [packet.length], 0));
         assertEquals("crypto.rsa.R08.ex.txt: Partner's message was altered in transit.", e.getMessage());
      }
   }
}
