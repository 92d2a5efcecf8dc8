/*
 * Speaks the ADB wire protocol as a host over one Android USB bulk IN and OUT endpoint pair.
 * connect sends a connection packet, answers auth challenges with an RSA key pair kept in keyDir,
 * and records the peer's version and payload limit. After that, shell opens a stream for a command
 * and collects its output, and push opens a sync stream and sends a file as SEND, DATA and DONE
 * records, each waiting for an acknowledgement. All traffic goes through writeBytes and
 * readMessage, which share remoteVersion and maxData with connect, so connect must succeed before
 * shell or push is called.
 */
package adb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The public entry points synchronize on the instance, so connect, shell, push and close never
 * interleave their messages on the same endpoints.
 */
public final class AdbUsbConnection implements AutoCloseable {
   /**
    * Shared by every instance in the process, so two connections never hand out the same local
    * stream id at once; callers loop past zero, so a wrapped counter never yields id 0.
    */
   public static final AtomicInteger nextLocalId = new AtomicInteger(1);
   public final File keyDir;
   public final UsbDeviceConnection connection;
   public final UsbInterface usbInterface;
   public final UsbEndpoint inEndpoint;
   public final UsbEndpoint outEndpoint;
   /**
    * Set by loadOrCreateKeys and cleared by close; encodedPublicKey is the form sent when a second
    * challenge arrives.
    */
   public PrivateKey privateKey;
   public RSAPublicKey publicKey;
   public byte[] encodedPublicKey;
   /**
    * Written under the instance lock in connect and close; volatile so a read outside the lock
    * still sees the latest value.
    */
   public volatile boolean connected = false;
   /**
    * These defaults are restored at each connect attempt; readMessage rejects payloads above
    * maxData and checks checksums only while remoteVersion is at most 16777216.
    */
   public int remoteVersion = 16777217;
   public int maxData = 4096;
   /**
    * Counts auth challenges within one connect; only the first is answered with a signature.
    */
   public int authAttempts = 0;

   /**
    * Only stores the handles; nothing is sent until connect.
    */
   public AdbUsbConnection(
      File keyDir, UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint
   ) {
      this.keyDir = keyDir;
      this.connection = connection;
      this.usbInterface = usbInterface;
      this.inEndpoint = inEndpoint;
      this.outEndpoint = outEndpoint;
   }

   public synchronized void connect() throws IOException, GeneralSecurityException {
      if (!this.connected) {
         this.loadOrCreateKeys();
         // Reset before the handshake so limits left from an earlier session do not steer
         // readMessage while the new peer's reply is read.
         this.remoteVersion = 16777217;
         this.maxData = 4096;
         // authAttempts is cleared so the first challenge of this handshake is signed again; the
         // packet then offers version 16777216 below API level 28 and 16777217 from it, with a
         // payload limit of 262144 or 1048576 respectively.
         this.authAttempts = 0;
         // CNXN
         this.writeBytes(
            PacketBuilder.buildPacket(
               1314410051,
               Build.VERSION.SDK_INT < 28 ? 16777216 : 16777217,
               Build.VERSION.SDK_INT >= 28 ? 1048576 : 262144,
               PacketBuilder.HOST_PREFIX
            )
         );
         // One 30-second window covers every auth round trip as well as the final reply, and
         // messages with other commands are read and dropped.
         long deadline = System.currentTimeMillis() + 30000L;

         while (System.currentTimeMillis() < deadline) {
            AdbMessage msg = this.readMessage();
            switch (msg.command) {
               case 1213486401:
                  // handleAuth sends a signature or the public key, and the loop keeps reading for
                  // the next challenge or the peer's connection reply.
                  this.handleAuth(msg);
                  break;
               case 1314410051:
                  this.remoteVersion = msg.arg0;
                  int remoteMaxData = msg.arg1;
                  if (remoteMaxData > 0) {
                     // The peer's limit is capped, so a peer offering 4194304 gives maxData
                     // 1048576, while a zero or negative arg1 keeps the default of 4096.
                     this.maxData = Math.min(remoteMaxData, 1048576);
                  }

                  this.connected = true;
                  return;
            }
         }

         // Reached only when the deadline passes without a connection reply; connected stays
         // false, so connect can be called again.
         throw new IOException("Timed out waiting for ADB CNXN");
      }
   }

   /**
    * Returns everything the stream wrote, decoded as UTF-8, once the peer closes it. Checked
    * exceptions such as IOException still escape through sneakyThrow although the method declares
    * none.
    */
   public synchronized String shell(String command) {
      try {
         if (!this.connected) {
            throw new IOException("ADB USB connection is not established");
         } else if (command.trim().isEmpty()) {
            throw new IllegalArgumentException("Command cannot be empty");
         } else {
            byte[] serviceBytes = ("shell:" + command).getBytes(StandardCharsets.UTF_8);
            // The service name plus its zero terminator must fit one payload; with maxData 4096
            // the UTF-8 command may be at most 4089 bytes, since "shell:" adds 6 and the
            // terminator 1.
            if (serviceBytes.length + 1 > this.maxData) {
               throw new IOException("ADB shell command is too long. Length=" + serviceBytes.length + ", maxData=" + this.maxData);
            } else {
               int localId;
               while ((localId = nextLocalId.getAndIncrement()) == 0) {
               }

               // The service name is sent zero-terminated in a message with command 1313165391 and
               // arg1 0, because the peer's id is not known yet.
               byte[] openPayload = new byte[serviceBytes.length + 1];
               System.arraycopy(serviceBytes, 0, openPayload, 0, serviceBytes.length);
               openPayload[serviceBytes.length] = 0;
               this.writeBytes(buildMessage(1313165391, localId, 0, openPayload));
               ByteArrayOutputStream out = new ByteArrayOutputStream();
               // remoteId stays 0 until the peer's first reply names its id, and 0 here means
               // there is no stream to close.
               int remoteId = 0;
               long deadline = System.currentTimeMillis() + 60000L;
               // Once the stream is acknowledged, every further message extends the deadline.
               boolean matched = false;

               while (System.currentTimeMillis() < deadline) {
                  AdbMessage msg = this.readMessage();
                  switch (msg.command) {
                     case 1163086915:
                        // A close counts if arg1 names our id or arg0 names the known remote id;
                        // while remoteId is still 0, a close whose arg0 is 0 also matches.
                        if (msg.arg1 == localId || msg.arg0 == remoteId) {
                           // A closing reply is only sent once the peer's id is known, and its
                           // failure is ignored because the output is already complete.
                           if (remoteId != 0) {
                              try {
                                 this.writeBytes(PacketBuilder.buildPacket(1163086915, localId, remoteId, null));
                              } catch (Exception ignored) {
                              }
                           }

                           return out.toString(StandardCharsets.UTF_8.name());
                        }
                     case 1497451343:
                        if (msg.arg1 == localId) {
                           // The acceptance carries the peer's id in arg0; from then on the check
                           // after the switch extends the deadline on every message.
                           remoteId = msg.arg0;
                           matched = true;
                        }
                        break;
                     case 1163154007:
                        if (msg.arg1 == localId) {
                           // A data message arriving before any acceptance still supplies the
                           // peer's id.
                           if (remoteId == 0) {
                              remoteId = msg.arg0;
                           }

                           if (msg.data != null) {
                              // Output is gathered as raw bytes and decoded only at the end, so a
                              // multibyte UTF-8 character split across two data messages still
                              // decodes correctly.
                              out.write(msg.data);
                           }

                           // Each data message is acknowledged with 1497451343, the same reply
                           // sendSyncPacket waits for from the peer in the other direction.
                           this.writeBytes(PacketBuilder.buildPacket(1497451343, localId, remoteId, null));
                        }
                        break;
                     case 1314410051:
                        // A repeated connection message mid-stream updates the shared limits
                        // instead of failing the command.
                        this.remoteVersion = msg.arg0;
                        int remoteMaxData = msg.arg1;
                        if (remoteMaxData > 0) {
                           this.maxData = Math.min(remoteMaxData, 1048576);
                        }
                  }

                  if (matched) {
                     deadline = System.currentTimeMillis() + 60000L;
                  }
               }

               // On timeout the stream is closed if it was ever accepted, and then the failure is
               // reported.
               if (remoteId != 0) {
                  try {
                     this.writeBytes(PacketBuilder.buildPacket(1163086915, localId, remoteId, null));
                  } catch (Exception ignored) {
                  }
               }

               throw new IOException("Timed out waiting for shell command");
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged, checked ones included, instead of wrapping
         // it.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Copies one local file to remotePath through the sync service; each record must be
    * acknowledged before the next is sent, and the peer's final status decides success.
    */
   public synchronized void push(File localFile, String remotePath) throws IOException {
      if (!this.connected) {
         throw new IOException("ADB USB connection is not established");
      } else if (!localFile.exists()) {
         throw new IOException("Local file does not exist: " + localFile.getAbsolutePath());
      } else if (!localFile.isFile()) {
         throw new IOException("Local path is not a file: " + localFile.getAbsolutePath());
      } else if (remotePath.trim().isEmpty()) {
         throw new IllegalArgumentException("Remote path cannot be empty");
      } else {
         int localId;
         while ((localId = nextLocalId.getAndIncrement()) == 0) {
         }

         byte[] syncName = "sync:".getBytes(StandardCharsets.UTF_8);
         byte[] openPayload = new byte[syncName.length + 1];
         System.arraycopy(syncName, 0, openPayload, 0, syncName.length);
         openPayload[syncName.length] = 0;
         this.writeBytes(buildMessage(1313165391, localId, 0, openPayload));
         int remoteId = this.waitForSyncOpen(localId);
         // The destination path and 420 are joined with a comma and sent after a little-endian
         // length, so "/sdcard/a" becomes the 13 bytes "/sdcard/a,420".
         byte[] pathWithMode = (remotePath + "," + 420).getBytes(StandardCharsets.UTF_8);
         ByteArrayOutputStream sendPacket = new ByteArrayOutputStream();
         sendPacket.write("SEND".getBytes(StandardCharsets.US_ASCII));
         writeIntLe(sendPacket, pathWithMode.length);
         sendPacket.write(pathWithMode);
         this.sendSyncPacket(sendPacket.toByteArray(), localId, remoteId);
         // The file goes out in DATA records holding at most 65536 bytes each after an 8-byte
         // header, and each record with its header fits maxData, so a 150000-byte file yields
         // records carrying 65536, 65536 and 18928 bytes when maxData is above 65544.
         byte[] buffer = new byte[Math.min(65536, this.maxData - 8)];

         try (FileInputStream in = new FileInputStream(localFile)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
               ByteArrayOutputStream dataPacket = new ByteArrayOutputStream(8 + read);
               dataPacket.write("DATA".getBytes(StandardCharsets.US_ASCII));
               writeIntLe(dataPacket, read);
               dataPacket.write(buffer, 0, read);
               this.sendSyncPacket(dataPacket.toByteArray(), localId, remoteId);
            }
         }

         ByteArrayOutputStream donePacket = new ByteArrayOutputStream();
         donePacket.write("DONE".getBytes(StandardCharsets.US_ASCII));
         // DONE carries one 32-bit field, written here as zero.
         writeIntLe(donePacket, 0);
         this.sendSyncPacket(donePacket.toByteArray(), localId, remoteId);
         // Whatever the status, the stream is closed afterwards; only a failing status raises an
         // exception carrying the peer's message.
         SyncResult result = this.readSyncStatus(localId, remoteId);
         if (result.ok) {
            try {
               this.writeBytes(PacketBuilder.buildPacket(1163086915, localId, remoteId, null));
            } catch (Exception ignored) {
            }
         } else {
            try {
               this.writeBytes(PacketBuilder.buildPacket(1163086915, localId, remoteId, null));
            } catch (Exception ignored) {
            }

            throw new IOException("ADB push failed: " + result.message);
         }
      }
   }

   /**
    * Marks the instance disconnected, then releases the interface and closes the device
    * connection, ignoring an error from either, and finally drops the key references.
    */
   @Override
   public synchronized void close() {
      this.connected = false;

      try {
         this.connection.releaseInterface(this.usbInterface);
      } catch (Exception ignored) {
      }

      try {
         this.connection.close();
      } catch (Exception ignored) {
      }

      this.privateKey = null;
      this.publicKey = null;
      this.encodedPublicKey = null;
   }

   /**
    * Answers only auth messages whose arg0 is 1 and ignores other subtypes. The first challenge of
    * a connect is signed with the private key and sent with arg0 2, and any later challenge in the
    * same connect is answered with the encoded public key and arg0 3. An empty token fails the
    * handshake.
    */
   public void handleAuth(AdbMessage msg)
      throws IOException,
      InvalidKeyException,
      NoSuchAlgorithmException,
      BadPaddingException,
      IllegalBlockSizeException,
      NoSuchPaddingException {
      if (msg.arg0 == 1) {
         byte[] token = msg.data;
         if (token == null || token.length == 0) {
            throw new IOException("ADB AUTH token is empty");
         }

         if (++this.authAttempts == 1) {
            // Sign the token: padding prefix followed by the token, raw RSA with the private key.
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, this.privateKey);
            cipher.update(AdbAuthUtil.SIGNATURE_PADDING);
            byte[] signature = cipher.doFinal(token);
            this.writeBytes(PacketBuilder.buildPacket(1213486401, 2, 0, signature));
         } else {
            this.writeBytes(PacketBuilder.buildPacket(1213486401, 3, 0, this.encodedPublicKey));
         }
      }
   }

   /**
    * Reuses the stored pair when both files exist and parse, and otherwise creates a new 2048-bit
    * RSA pair and saves it. The private key is stored as PKCS#8 bytes and the public key as X.509
    * bytes, the same specs used to read them back.
    */
   public void loadOrCreateKeys() throws IOException, GeneralSecurityException {
      if (!this.keyDir.exists() && !this.keyDir.mkdirs()) {
         throw new IOException("Unable to create ADB key directory: " + this.keyDir);
      } else {
         File privateKeyFile = new File(this.keyDir, "adbkey.pk8");
         File publicKeyFile = new File(this.keyDir, "adbkey.pub");
         // If only one of the two files exists, the pair is regenerated and the remaining file is
         // overwritten.
         if (privateKeyFile.exists() && publicKeyFile.exists()) {
            try {
               byte[] privateBytes = readFileBytes(privateKeyFile);
               PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(privateBytes);
               KeyFactory factory = KeyFactory.getInstance("RSA");
               this.privateKey = factory.generatePrivate(privateSpec);
               byte[] publicBytes = readFileBytes(publicKeyFile);
               X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(publicBytes);
               factory = KeyFactory.getInstance("RSA");
               PublicKey loadedPublicKey = factory.generatePublic(publicSpec);
               if (!(loadedPublicKey instanceof RSAPublicKey)) {
                  throw new GeneralSecurityException("Stored public key is not RSA");
               }

               this.publicKey = (RSAPublicKey)loadedPublicKey;
               // encodedPublicKey is derived again from the loaded key, so only the two binary
               // files live on disk.
               this.encodedPublicKey = AdbAuthUtil.encodePublicKey(this.publicKey);
               return;
            } catch (Exception ignored) {
               // Stored keys are unusable; regenerate them below.
               privateKeyFile.delete();
               publicKeyFile.delete();
            }
         }

         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         generator.initialize(2048, SecureRandom.getInstance("SHA1PRNG"));
         KeyPair keyPair = generator.generateKeyPair();
         this.privateKey = keyPair.getPrivate();
         PublicKey generatedPublicKey = keyPair.getPublic();
         if (!(generatedPublicKey instanceof RSAPublicKey)) {
            throw new GeneralSecurityException("Generated key is not RSA");
         } else {
            this.publicKey = (RSAPublicKey)generatedPublicKey;
            byte[] privateBytes = this.privateKey.getEncoded();

            // The private key file is written before the public one; a failure between the two
            // leaves only one file, which the next load treats as missing and regenerates.
            try (FileOutputStream out = new FileOutputStream(privateKeyFile)) {
               out.write(privateBytes);
               out.flush();
            }

            byte[] publicBytes = this.publicKey.getEncoded();

            try (FileOutputStream out = new FileOutputStream(publicKeyFile)) {
               out.write(publicBytes);
               out.flush();
            }

            this.encodedPublicKey = AdbAuthUtil.encodePublicKey(this.publicKey);
         }
      }
   }

   /**
    * Reads exactly 24 header bytes and then dataLength payload bytes, looping because a read may
    * return fewer bytes than asked. The header is rejected if command is not the bitwise
    * complement of magic, if command is not one of the eight listed values, or if dataLength is
    * negative or above maxData.
    */
   public AdbMessage readMessage() throws IOException {
      UsbInputStream inputStream = new UsbInputStream(0, this.connection, this.inEndpoint);
      int version = this.remoteVersion;
      int maxDataSize = this.maxData;
      ByteBuffer headerBuffer = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);

      int bytesRead = 0;
      do {
         int read = inputStream.read(headerBuffer.array(), bytesRead, 24 - bytesRead);
         if (read < 0) {
            throw new IOException("Stream closed");
         }

         bytesRead += read;
      } while (bytesRead < 24);

      AdbMessage msg = new AdbMessage(headerBuffer);
      // Since ~x equals -x-1, command 1314410051 is accepted only with magic -1314410052.
      if (msg.command != ~msg.magic) {
         throw new StreamCorruptedException(String.format("Invalid header: Invalid magic 0x%x.", msg.magic));
      } else if (msg.command != 1129208147
         && msg.command != 1397511251
         && msg.command != 1497451343
         && msg.command != 1313165391
         && msg.command != 1213486401
         && msg.command != 1163154007
         && msg.command != 1163086915
         && msg.command != 1314410051) {
         throw new StreamCorruptedException(String.format("Invalid header: Invalid command 0x%x.", msg.command));
      } else if (msg.dataLength >= 0 && msg.dataLength <= maxDataSize) {
         // A zero-length message keeps data null, which every caller checks before use.
         if (msg.dataLength != 0) {
            msg.data = new byte[msg.dataLength];
            bytesRead = 0;

            do {
               int read = inputStream.read(msg.data, bytesRead, msg.dataLength - bytesRead);
               if (read < 0) {
                  throw new IOException("Stream closed");
               }

               bytesRead += read;
            } while (bytesRead < msg.dataLength);

            // Older protocol versions carry a payload checksum; CNXN is exempt.
            if (version <= 16777216 && msg.command != 1314410051) {
               int checksum = 0;

               for (byte b : msg.data) {
                  // The checksum is the unsigned byte sum, so bytes 0x01 and 0xFF add to 1 + 255 =
                  // 256; it is only compared when a payload exists.
                  checksum += b & 255;
               }

               if (checksum != msg.checksum) {
                  throw new StreamCorruptedException("Invalid header: Checksum mismatched.");
               }
            }
         }

         return msg;
      } else {
         throw new StreamCorruptedException(String.format("Invalid header: Invalid data length %d", msg.dataLength));
      }
   }

   /**
    * Returns the peer's id from the acceptance of stream localId. Messages for other ids are
    * dropped, a data message for this id is acknowledged, and a close fails the push.
    */
   public int waitForSyncOpen(int localId) throws IOException {
      long deadline = System.currentTimeMillis() + 60000L;

      while (System.currentTimeMillis() < deadline) {
         AdbMessage msg = this.readMessage();
         if (msg.arg1 == localId) {
            switch (msg.command) {
               case 1163086915:
                  throw new IOException("ADB sync stream was closed");
               case 1163154007:
                  this.writeBytes(PacketBuilder.buildPacket(1497451343, localId, msg.arg0, null));
                  break;
               case 1497451343:
                  return msg.arg0;
            }
         }
      }

      throw new IOException("Timed out waiting for ADB sync OPEN");
   }

   /**
    * Wraps one sync record in a data message and blocks until the peer acknowledges localId with
    * 1497451343. Data the peer sends meanwhile is acknowledged, and a FAIL record aborts at once
    * with the peer's message, before the rest of the file is sent.
    */
   public void sendSyncPacket(byte[] packet, int localId, int remoteId) throws IOException {
      this.writeBytes(buildMessage(1163154007, localId, remoteId, packet));
      long deadline = System.currentTimeMillis() + 60000L;
      boolean receivedWrteAck = false;

      while (System.currentTimeMillis() < deadline) {
         AdbMessage msg = this.readMessage();
         switch (msg.command) {
            case 1163086915:
               // A close is ignored only when neither id matches, so closes meant for other
               // streams do not stop this one.
               if (msg.arg1 == localId || msg.arg0 == remoteId) {
                  throw new IOException("ADB sync stream closed unexpectedly");
               }
               break;
            case 1163154007:
               if (msg.arg1 == localId) {
                  this.writeBytes(PacketBuilder.buildPacket(1497451343, localId, msg.arg0, null));
                  byte[] data = msg.data;
                  // The first 4 bytes name the record type; payloads shorter than that are
                  // acknowledged and otherwise ignored.
                  if (data != null && data.length >= 4) {
                     String response = new String(data, 0, 4, StandardCharsets.US_ASCII);
                     if ("FAIL".equals(response)) {
                        String message = decodeSyncError(msg.data);
                        throw new IOException("ADB sync failed: " + message);
                     }
                  }
               }
               break;
            case 1497451343:
               if (msg.arg1 == localId) {
                  receivedWrteAck = true;
               }
         }

         if (receivedWrteAck) {
            return;
         }
      }

      throw new IOException("Timed out waiting for ADB sync WRTE ACK");
   }

   /**
    * Waits for the peer's status record after DONE. An OKAY prefix means success and FAIL carries
    * a message; a close, any other prefix, a short payload or the 60-second timeout all give a
    * failed result instead of an exception.
    */
   public SyncResult readSyncStatus(int localId, int remoteId) throws IOException {
      long deadline = System.currentTimeMillis() + 60000L;

      while (System.currentTimeMillis() < deadline) {
         AdbMessage msg = this.readMessage();
         if (msg.command == 1163086915 && (msg.arg1 == localId || msg.arg0 == remoteId)) {
            return new SyncResult(false, "Remote closed sync stream");
         }

         if (msg.command == 1163154007 && msg.arg1 == localId) {
            this.writeBytes(PacketBuilder.buildPacket(1497451343, localId, msg.arg0, null));
            byte[] data = msg.data;
            if (data != null && data.length >= 4) {
               String response = new String(data, 0, 4, StandardCharsets.US_ASCII);
               if ("OKAY".equals(response)) {
                  return new SyncResult(true, "OKAY");
               }

               if ("FAIL".equals(response)) {
                  return new SyncResult(false, decodeSyncError(msg.data));
               }

               return new SyncResult(false, "Unknown sync response: " + response);
            }

            return new SyncResult(false, "Invalid sync response");
         }
      }

      return new SyncResult(false, "Timed out waiting for sync response");
   }

   /**
    * Sends a whole buffer in bulk transfers of at most 16384 bytes, each with a 10000 ms timeout;
    * offset advances by the amount actually transferred, so a partial transfer resends the rest. A
    * 40000-byte message goes out as 16384, 16384 and 7232 bytes.
    */
   public synchronized void writeBytes(byte[] data) throws IOException {
      int offset = 0;

      while (offset < data.length) {
         int chunkSize = Math.min(16384, data.length - offset);
         byte[] chunk = Arrays.copyOfRange(data, offset, offset + chunkSize);
         int transferred = this.connection.bulkTransfer(this.outEndpoint, chunk, chunk.length, 10000);
         // Zero or a negative result stops the send with an error, so the loop never spins without
         // progress.
         if (transferred <= 0) {
            throw new IOException("USB bulk OUT failed. transferred=" + transferred);
         }

         offset += transferred;
      }
   }

   /**
    * Builds a complete message: six little-endian ints (command, arg0, arg1, payload length,
    * unsigned byte sum and ~command), followed by the payload. The checksum is always filled in,
    * so peers on versions that check it accept the message. The payload must not be null, because
    * the loop reads it directly.
    */
   public static byte[] buildMessage(int command, int arg0, int arg1, byte[] payload) {
      int checksum = 0;

      for (byte b : payload) {
         checksum += b & 255;
      }

      ByteBuffer buffer = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
      buffer.putInt(command);
      buffer.putInt(arg0);
      buffer.putInt(arg1);
      buffer.putInt(payload.length);
      buffer.putInt(checksum);
      buffer.putInt(~command);
      buffer.put(payload);
      return buffer.array();
   }

   /**
    * Writes value low byte first, so 1000 becomes the bytes 0xE8, 0x03, 0x00, 0x00.
    */
   public static void writeIntLe(ByteArrayOutputStream out, int value) {
      out.write(value & 0xFF);
      out.write(value >> 8 & 0xFF);
      out.write(value >> 16 & 0xFF);
      out.write(value >> 24 & 0xFF);
   }

   /**
    * Reads the whole file into memory in 4096-byte steps.
    */
   public static byte[] readFileBytes(File file) throws IOException {
      try (FileInputStream in = new FileInputStream(file)) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];

         int read;
         while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
         }

         return out.toByteArray();
      }
   }

   /**
    * Reads a FAIL record laid out as 4 ASCII bytes, a little-endian length and then the UTF-8
    * message. A record of 8 bytes or fewer, a length of zero or less, or a length running past the
    * array yields fixed text instead. For example, a 12-byte record with length 4 returns its last
    * 4 bytes.
    */
   public static String decodeSyncError(byte[] packet) {
      if (packet.length <= 8) {
         return "Unknown error";
      } else {
         int messageLength = (packet[4] & 255) | (packet[5] & 255) << 8 | (packet[6] & 255) << 16 | (packet[7] & 255) << 24;
         if (messageLength > 0 && 8 + messageLength <= packet.length) {
            return new String(packet, 8, messageLength, StandardCharsets.UTF_8);
         } else {
            return "Unknown ADB sync error";
         }
      }
   }

   // Rethrows any throwable without declaring checked exceptions.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so the compiler accepts the cast and
      // the throwable leaves unchanged; the return type only lets callers write throw in front of
      // the call.
      throw (T) thrown;
   }
}
