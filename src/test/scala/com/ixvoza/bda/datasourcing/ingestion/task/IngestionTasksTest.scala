/*
 * Runs each ingestion task, named in the XML, through the fixture's ingest against a temporary
 * folder tree. Each test checks what ends up under landing, archive, errors and the task's own
 * folders. Inputs are prepared with local helpers: gzip for compressed files, the system tar for
 * archives and the gpg command for keys and encryption, so those commands must be on the PATH.
 * permissions needs POSIX file attributes and openFiles reads /proc, so the suite assumes Linux.
 * Paths are compared as sorted, root-relative lists, so the order in which tasks walk folders does
 * not matter.
 */
package com.ixvoza.bda.datasourcing.ingestion.task

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.{Files, Path}
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

import com.ixvoza.bda.datasourcing.ingestion.IngestionFixture._
import com.ixvoza.bda.datasourcing.security.GPGSecurityHelper
import org.apache.commons.io.{FileUtils, IOUtils}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import scala.sys.process._
import scala.util.{Random, Try}

/** Each task chosen by its XML name and run by the DataIngestionManager before or after the upload. */
class IngestionTasksTest {

  /**
   * Compresses in memory, writes the result under a newly created parent folder and returns its
   * path.
   */
  private def gzip(path: Path, content: String): Path = {
    val bytes = new ByteArrayOutputStream()
    val out = new GZIPOutputStream(bytes); out.write(content.getBytes); out.close()
    Files.createDirectories(path.getParent); Files.write(path, bytes.toByteArray)
  }

  /**
   * Returns a mode string such as rw-r-----. The file system must support POSIX attributes.
   */
  private def permissions(path: Path) = PosixFilePermissions.toString(Files.getPosixFilePermissions(path))

  /** The files under root that this JVM still holds open. */
  private def openFiles(root: Path): List[String] = new File("/proc/self/fd").listFiles.toList
    .flatMap(fd => Try(Files.readSymbolicLink(fd.toPath).toString).toOption).filter(_.startsWith(root.toString))

  /**
   * -C makes the entries relative to folder. The assertion fails if tar exits with a non-zero
   * code.
   */
  private def tarGz(archive: Path, folder: Path, entries: String*): Unit =
    assertEquals(0, (Seq("tar", "-czf", archive.toString, "-C", folder.toString) ++ entries).!)

  @Test
  def cleanInvalidFilesMovesCorruptAndEmptyFilesToErrors(): Unit = {
    val root = folder()
    // One valid gzip, one file of plain text and one empty file, all with .gz names.
    gzip(root.resolve("in/sales_20240101.csv.gz"), "a,b\n")
    write(root.resolve("in/sales_20240102.csv.gz"), "not gzip")
    write(root.resolve("in/sales_20240103.csv.gz"), "")
    // The task uses the GZIP checker, which fails the last two files.
    assertTrue(ingest(writeConfiguration(root, pre = taskXml("CleanInvalidFilesTask", checker = "GZIP"))))
    assertEquals(List("landing/sales/year=2024/month=1/day=1/sales_20240101.csv.gz"), files(root, "landing"))
    // The failed files go to the errors path, with datasource resolved, and never land.
    assertEquals(List("errors/sales/sales_20240102.csv.gz", "errors/sales/sales_20240103.csv.gz"), files(root, "errors"))
  }

  @Test
  def cleanInvalidFilesKeepsWhatTheTasksCheckerPasses(): Unit = {
    val root = folder()
    // An empty file.
    write(root.resolve("in/sales_20240101.csv"), "")
    // taskXml's default checker NONE passes the empty file, so it lands and errors stays empty.
    assertTrue(ingest(writeConfiguration(root, pre = taskXml("CleanInvalidFilesTask"))))
    assertEquals(List("landing/sales/year=2024/month=1/day=1/sales_20240101.csv"), files(root, "landing"))
    assertEquals(Nil, files(root, "errors"))
  }

  @Test
  def concatenateCompressedFilesJoinsSmallFilesIntoOneNamedByTheRegexGroups(): Unit = {
    val root = folder()
    // Two small compressed parts for the same day.
    gzip(root.resolve("in/sales_20240101_a.csv.gz"), "a,1")
    gzip(root.resolve("in/sales_20240101_b.csv.gz"), "b,2")
    // The 1000-byte minimum exceeds both inputs, so they are joined. The regex groups fill
    // yyyyMMdd in the output name, and &#10; is the XML escape for the newline put between the
    // parts.
    assertTrue(ingest(writeConfiguration(root, pattern = "sales_*.gz", pre = taskXml("ConcatenateCompressedFilesTask", Map(
      "input_filename_regex" -> """sales_(\d{4})(\d{2})(\d{2})""", "concatenated_output_filename" -> "sales_yyyyMMdd_bb",
      "minimum_size_of_input_files" -> "1000", "concatenation_file_separator" -> "&#10;")))))
    val landed = files(root, "landing")
    assertEquals(1, landed.size)
    // The landed name holds the digits from the groups, followed by _0- and fourteen digits, as
    // the regex requires.
    assertTrue(landed.head, landed.head.matches("""landing/sales/year=2024/month=1/day=1/sales_20240101_0-\d{14}\.gz"""))
    val content = IOUtils.toString(new GZIPInputStream(Files.newInputStream(root.resolve(landed.head))), "UTF-8")
    // Lines are sorted because the parts may be joined in either order.
    assertEquals(List("a,1", "b,2"), content.split("\n").toList.sorted)
    // Both original parts are archived.
    assertTrue(files(root, "archive").containsSlice(List("archive/sales/sales_20240101_a.csv.gz", "archive/sales/sales_20240101_b.csv.gz")))
  }

  @Test
  def deleteFilesAfterIngestionEmptiesTheSourceFolder(): Unit = {
    val root = folder()
    write(root.resolve("in/sales_20240101.csv"))
    write(root.resolve("in/leftover.txt"))
    // The task runs after the upload and also removes leftover.txt, even though that file never
    // matched the pattern.
    assertTrue(ingest(writeConfiguration(root, after = taskXml("DeleteFilesTask"))))
    assertEquals(List("landing/sales/year=2024/month=1/day=1/sales_20240101.csv"), files(root, "landing"))
    assertEquals(Nil, files(root, "in"))
  }

  @Test
  def filenameMapperTurnsRegexGroupsIntoFileProperties(): Unit = {
    val root = folder()
    write(root.resolve("in/es_sales_20240107.csv"))
    write(root.resolve("in/readme.txt"))
    // Groups 1 to 4 become the properties countryCap, year, month and day.
    val mapper = taskXml("FilenameMapperTask", Map("fileRegex" -> """([a-z]+)_sales_(\d{4})(\d{2})(\d{2})\.csv""",
      "1" -> "countryCap", "2" -> "year", "3" -> "month", "4" -> "day"))
    // Each partition reads the property of its own name instead of positions in the file name.
    val byProperty = Seq("year", "month", "day").map(p => s"""<partition name="$p" position="$p" source="property"/>""").mkString
    // The destination adds ${countryCap}, filled for each file; the landed path shows the value as
    // ES.
    assertTrue(ingest(writeConfiguration(root, pre = mapper, partitions = byProperty, to = "${hdfsRootPath}/${datasource}/${countryCap}")))
    assertEquals(List("landing/sales/ES/year=2024/month=1/day=7/es_sales_20240107.csv"), files(root, "landing"))
    // readme.txt does not match sales_* and stays in in/.
    assertEquals(List("in/readme.txt"), files(root, "in"))
  }

  @Test
  def gpgDecryptionIngestsThePlainFileAndArchivesTheEncryptedOne(): Unit = {
    val root = folder()
    // The same passphrase file serves the key generation and the task.
    val passPhrase = write(root.resolve("pass.txt"), "s3cret\n")
    // A new key pair with that passphrase, in the GNUPGHOME (pom.xml) that the task's gpg also uses.
    val home = new File(sys.env("GNUPGHOME"))
    // sys.env throws if GNUPGHOME is unset. The folder is deleted and recreated with owner-only
    // permissions, so each run starts without keys.
    FileUtils.deleteDirectory(home)
    Files.createDirectories(home.toPath, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
    // Generates a key pair without prompts, reading the passphrase from the file through loopback
    // pinentry. The key never expires.
    assertEquals(0, Seq("gpg", "--batch", "--pinentry-mode", "loopback", "--passphrase-file", passPhrase.toString,
      "--quick-gen-key", "bda@example.com", "default", "default", "never").!)
    // The plain file is written outside in/, and only its encrypted copy goes in.
    val plain = write(root.resolve("sales_20240107.csv"), "a,b\n")
    // trust-model always lets the fresh key encrypt without any trust being set.
    assertEquals(0, Seq("gpg", "--batch", "--yes", "--trust-model", "always", "--recipient", "bda@example.com",
      "--output", s"$root/in/sales_20240107.csv.gpg", "--encrypt", plain.toString).!)
    // A .gpg file that is not encrypted, which the task must send to errors.
    write(root.resolve("in/sales_20240108.csv.gpg"), "not encrypted")
    // hdfsArchiveDestinationPath names where the encrypted originals are moved.
    assertTrue(ingest(writeConfiguration(root, pre = taskXml("GPGDecryptionTask", Map("passPhraseFile" -> passPhrase.toString)),
      properties = s"""<property name="hdfsArchiveDestinationPath" value="$root/encrypted/$${datasource}"/>""")))
    // Only the decrypted file lands, named without the .gpg suffix and partitioned by the date in
    // its name.
    assertEquals(List("landing/sales/year=2024/month=1/day=7/sales_20240107.csv"), files(root, "landing"))
    // Its content equals the plain file's.
    assertEquals("a,b\n", new String(Files.readAllBytes(root.resolve(files(root, "landing").head))))
    assertEquals(List("encrypted/sales/sales_20240107.csv.gpg"), files(root, "encrypted"))
    assertEquals(List("errors/sales/sales_20240108.csv.gpg"), files(root, "errors"))
    // in/ ends up empty.
    assertEquals(Nil, files(root, "in"))
    // The helper's other operations: a signature that gpg verifies, an encryption that decrypt reverses.
    val helper = new GPGSecurityHelper
    // sign writes plain.gpg next to the file, and gpg verifies that output next.
    helper.sign(plain.toString, "s3cret")
    assertEquals(0, Seq("gpg", "--batch", "--verify", s"$plain.gpg").!)
    val other = write(root.resolve("out/other.csv"), "c,d\n")
    // encrypt writes other.gpg. Deleting the original then shows that decrypt restores it under
    // the name without .gpg.
    helper.encrypt(other.toString, "bda@example.com")
    Files.delete(other)
    helper.decrypt(s"$other.gpg", passPhrase.toString)
    assertEquals("c,d\n", new String(Files.readAllBytes(other)))
  }

  @Test
  def moveFilesToArchiveDirectoryTakesTheListedTypesOutOfTheIngestion(): Unit = {
    val root = folder()
    write(root.resolve("in/sales_20240101.csv"))
    write(root.resolve("in/sales_20240101.txt"))
    // fileTypes lists the extensions moved to processDir, out of the ingestion.
    assertTrue(ingest(writeConfiguration(root, pre = taskXml("MoveFilesToArchiveDirectoryTask", Map("processDir" -> s"$root/processed", "fileTypes" -> ".txt")))))
    assertEquals(List("processed/sales_20240101.txt"), files(root, "processed"))
    // The .csv still lands as usual.
    assertEquals(List("landing/sales/year=2024/month=1/day=1/sales_20240101.csv"), files(root, "landing"))
  }

  @Test
  def removeFilesAlreadyIngestedSetsAsideFilesPresentAtTheDestinationAndHoldsBackFreshOnes(): Unit = {
    val root = folder()
    // Ten minutes ago, old enough for the time checker to pass.
    val old = System.currentTimeMillis() - 10 * 60 * 1000
    // Two old files. The third file keeps its fresh modification time.
    Seq("sales_20240101.csv", "sales_20240102.csv").foreach(name => write(root.resolve(s"in/$name")).toFile.setLastModified(old))
    write(root.resolve("in/sales_20240103.csv"))
    // A copy of the first file already sits at its destination.
    write(root.resolve("landing/sales/year=2024/month=1/day=1/sales_20240101.csv"), "earlier")
    // The task uses the time checker and moves files already at their destination into moveToDir.
    assertTrue(ingest(writeConfiguration(root, pre = taskXml("RemoveFilesAlreadyIngestedTask", Map("moveToDir" -> s"$root/dups"), checker = "time"))))
    val landed = s"$root/landing/sales/year=2024/month=1/day=1/sales_20240101.csv"
    // The duplicate is moved under dups, followed by the full absolute path of the landed copy,
    // then its own name.
    assertEquals(List(s"dups$landed/sales_20240101.csv"), files(root, "dups"))
    // The earlier copy stays and the second old file lands. landed is turned into a root-relative
    // path for the comparison.
    assertEquals(List("landing" + landed.split("landing")(1), "landing/sales/year=2024/month=1/day=2/sales_20240102.csv"), files(root, "landing"))
    // The fresh file fails the time checker and stays in in/.
    assertEquals(List("in/sales_20240103.csv"), files(root, "in"))
  }

  @Test
  def untarFilesIngestsTheArchiveContentAndArchivesTheTarball(): Unit = {
    val root = folder()
    Seq("a", "b").foreach(n => write(root.resolve(s"tar/sales_20240103_$n.csv")))
    // Archives the two files into in/, working from inside tar/.
    assertEquals(0, Seq("tar", "-czf", s"$root/in/sales_20240103.tar.gz", "-C", s"$root/tar", ".").!)
    assertTrue(ingest(writeConfiguration(root, pre = taskXml("UntarFilesTask", Map("processDir" -> s"$root/process")))))
    // Both entries land under the date in their own names.
    assertEquals(List("landing/sales/year=2024/month=1/day=3/sales_20240103_a.csv", "landing/sales/year=2024/month=1/day=3/sales_20240103_b.csv"),
      files(root, "landing"))
    // The tarball itself is archived under the partitions of its own name.
    assertTrue(files(root, "archive").contains("archive/sales/year=2024/month=1/day=3/sales_20240103.tar.gz"))
    assertEquals(Nil, files(root, "in"))
  }

  @Test
  def untarFilesClosesTheArchive(): Unit = {
    val root = folder()
    write(root.resolve("tar/sales_20240103_a.csv"))
    tarGz(root.resolve("in/sales_20240103.tar.gz"), root.resolve("tar"), "sales_20240103_a.csv")
    assertTrue(ingest(writeConfiguration(root, pre = taskXml("UntarFilesTask", Map("processDir" -> s"$root/process")))))
    // No file descriptor of this JVM points under root after the run, so the task closed the
    // archive.
    assertEquals(Nil, openFiles(root))
  }

  @Test
  def untarFilesTakesTheFilesOfEachArchiveOnce(): Unit = {
    val root = folder()
    Seq("3_a", "4_b").foreach(n => write(root.resolve(s"tar/sales_2024010$n.csv")))
    // Two archives, one for each day, each holding a single file.
    Seq("3_a", "4_b").foreach(n => tarGz(root.resolve(s"in/sales_2024010${n.take(1)}.tar.gz"), root.resolve("tar"), s"sales_2024010$n.csv"))
    assertTrue(ingest(writeConfiguration(root, pre = taskXml("UntarFilesTask", Map("processDir" -> s"$root/process")))))
    // Each entry lands once, with no copy coming from the other archive.
    assertEquals(List("landing/sales/year=2024/month=1/day=3/sales_20240103_a.csv", "landing/sales/year=2024/month=1/day=4/sales_20240104_b.csv"),
      files(root, "landing"))
  }

  @Test
  def untarFilesExtractsEntriesInsideSubfolders(): Unit = {
    val root = folder()
    Seq("sub/sales_20240103_a.csv", "sales_20240103_b.csv").foreach(n => write(root.resolve(s"tar/$n")))
    // One entry sits in a subfolder.
    tarGz(root.resolve("in/sales_20240103.tar.gz"), root.resolve("tar"), "sub/sales_20240103_a.csv", "sales_20240103_b.csv")
    assertTrue(ingest(writeConfiguration(root, pre = taskXml("UntarFilesTask", Map("processDir" -> s"$root/process")))))
    // Only the top-level entry lands. The nested one stays extracted under processDir, inside its
    // folder.
    assertEquals(List("landing/sales/year=2024/month=1/day=3/sales_20240103_b.csv"), files(root, "landing"))
    assertEquals(List("process/sub/sales_20240103_a.csv"), files(root, "process"))
  }

  @Test
  def untarFilesLeavesACutArchiveUnextracted(): Unit = {
    val root = folder()
    // 20000 random digits per file keep the compressed archive large enough that cutting it
    // reaches into the entries.
    Seq("a", "b").foreach(n => write(root.resolve(s"tar/sales_20240103_$n.csv"), Seq.fill(20000)(Random.nextInt(10)).mkString))
    val archive = root.resolve("in/sales_20240103.tar.gz")
    tarGz(archive, root.resolve("tar"), "sales_20240103_a.csv", "sales_20240103_b.csv")
    // Keeps only the first three quarters of the archive's bytes.
    Files.write(archive, Files.readAllBytes(archive).take(Files.size(archive).toInt * 3 / 4))
    // The run's result is not checked; only the files it leaves behind are.
    ingest(writeConfiguration(root, pattern = "sales_*.csv", pre = taskXml("UntarFilesTask", Map("processDir" -> s"$root/process"))))
    // Nothing lands, and the cut archive stays in in/.
    assertEquals(Nil, files(root, "landing"))
    assertEquals(List("in/sales_20240103.tar.gz"), files(root, "in"))
  }

  @Test
  def updateFilePermissionsSetsTheIngestedFilesAndTheDestinationRoot(): Unit = {
    val root = folder()
    write(root.resolve("in/sales_20240104.csv"))
    // The after-task is given one mode for files and another for directories.
    assertTrue(ingest(writeConfiguration(root, partitions = ByDateAndJob, pre = taskXml("FilenameMapperTask"), after = taskXml("UpdateFilePermissionsTask",
      Map("posixFilePermissions" -> "rw-r-----", "posixDirectoryPermissions" -> "rwxr-x---")))))
    val landed = files(root, "landing")
    assertEquals(1, landed.size)
    assertEquals("rw-r-----", permissions(root.resolve(landed.head)))
    // landing/sales, the destination root, receives the directory mode.
    assertEquals("rwxr-x---", permissions(root.resolve("landing/sales")))
  }
}
