/*
 * Verifies a file against an expected digest stored in a companion file. getComputedCRC builds the
 * companion path from the configured extensions and reads the expected value from its first line,
 * and check compares it with the MD5 hex digest of the file. Settings are looked up through
 * getProperty. Exceptions inside check's try, including missing or malformed settings, are logged
 * and yield false.
 */
package com.ixvoza.bda.datasourcing.file.validator

import java.io.{File, FileInputStream}

import com.ixvoza.bda.datasourcing.file.IngestionFile
import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationIngestionTaskParameter
import com.ixvoza.bda.datasourcing.utils.Constants.DefaultEncoding
import org.apache.commons.codec.digest.DigestUtils
import org.slf4j.LoggerFactory

import scala.io.{Codec, Source}

class CrcIntegrityChecker(configurationProperties: List[ConfigurationIngestionTaskParameter]) extends IntegrityChecker {
  private val logger = LoggerFactory.getLogger(getClass)

  private val FileExtension = "FILEEXTENSION"
  private val CrcExtension = "CRCEXTENSION"
  private val CrcPosition = "CRCPOSITION"
  private val FieldSeparator = "FIELDSEPARATOR"
  
  override def check(ingestionFile: IngestionFile): Boolean = {
    val inputStream = new FileInputStream(new File(ingestionFile.fileFullPath))
    try {
      val computedCRC = getComputedCRC(ingestionFile)
      // md5Hex gives lowercase hex and the comparison is case-sensitive, so the stored value must
      // also be lowercase.
      val result = computedCRC == DigestUtils.md5Hex(inputStream)
      if(!result) {
        logger.error(s"The file ${ingestionFile.fileFullPath} CRC checksum does not match the received one.")
      }
      result
    } catch {
      case e: Exception => logger.error(s"CRC Checker failed due to [${e.getMessage}]. Validation not passed.", e); false
    } finally {
      inputStream.close()
    }
  }

  /**
   * Only the stored name is upper-cased, so lookup names must already be upper case; the first
   * matching entry wins, and no match gives None.
   */
  def getProperty(name: String): Option[ConfigurationIngestionTaskParameter] =
    configurationProperties.filter(config => config.parameterName.toUpperCase == name).headOption

  private def getComputedCRC(ingestionFile: IngestionFile): String = {
    implicit val codec: Codec = DefaultEncoding

    val fileExtension: Option[ConfigurationIngestionTaskParameter] = getProperty(FileExtension)
    val crcExtension: Option[ConfigurationIngestionTaskParameter] = getProperty(CrcExtension)
    val crcPosition: Option[ConfigurationIngestionTaskParameter] = getProperty(CrcPosition)
    val fieldSeparator: Option[ConfigurationIngestionTaskParameter] = getProperty(FieldSeparator)

    val arguments = List[String](FileExtension, CrcExtension, CrcPosition, FieldSeparator)
    // Only the two extensions are checked here; a missing position or separator fails later at
    // .get with NoSuchElementException, which check turns into false.
    if (List(fileExtension, crcExtension).filter(!_.isDefined).size > 0) {
      throw new IllegalArgumentException(
        s"""
           | ${arguments.mkString(", ")} properties required to run the CRC checker
         """.stripMargin)
    }
    // Example: /in/sales.csv with extensions .csv and .crc gives /in/sales.crc. If the extension
    // does not occur in the path, lastIndexOf gives -1, substring throws and the check fails.
    val extensionPosition = ingestionFile.fileFullPath.lastIndexOf(fileExtension.get.parameterValue)

    // The CRC file has the ingested file's path with the file extension replaced by the CRC extension
    val crcFile =  Source.fromFile(ingestionFile.fileFullPath.substring(0, extensionPosition).concat(crcExtension.get.parameterValue))
    try {
      // Only the first line counts, and the separator is read as a regex. Example: abc123;x with
      // separator ; and position 0 yields abc123.
      crcFile.getLines().next().split(fieldSeparator.get.parameterValue)(crcPosition.get.parameterValue.toInt)
    } finally {
      crcFile.close()
    }
  }

  def canEqual(a: Any): Boolean = a.isInstanceOf[CrcIntegrityChecker]
  override def equals(that: Any): Boolean =
    canEqual(that) && hashCode == that.hashCode
  override def hashCode(): Int = {
    val prime = 17
    var result = 1
    result = prime * result + configurationProperties.hashCode()
    return result
  }

}
