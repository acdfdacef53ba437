/*
 * Tests the library context object from StandIn.context: Base64, message digests,
 * format-preserving protection, AES builders, pooled objects and secure files. FPE objects come
 * from StandIn.fpe with an identity string. AES objects are built from builders on the context.
 * Secure files are handled by executors configured through chained setters and finished with
 * create or read. The secure file tests share a temporary directory and plain input file, set up
 * as fields.
 */
package com.renralia.securedata.enterprise

import java.nio.file.{Files, Paths}

import org.junit.Assert.{assertArrayEquals, assertEquals, assertNotEquals, assertTrue, fail}
import org.junit.Test

class EnterpriseApiTest {
  private val ctx = StandIn.context

  @Test
  def contextVersionsBase64AndDigests(): Unit = {
    assertTrue(LibraryContext.getVersion.contains("stand-in"))
    assertTrue(LibraryContext.getVersionNumber > 0)
    assertEquals("aGVsbG8gd29ybGQ=", ctx.base64Encode("hello world".getBytes, false))
    assertEquals("hello world", new String(ctx.base64Decode("aGVsbG8gd29ybGQ=", false)))
    val md = java.security.MessageDigest.getInstance("SHA-256").digest("abc".getBytes)
    assertArrayEquals(md, ctx.getDigestSHA256("abc".getBytes))
    // Digest lengths in bytes: MD5 16, SHA-1 20, SHA-224 28, SHA-384 48 and SHA-512 64.
    assertEquals(Seq(16, 20, 28, 48, 64), Seq(ctx.getDigestMD5(Array[Byte](1)), ctx.getDigestSHA1(Array[Byte](1)),
      ctx.getDigestSHA224(Array[Byte](1)), ctx.getDigestSHA384(Array[Byte](1)), ctx.getDigestSHA512(Array[Byte](1))).map(_.length))
  }

  @Test
  def fpeProtectsAndAccessesKeepingTheFormat(): Unit = {
    val fpe = StandIn.fpe("bdpranonukid")
    val protectedValue = fpe.protect("AB-1234-cd")
    assertNotEquals("AB-1234-cd", protectedValue)
    // Each character class stays in place: two capitals, a dash, four digits, a dash and two
    // lower-case letters.
    assertTrue(protectedValue.matches("[A-Z]{2}-[0-9]{4}-[a-z]{2}"))
    // For one identity, protection is deterministic; another identity gives a different output for
    // the same input.
    assertEquals(protectedValue, fpe.protect("AB-1234-cd"))
    assertEquals("AB-1234-cd", fpe.access(protectedValue))
    assertNotEquals(protectedValue, StandIn.fpe("bdpranonukname").protect("AB-1234-cd"))
  }

  @Test
  def fpeDataRangesKeyNumbersAndFullIdentity(): Unit = {
    val fpe = StandIn.fpe("bdpranonukmsisdn")
    // Each element is protected exactly as protect would do it, and accessDataRanges restores the
    // originals in order.
    val ranges = fpe.protectDataRanges(Array("12345678", "87654321"))
    assertArrayEquals(Array[AnyRef]("12345678", "87654321"), fpe.accessDataRanges(ranges).asInstanceOf[Array[AnyRef]])
    assertEquals(fpe.protect("12345678"), ranges(0))
    // The object holds a single key, so the key number list is just the current key number.
    assertArrayEquals(Array(fpe.getCurrentKeyNumber), fpe.getKeyNumbers)
    assertEquals(fpe.protect("12345678"), fpe.protectWithKeyNumber("12345678", fpe.getCurrentKeyNumber))
    assertEquals("bdpranonukmsisdn", fpe.getFullIdentity)
  }

  @Test
  def aesProtectsAndAccessesInBothModes(): Unit = {
    def aes(cbc: Boolean) = {
      val builder = ctx.getAESBuilder.setIdentity("aes@example.com").setSharedSecret("secret")
      (if (cbc) builder.setCBC() else builder.setEMES()).build()
    }
    Seq(true, false).foreach { cbc =>
      val ciphertext = aes(cbc).protect("plain text".getBytes)
      assertEquals("plain text", new String(aes(cbc).access(ciphertext)))
      // CBC output differs between two protections of the same text, while EMES output repeats;
      // both decrypt back to the plain text.
      assertEquals(!cbc, java.util.Arrays.equals(ciphertext, aes(cbc).protect("plain text".getBytes)))
    }
  }

  @Test
  def instancesKeepTheirBuildersSettingsAndMtInstancesUseTheParentsPool(): Unit = {
    def builder = ctx.getAESBuilder.setIdentity("aes@example.com").setSharedSecret("secret").setEMES()
    // The test requires build to keep the settings it had at build time: changing the identity
    // afterwards must not affect aes, whose output a fresh builder with the original identity
    // still decrypts.
    val reused = builder
    val aes = reused.build()
    reused.setIdentity("other@example.com")
    assertEquals("plain text", new String(builder.build().access(aes.protect("plain text".getBytes))))
    val fpe = StandIn.fpe("bdpranonukmsisdn")
    // The object from mtAcquire must give the same output as its parent for the same key.
    val mt = fpe.mtAcquire()
    assertEquals(fpe.protect("12345678"), mt.protectWithKeyNumber("12345678", mt.getCurrentKeyNumber))
    mt.mtRelease()
  }

  @Test
  def failedCreationsOfPooledObjectsAreNotCounted(): Unit = {
    // Without an identity each creation of a toolkit object fails; past the pool's limit of 1000 it must still be that failure.
    val fpe = ctx.getFPEBuilder("AUTO").setUsernamePassword("bda", "bda-secret").build()
    val aes = ctx.getAESBuilder.setSharedSecret("secret").setEMES().build()
    // Makes the call 1001 times (0 to 1000 inclusive) and keeps only the last outcome: an empty
    // string on success or the exception message.
    def lastError(call: => Any) = (0 to 1000).map(_ => try { call; "" } catch { case e: VeException => e.getMessage }).last
    Seq(lastError(fpe.protect("12345678")), lastError(fpe.access("12345678")), lastError(aes.protect(Array[Byte](1))),
      lastError(aes.access(Array[Byte](1)))).foreach(message => assertTrue(message, message.startsWith("Failed to create")))
  }

  private val dir = Files.createTempDirectory("securefile")
  private val plain = Files.write(dir.resolve("plain.txt"), "file content".getBytes).toString
  private val secure = dir.resolve("plain.sf").toString

  @Test
  def secureFilesAreCreatedListedAndRead(): Unit = {
    // create records the readers list in the secure file, and getAccessList reads it back in the
    // same order.
    ctx.getSecureFileExecutor(plain).setOutPath(secure).setReaders(Array("alice", "bob")).create()
    assertArrayEquals(Array[AnyRef]("alice", "bob"), ctx.getSecureFileExecutor(secure).getAccessList.asInstanceOf[Array[AnyRef]])
    ctx.getSecureFileExecutor(secure).setOutPath(s"$dir/read.txt").setReaderIdentity("bob").setUsernamePassword("bob", "pw").read()
    assertEquals("file content", new String(Files.readAllBytes(Paths.get(s"$dir/read.txt"))))
    // The VERSION_1 file is created with a signer identity and a shared secret, and still records
    // its single reader.
    ctx.getSecureFileExecutor(plain).setOutPath(s"$dir/v1.sf").setReaders(Array("carol")).setVersion(SecureFileVersion.VERSION_1)
      .setSignerIdentity("alice").setSharedSecret("secret").create()
    assertArrayEquals(Array[AnyRef]("carol"), ctx.getSecureFileExecutor(s"$dir/v1.sf").getAccessList.asInstanceOf[Array[AnyRef]])
  }

  @Test
  def aReaderNotOnTheListIsRefused(): Unit = {
    ctx.getSecureFileExecutor(plain).setOutPath(secure).setReaders(Array("alice")).create()
    try {
      ctx.getSecureFileExecutor(secure).setOutPath(s"$dir/eve.txt").setReaderIdentity("eve").setSharedSecret("secret").read()
      fail("eve read the file")
    } catch {
      // Refusal comes as a VeException whose message mentions the access list, and no output file
      // is left behind.
      case e: VeException => assertTrue(e.getMessage, e.getMessage.contains("not on the access list"))
    }
    assertTrue(Files.notExists(Paths.get(s"$dir/eve.txt")))
  }
}
