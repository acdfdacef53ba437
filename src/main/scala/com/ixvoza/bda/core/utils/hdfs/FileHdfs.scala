/*
 * Builds metadata records for files listed from HDFS by matching each file's parent directory,
 * taken relative to a root path, against a series of layout regexes. The regexes pull out the data
 * type, opCo, source, version, format and partition date. parseFilesHdfs drains a listing iterator
 * and calls parseFileHdfs for each file, which tries the patterns in a fixed order and falls back
 * to a record holding the raw directory. Records are written as CSV through fields and Header, and
 * read back through fromCsv or from a Spark Row through fromRow; all of these use the same twelve
 * columns in the same order.
 */
package com.ixvoza.bda.core.utils.hdfs

import org.apache.hadoop.fs.{LocatedFileStatus, RemoteIterator}
import org.apache.spark.sql.Row
import com.ixvoza.bda.core.utils.BdaCoreUtils.{parseString, parseDouble, stringOption, doubleOption, longOption}
import com.ixvoza.bda.core.utils.BdaCoreUtils
import com.ixvoza.bda.core.utils.parsing.{CsvParser, OpenCsvParser, RowParser}

import scala.collection.mutable.ArrayBuffer

/**
 * Field order matches Header and the positional destructuring in fromCsv and fromRow, so adding or
 * moving a field means changing all four together.
 */
case class FileHdfs(dataType: String,
                    opCo: String,
                    sourceName : String, //sourceName: The name of the source
                    extraPath: Option[String],
                    version: Option[Double],
                    fileFormat: Option[String],
                    owner : String,
                    name: String,
                    fileDate: Option[Long], //Inferred date of the file given the inferred period
                    modificationDate: Long,
                    accessTime: Long,
                    volumeBytes: Long) {
  /**
   * Absent options become "", and the three timestamps are rendered as UTC date strings, so
   * fromCsv can read the same text back. For example, version Some(1.5) gives "1.5" and None gives
   * "".
   */
  def fields: Array[String] = {
    Array(dataType, opCo, sourceName, extraPath.getOrElse(""),
      version.getOrElse("").toString, fileFormat.getOrElse(""),
      owner, name, fileDate.map(BdaCoreUtils.parseTimestampToUtcDate).getOrElse(""),
      BdaCoreUtils.parseTimestampToUtcDate(modificationDate),
      BdaCoreUtils.parseTimestampToUtcDate(accessTime), volumeBytes.toString)
  }
}

object FileHdfs {

  /**
   * Scala regex extractors must match the whole string. A leading slash is optional here, dataType
   * and fileFormat must be letters only, and the version must be digits with an optional decimal
   * part.
   */
  final val CompleteFormat = "/?([a-zA-Z]+)/(.*?)/(.*?)/([\\d]+\\.?[\\d]*)/([a-zA-Z]+)/year=(\\d{4,})/month=(\\d{1,2})/day=(\\d{1,2})/?".r

  /**
   * The format group here may contain slashes, and a segment is required after the day, which
   * becomes extraPath.
   */
  final val CompleteFormatWithExtraPath = "/?([a-zA-Z]+)/(.*?)/(.*?)/([\\d]+\\.?[\\d]*)/(.*?)/year=(\\d{4,})/month=(\\d{1,2})/day=(\\d{1,2})/(.*?)/?".r

  /**
   * A literal day=ALL marks a month-level partition, with no day group to capture.
   */
  final val CompleteFormatWithoutDay = "/?([a-zA-Z]+)/(.*?)/(.*?)/([\\d]+\\.?[\\d]*)/([a-zA-Z]+)/year=(\\d{4,})/month=(\\d{1,2})/day=ALL/?".r

  final val FormatWithoutFileFormat = "/?([a-zA-Z]+)/(.*?)/(.*?)/([\\d]+\\.?[\\d]*)/year=(\\d{4,})/month=(\\d{1,2})/day=(\\d{1,2})/?".r

  final val FormatWithoutFileFormatAndDay = "/?([a-zA-Z]+)/(.*?)/(.*?)/([\\d]+\\.?[\\d]*)/year=(\\d{4,})/month=(\\d{1,2})/day=ALL/?".r

  final val FormatWithoutFileFormatAndDate = "/?([a-zA-Z]+)/(.*?)/(.*?)/([\\d]+\\.?[\\d]*)/?".r

  final val CompleteFormatWithoutVersionAndFileFormat = "/?([a-zA-Z]+)/(.*?)/(.*?)/year=(\\d{4,})/month=(\\d{1,2})/day=(\\d{1,2})/?".r

  /**
   * The lazy groups can span slashes, so this matches almost any path with at least three
   * segments. For example, "raw/a/b/1.0/csv" gives source "b/1.0/csv", which is why this pattern
   * is tried last among the layouts.
   */
  final val FormatWithoutVersionFileFormatAndDate = "/?([a-zA-Z]+)/(.*?)/(.*?)/?".r

  /**
   * One parser instance is shared by every fromCsv call.
   */
  final val lineCsvParserObject: OpenCsvParser = new OpenCsvParser()

  implicit val fromCsv: CsvParser[FileHdfs] = new CsvParser[FileHdfs] {
    override def lineCsvParser: OpenCsvParser = lineCsvParserObject

    // The input must have exactly twelve values, or the destructuring throws a MatchError.
    override def fromFields(fields: Array[String]): FileHdfs = {
      val Array(dataTypeText, opCoText, sourceNameText, extraPathText, versionText, formatText, ownerText,
                nameText, dateText, modificationDateText, accessTimeText, volumeBytesText) = fields

      FileHdfs(dataType=dataTypeText, opCo=opCoText, sourceName=sourceNameText, extraPath=parseString(extraPathText),
        version=parseDouble(versionText),
        fileFormat=parseString(formatText), owner=ownerText, name=nameText,
        fileDate=scala.util.Try(BdaCoreUtils.FmtUtc.parseMillis(dateText)).toOption,
        modificationDate=BdaCoreUtils.FmtUtc.parseMillis(modificationDateText),
        accessTime=BdaCoreUtils.FmtUtc.parseMillis(accessTimeText), volumeBytes=volumeBytesText.toLong)
    }
  }

  implicit val fromRow: RowParser[FileHdfs] = new RowParser[FileHdfs]{
    override def fromRow(row: Row): FileHdfs = {
      // The row must have exactly twelve columns in Header order. The casts throw if a required
      // column holds another type, while optional columns go through the option helpers.
      val Seq(dataType, opCo, sourceName, extraPath, version, fileFormat, owner, name, fileDate, modificationDate,
      accessTime, volumeBytes) = row.toSeq

      FileHdfs(dataType=dataType.asInstanceOf[String], opCo=opCo.asInstanceOf[String], sourceName=sourceName.asInstanceOf[String],
        extraPath=stringOption(extraPath), version=doubleOption(version),
        fileFormat=stringOption(fileFormat), owner=owner.asInstanceOf[String], name=name.asInstanceOf[String], fileDate=longOption(fileDate),
        modificationDate=modificationDate.asInstanceOf[Long], accessTime=accessTime.asInstanceOf[Long], volumeBytes=volumeBytes.asInstanceOf[Long])
    }
  }

  val Header = Array("dataType", "opCo", "sourceName", "extraPath", "version", "format", "owner", "name", "date", "modificationDate",
    "accessTime", "volumeBytes")

  def parseFileHdfs(path: String, file: LocatedFileStatus): FileHdfs = {
    // Keeps the part after the first occurrence of path in the parent's full string, which may
    // include a scheme and host. If path does not occur, indexOf returns -1 and the cut starts at
    // path.length - 1.
    val fileDirectory = file.getPath.getParent.toString.substring(file.getPath.getParent.toString.indexOf(path) + path.length) // We remove the common part
    val fileName = file.getPath.getName
    // Takes the text after the last dot and lowercases it, so "part.CSV" gives Some("csv"),
    // "a.tar.gz" gives Some("gz") and "README" gives None. This is the format used by every layout
    // without a format segment.
    val fileExtension = if (fileName.lastIndexOf(".") > -1) Some(fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase) else None

    // Case order matters because several patterns can match the same directory. The stricter
    // layouts come first, so that looser ones such as CompleteFormatWithExtraPath or the last one
    // only catch what the earlier ones rejected.
    fileDirectory match {
      // The date is parsed with the date-only UTC format. Try turns an impossible value such as
      // month=13 into None rather than failing the whole listing.
      case CompleteFormat(dataType, opCo, fileSource, version, fileFormat, year, month, day) =>
        FileHdfs(dataType=dataType, opCo=opCo, sourceName=fileSource, extraPath=None, version=parseDouble(version),
          fileFormat=Some(fileFormat.toLowerCase), owner=file.getOwner, name=fileName,
          fileDate=scala.util.Try(BdaCoreUtils.FmtDateUtc.parseMillis(s"$year/$month/$day")).toOption,
          modificationDate=file.getModificationTime, accessTime=file.getAccessTime, volumeBytes=file.getLen)
      case CompleteFormatWithExtraPath(dataType, opCo, fileSource, version, fileFormat, year, month, day, extraPath) =>
        FileHdfs(dataType=dataType, opCo=opCo, sourceName=fileSource, extraPath=parseString(extraPath), version=parseDouble(version),
          fileFormat=Some(fileFormat.toLowerCase), owner=file.getOwner, name=fileName,
          fileDate=scala.util.Try(BdaCoreUtils.FmtDateUtc.parseMillis(s"$year/$month/$day")).toOption,
          modificationDate=file.getModificationTime, accessTime=file.getAccessTime, volumeBytes=file.getLen)
      // A month-level partition is dated to the first day of that month at midnight UTC.
      case CompleteFormatWithoutDay(dataType, opCo, fileSource, version, fileFormat, year, month) =>
        FileHdfs(dataType=dataType, opCo=opCo, sourceName=fileSource, extraPath=None, version=parseDouble(version),
          fileFormat=Some(fileFormat.toLowerCase), owner=file.getOwner, name=fileName,
          fileDate=scala.util.Try(BdaCoreUtils.FmtUtc.parseMillis(s"$year/$month/01 00:00:00")).toOption,
          modificationDate=file.getModificationTime, accessTime=file.getAccessTime, volumeBytes=file.getLen)
      // With no format segment, fileFormat comes from the file name's extension and may be None.
      case FormatWithoutFileFormat(dataType, opCo, fileSource, version, year, month, day) =>
        FileHdfs(dataType=dataType, opCo=opCo, sourceName=fileSource, extraPath=None, version=parseDouble(version),
          fileFormat=fileExtension, owner=file.getOwner, name=fileName,
          fileDate=scala.util.Try(BdaCoreUtils.FmtUtc.parseMillis(s"$year/$month/$day 00:00:00")).toOption,
          modificationDate=file.getModificationTime, accessTime=file.getAccessTime, volumeBytes=file.getLen)
      case FormatWithoutFileFormatAndDay(dataType, opCo, fileSource, version, year, month) =>
        FileHdfs(dataType=dataType, opCo=opCo, sourceName=fileSource, extraPath=None, version=parseDouble(version),
          fileFormat=fileExtension, owner=file.getOwner, name=fileName,
          fileDate=scala.util.Try(BdaCoreUtils.FmtUtc.parseMillis(s"$year/$month/01 00:00:00")).toOption,
          modificationDate=file.getModificationTime, accessTime=file.getAccessTime, volumeBytes=file.getLen)
      case FormatWithoutFileFormatAndDate(dataType, opCo, fileSource, version) =>
        FileHdfs(dataType=dataType, opCo=opCo, sourceName=fileSource, extraPath=None, version=parseDouble(version),
          fileFormat=fileExtension, owner=file.getOwner, name=fileName,
          fileDate=None,
          modificationDate=file.getModificationTime, accessTime=file.getAccessTime, volumeBytes=file.getLen)
      case CompleteFormatWithoutVersionAndFileFormat(dataType, opCo, fileSource, year, month, day) =>
        FileHdfs(dataType=dataType, opCo=opCo, sourceName=fileSource, extraPath=None, version=None,
          fileFormat=fileExtension, owner=file.getOwner, name=fileName,
          fileDate=scala.util.Try(BdaCoreUtils.FmtUtc.parseMillis(s"$year/$month/$day 00:00:00")).toOption,
          modificationDate=file.getModificationTime, accessTime=file.getAccessTime, volumeBytes=file.getLen)
      case FormatWithoutVersionFileFormatAndDate(dataType, opCo, fileSource) =>
        FileHdfs(dataType=dataType, opCo=opCo, sourceName=fileSource, extraPath=None, version=None,
          fileFormat=fileExtension, owner=file.getOwner, name=fileName,
          fileDate=None,
          modificationDate=file.getModificationTime, accessTime=file.getAccessTime, volumeBytes=file.getLen)
      // An unmatched directory keeps the whole relative directory as sourceName, with empty
      // dataType and opCo, so no file is dropped from the listing.
      case _ =>
        FileHdfs(dataType="", opCo="", sourceName=fileDirectory, extraPath=None, version=None,
          fileFormat=fileExtension, owner=file.getOwner, name=fileName,
          fileDate=None,
          modificationDate=file.getModificationTime, accessTime=file.getAccessTime, volumeBytes=file.getLen)
    }
  }

  /**
   * Consumes the iterator once and keeps every record in memory. Any exception from hasNext or
   * next, or from parsing a single file, ends the whole call.
   */
  def parseFilesHdfs(path: String, files: RemoteIterator[LocatedFileStatus]): Array[FileHdfs] = {
    val builder = new ArrayBuffer[FileHdfs]()
    while (files.hasNext) {
      val file = files.next()
      builder += parseFileHdfs(path, file)
    }
    builder.toArray
  }
}
