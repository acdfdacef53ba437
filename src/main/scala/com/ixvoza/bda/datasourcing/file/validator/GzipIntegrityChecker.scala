/*
 * Accepts a file only if it is non-empty and, when it is flagged as gzip, its stream decompresses
 * to at least one byte; other files skip decompression. Rejections by decompression are logged
 * with the file name.
 */
package com.ixvoza.bda.datasourcing.file.validator

import java.io.FileInputStream
import java.util.zip.{GZIPInputStream, ZipException}

import com.ixvoza.bda.datasourcing.file.IngestionFile
import org.slf4j.LoggerFactory

object GzipIntegrityChecker extends IntegrityChecker {
  private val logger = LoggerFactory.getLogger(getClass)
  private val EOF_CODE = -1

  def check(ingestionFile: IngestionFile): Boolean =
    ingestionFile.isNonEmpty && isReadable(ingestionFile)

  private def isReadable(ingestionFile: IngestionFile): Boolean =
    if (ingestionFile.isGzip) canReadAsGzip(ingestionFile) else true

  private def canReadAsGzip(ingestionFile: IngestionFile): Boolean = {
    val length = 10
    val result = try {
      // Reads up to 10 decompressed bytes. A result of -1 means the archive holds no data, and a
      // ZipException means a bad header or corrupt stream; both fail the check.
      EOF_CODE != readFileAsGzip(ingestionFile, length)
    } catch {
      case _: ZipException => false
    }
    if(!result) {
      logger.error(s"File=[${ingestionFile.filename}] didn't pass the Gzip validation")
    }
    result
  }

  def readFileAsGzip(ingestionFile: IngestionFile, length: Int): Int = {
    val fileStream = new FileInputStream(ingestionFile.fileFullPath)
    // The file stream is closed too when the gzip header cannot be read.
    val inputStream = try new GZIPInputStream(fileStream) catch { case e: Throwable => fileStream.close(); throw e }
    try inputStream.read(Array.fill[Byte](length)(0), 0, length) finally inputStream.close()
  }
}
