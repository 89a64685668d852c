package com.ralnoro.net.crypto.rsa.partner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
* STAND-IN for the partner server of the RSA secure channel (the server side
* of {@code RsaCipher.keyExchange}), written with plain JCA. It listens on
* 127.0.0.1 and, for each connection, answers the client's SIZ record with its
* own sizes and feature1, exchanges PUB and SEC records, sends its "phase 2"
* digest and checks the client's "phase 3" digest. Then it reads packets, each
* preceded by its length as a 4-byte int, decrypts them, checks the MAC when
* bit 0 of feature1 is on, and answers each with a packet (length first) that
* holds the received bytes with ASCII letters upper-cased.
* <P>
* Start: {@code RsaPartnerServer port rsaKeyLength rc4KeyLength feature1}
*/
public class RsaPartnerServer implements Runnable {

   // Key data length in bytes of RC2/RC4 keys (the client's rc4KeyDataLen, 128 bits).

   private static final int keyDataLen = 16;

   private final ServerSocket serverSocket;
   private final int rsaKeyLength, rc4KeyLength, feature1;
   private final KeyPair keyPair;
   private final SecureRandom random = new SecureRandom();

   public RsaPartnerServer(int port, int rsaKeyLength, int rc4KeyLength, int feature1) throws Exception {
      this.rsaKeyLength = rsaKeyLength;
      this.rc4KeyLength = rc4KeyLength;
      this.feature1 = feature1;
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(new RSAKeyGenParameterSpec(rsaKeyLength, RSAKeyGenParameterSpec.F4), random);
      keyPair = generator.generateKeyPair();
      serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
   }

   public int getPort() {
      return serverSocket.getLocalPort();
   }

   public void close() throws IOException {
      serverSocket.close();
   }

   public void run() {
      while (!serverSocket.isClosed()) {
         try {
            final Socket socket = serverSocket.accept();
            new Thread(() -> serve(socket)).start();
         }
         catch (IOException e) {
            // Closed.
         }
      }
   }

   public static void main(String[] args) throws Exception {
      RsaPartnerServer server = new RsaPartnerServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                                                     Integer.parseInt(args[2]), Integer.parseInt(args[3]));
      System.out.println("RSA partner stand-in listening on 127.0.0.1:" + server.getPort());
      server.run();
   }

   // One connection: key exchange, then packets until the client closes.

   private void serve(Socket socket) {
      try (Socket s = socket) {
         DataInputStream in = new DataInputStream(s.getInputStream());
         DataOutputStream out = new DataOutputStream(s.getOutputStream());
         int n = rsaKeyLength / 8;
         boolean mac = (feature1 & 1) != 0;

         // SIZ: read the client's, answer with ours.
         read(in, 28);
         out.write("SIZ".getBytes("US-ASCII"));
         out.write(0);
         out.writeInt(0);
         out.writeInt(rsaKeyLength);
         out.writeInt(rc4KeyLength);
         out.writeInt(0);
         out.writeInt(feature1);
         out.writeInt(0);
         out.flush();

         // PUB: the client's modulus and exponent, then ours.
         byte[] pub = read(in, 28 + n);
         byte[] clientModulus = Arrays.copyOfRange(pub, 28, 28 + n);
         PublicKey clientKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
            new BigInteger(1, clientModulus), BigInteger.valueOf(intAt(pub, 24))));
         byte[] modulus = unsigned(((RSAPublicKey)keyPair.getPublic()).getModulus(), n);
         out.write("PUB".getBytes("US-ASCII"));
         out.write(1);
         out.writeInt(0);
         out.write(0x06);
         out.write(0x02);
         out.writeShort(0);
         out.writeInt(0xA400);
         out.write("RSA1".getBytes("US-ASCII"));
         out.writeInt(rsaKeyLength);
         out.writeInt(((RSAPublicKey)keyPair.getPublic()).getPublicExponent().intValue());
         out.write(modulus);
         out.flush();

         // SEC: the client's IVs and session keys; the algorithm id is in the blob header.
         byte[] sec = read(in, 36 + n + (mac ? 12 + n : 0));
         Session session = new Session(intAt(sec, 28), mac);
         session.partnerIv1 = Arrays.copyOfRange(sec, 8, 16);
         session.partnerIv2 = Arrays.copyOfRange(sec, 16, 24);
         Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
         session.partnerKey1 = session.keyData(rsa.doFinal(sec, 36, n));
         if (mac)
            session.partnerKey2 = session.keyData(rsa.doFinal(sec, 48 + n, n));

         // Our SEC, then the "phase 2" digest.
         ByteArrayOutputStream record = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(record);
         dos.write("SEC".getBytes("US-ASCII"));
         dos.write(1);
         dos.writeInt(0);
         dos.write(session.iv1);
         dos.write(mac ? session.iv2 : new byte [8]);
         rsa.init(Cipher.ENCRYPT_MODE, clientKey, random);
         for (int i = 0; i < (mac ? 2 : 1); i++) {
            dos.write(0x01);
            dos.write(0x02);
            dos.writeShort(0);
            dos.writeInt(session.algId);
            dos.writeInt(0xA400);
            dos.write(rsa.doFinal(i == 0 ? session.key1 : session.key2, 0, session.effective));
         }
         MessageDigest md5 = MessageDigest.getInstance("MD5");
         md5.update(session.reversed(session.partnerKey1));
         if (mac)
            md5.update(session.reversed(session.partnerKey2));
         md5.update(clientModulus);
         md5.update(session.reversed(session.key1));
         if (mac)
            md5.update(session.reversed(session.key2));
         md5.update(modulus);
         md5.update("phase 2".getBytes("US-ASCII"));
         dos.write(md5.digest());
         record.writeTo(out);
         out.flush();

         // The client's "phase 3" digest.
         md5.update(session.reversed(session.key1));
         if (mac)
            md5.update(session.reversed(session.key2));
         md5.update(clientModulus);
         md5.update(modulus);
         md5.update("phase 3".getBytes("US-ASCII"));
         if (!MessageDigest.isEqual(md5.digest(), read(in, 16)))
            throw new IOException("bad phase 3 digest");

         // Packets.
         while (true) {
            int length;
            try {
               length = in.readInt();
            }
            catch (EOFException e) {
               return;
            }
            byte[] answer = session.decrypt(read(in, length));
            for (int i = 0; i < answer.length; i++)
               if (answer[i] >= 'a' && answer[i] <= 'z')
                  answer[i] -= 32;
            byte[] packet = session.encrypt(answer);
            out.writeInt(packet.length);
            out.write(packet);
            out.flush();
         }
      }
      catch (Exception e) {
         System.err.println("RSA partner stand-in: " + e);
      }
   }

   // The session ciphers of one connection, keyed as RsaCipher keys them.

   private class Session {
      final int algId;
      final boolean mac;
      final int keyLength, effective, saltSize;
      final byte[] key1, key2, iv1 = new byte [8], iv2 = new byte [8];
      byte[] partnerKey1, partnerKey2, partnerIv1, partnerIv2;

      Session(int algId, boolean mac) {
         this.algId = algId;
         this.mac = mac;
         keyLength = algId == 0x6601 ? 8 : algId == 0x6603 ? 24 : keyDataLen;
         effective = keyLength == keyDataLen ? rc4KeyLength / 8 : keyLength;
         saltSize = keyLength == keyDataLen ? (keyDataLen * 8 - rc4KeyLength) / 8 : 0;
         key1 = new byte [keyLength];
         key2 = new byte [keyLength];
         random.nextBytes(key1);
         random.nextBytes(key2);
         if (algId != 0x6801) {
            random.nextBytes(iv1);
            random.nextBytes(iv2);
         }
      }

      byte[] keyData(byte[] effectiveData) {
         return Arrays.copyOf(effectiveData, keyLength);
      }

      byte[] reversed(byte[] keyData) {
         byte[] reversed = new byte [effective];
         for (int i = 0; i < effective; i++)
            reversed[i] = keyData[effective - 1 - i];
         return reversed;
      }

      byte[] mac(byte[] keyData, byte[] data) throws Exception {
         MessageDigest md5 = MessageDigest.getInstance("MD5");
         md5.update(reversed(keyData));
         return md5.digest(data);
      }

      Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
         Cipher cipher;
         switch (algId) {
            case 0x6601:
               cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
               cipher.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
               break;
            case 0x6603:
               cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
               cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
               break;
            case 0x6602:
               cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");
               cipher.init(mode, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(rc4KeyLength, iv));
               break;
            default:
               cipher = Cipher.getInstance("ARCFOUR");
               cipher.init(mode, new SecretKeySpec(key, "ARCFOUR"));
         }
         return cipher;
      }

      // Packet: [salt1][salt2 when MAC][encrypted MAC][encrypted body].

      byte[] decrypt(byte[] packet) throws Exception {
         int pos = 0;
         if (saltSize > 0) {
            System.arraycopy(packet, pos, partnerKey1, effective, saltSize);
            pos += saltSize;
            if (mac) {
               System.arraycopy(packet, pos, partnerKey2, effective, saltSize);
               pos += saltSize;
            }
         }
         byte[] digest = null;
         if (mac) {
            int encryptedDigestSize = algId == 0x6801 ? 16 : 24;
            digest = cipher(Cipher.DECRYPT_MODE, partnerKey2, partnerIv2).doFinal(packet, pos, encryptedDigestSize);
            pos += encryptedDigestSize;
         }
         byte[] body = cipher(Cipher.DECRYPT_MODE, partnerKey1, partnerIv1).doFinal(packet, pos, packet.length - pos);
         if (mac && !MessageDigest.isEqual(digest, mac(partnerKey1, body)))
            throw new IOException("bad packet MAC");
         return body;
      }

      byte[] encrypt(byte[] body) throws Exception {
         ByteArrayOutputStream packet = new ByteArrayOutputStream();
         if (saltSize > 0) {
            byte[] salt = new byte [saltSize];
            random.nextBytes(salt);
            System.arraycopy(salt, 0, key1, effective, saltSize);
            packet.write(salt);
            if (mac) {
               random.nextBytes(salt);
               System.arraycopy(salt, 0, key2, effective, saltSize);
               packet.write(salt);
            }
         }
         if (mac)
            packet.write(cipher(Cipher.ENCRYPT_MODE, key2, iv2).doFinal(mac(key1, body)));
         packet.write(cipher(Cipher.ENCRYPT_MODE, key1, iv1).doFinal(body));
         return packet.toByteArray();
      }
   }

   private static byte[] read(DataInputStream in, int length) throws IOException {
      byte[] data = new byte [length];
      in.readFully(data);
      return data;
   }

   private static int intAt(byte[] data, int offset) {
      return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
           | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
   }

   private static byte[] unsigned(BigInteger value, int length) {
      byte[] data = value.toByteArray();
      return Arrays.copyOfRange(data, data.length - length, data.length);
   }
}
