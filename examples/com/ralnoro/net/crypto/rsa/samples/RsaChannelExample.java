package com.ralnoro.net.crypto.rsa.samples;

import com.ralnoro.net.crypto.CipherInterface;
import com.ralnoro.net.crypto.rsa.RsaCrypto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

/**
* Opens an RSA channel cipher, exchanges keys with the partner stand-in
* (start it first), sends one line and prints the partner's answer.
* Arguments: [port [algorithm [line]]], default 7777 RC4 "hello, partner".
*/
public class RsaChannelExample {

   public static void main(String[] args) throws Exception {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
      RsaCrypto crypto = new RsaCrypto(new Properties());
      crypto.setName(args.length > 1 ? args[1] : "RC4");
      byte[] line = (args.length > 2 ? args[2] : "hello, partner").getBytes("UTF-8");

      try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
         DataInputStream in = new DataInputStream(socket.getInputStream());
         DataOutputStream out = new DataOutputStream(socket.getOutputStream());
         CipherInterface cipher = crypto.openCipher();
         cipher.keyExchange(in, out);

         // Each packet goes with its length ahead of it.
         out.writeInt(cipher.getCipherTextLength(line.length));
         cipher.encrypt(line, 0, line.length, out);

         int length = in.readInt();
         byte[] answer = new byte [cipher.getMaxPlainTextLength(length)];
         int size = cipher.decrypt(in, length, answer, 0);
         System.out.println(new String(answer, 0, size, "UTF-8"));
         cipher.close();
      }
   }
}
