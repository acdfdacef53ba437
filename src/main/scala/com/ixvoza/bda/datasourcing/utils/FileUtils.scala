/*
 * Provides stateless helpers for byte-size arithmetic, extracting gzip-compressed tar archives
 * into a directory, building file names (extension, timestamp, checksum suffix) and reading or
 * writing whole text files. The only shared state is the logger. untarFile uses the private
 * isWithinDirectory check to decide whether each archive entry may be written.
 */
package com.ixvoza.bda.datasourcing.utils

import java.io.{File, FileInputStream, FileOutputStream, FileWriter}
import java.text.SimpleDateFormat
import java.util.Date

import com.ixvoza.bda.datasourcing.file.LocalFileManager
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.io.IOUtils
import org.slf4j.LoggerFactory

import scala.io.Source

/**
  * This is a general utility object which contains utility methods to carry out mundane file tasks
  * such as size conversion, extracting archives and reading/writing files.
  */
object FileUtils {
  
  private val logger = LoggerFactory.getLogger(FileUtils.getClass)
  
  def convertBytesToKiloBytes(size: Long): Long = {
    // Integer division truncates, so 1535 bytes gives 1 KB.
    size / (1024L)
  }
  
  def convertBytesToMB(size: Long): Long = {
    val sizeInKiloBytes = convertBytesToKiloBytes(size)
    // Truncation happens twice: 3,000,000 bytes becomes 2929 KB, then 2 MB.
    sizeInKiloBytes / (1024L)
  }
  
  def convertMBToBytes(size: Long): Long = {
    // Multiplies by 1,048,576, so 5 MB gives 5,242,880 bytes.
    size * 1024L * 1024L
  }
  
  /**
   * Failures are logged and rethrown, so callers can tell a partial extraction from a complete
   * one. The archive is closed in any case.
   */
  def untarFile(inputFile: String, processPath: String): Unit = {
    val fileStream = new FileInputStream(new File(inputFile))
    // If the gzip or tar wrapper cannot be built, the raw stream is closed here, because the outer
    // finally has not been entered yet.
    val myTarFile = try new TarArchiveInputStream(new GzipCompressorInputStream(fileStream)) catch { case e: Throwable => fileStream.close(); throw e }
    try {
      val baseDir = new File(processPath + "/").getCanonicalFile
      // getNextEntry returns null at the end of the archive, which ends the loop.
      Iterator.continually(myTarFile.getNextEntry()).takeWhile(_ != null).foreach { entry =>
        if (!entry.isDirectory) {
          new LocalFileManager().createDirectory(processPath)
          val individualFiles = entry.getName
          val outFile = new File(processPath + "/" + individualFiles)
          // Entries whose resolved path leaves the target directory, such as "../x", are logged
          // and skipped.
          if (!isWithinDirectory(baseDir, outFile)) {
            logger.warn(s"Skipping archive entry outside of target directory: $individualFiles")
          } else {
            // An entry inside subfolders needs its parent folders first.
            outFile.getParentFile.mkdirs()
            val out = new FileOutputStream(outFile)
            // The tar stream is positioned at this entry's data, and exactly entry.getSize bytes
            // are copied.
            try IOUtils.copyLarge(myTarFile, out, 0, entry.getSize) finally out.close()
          }
        }
      }
    } catch {
      // A NullPointerException is logged at info level and is not rethrown.
      case e: NullPointerException => logger.info("No more files in gz.")
      case e: Exception => logger.error(s"Error message=[${e.getMessage}]", e); throw e
    } finally {
      myTarFile.close()
    }
  }
  
  private def isWithinDirectory(baseDir: File, file: File): Boolean = {
    val base = baseDir.getCanonicalPath
    val target = file.getCanonicalPath
    // Appending the separator stops a sibling such as /data/out2 from matching the base /data/out.
    target == base || target.startsWith(base.stripSuffix(File.separator) + File.separator)
  }
  
  def getFileType(filename: String, defaultFileType : String = ""): String = {
    if (filename.contains(".")) {
      // Takes the text after the last dot: "a.tar.gz" gives "gz", and "file." gives "".
      filename.substring(filename.lastIndexOf(".")+1, filename.length)
    }
    else {
      defaultFileType
    }
  }
  
  def getTimestampForFilename(): String = {
    (new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS")).format(new Date())
  }
  
  def getCheckSumFileName(name : String) : String = {
    name.concat(Constants.DataIngestionProperties.ChecksumExtension)
  }
  
  def writeStringToFile(fileDestination: String, content: String, append: Boolean = false) {
    val file = new File(fileDestination)
    if (!file.exists()) {
      file.createNewFile()
    }
    var writer: Option[FileWriter] = None
    try {
      // If the FileWriter constructor throws, writer stays None and the finally block closes
      // nothing.
      writer = Some(new FileWriter(file, append))
      writer.map(_.write(content))
    } finally {
      writer.map(_.close())
    }
  }
  
  def readFileLinesIntoString(filePath: String): Option[String] = {
    var fileContent : Option[String] = None
    val bufferReader = Source.fromFile(filePath)
    try {
      // getLines strips line terminators and mkString joins with no separator, so "a\nb" becomes
      // "ab".
      val content = bufferReader.getLines().mkString
      fileContent = Some(content)
    } finally {
      bufferReader.close()
    }
    // Read failures propagate as exceptions, so None is never returned.
    fileContent
  }
  
}
