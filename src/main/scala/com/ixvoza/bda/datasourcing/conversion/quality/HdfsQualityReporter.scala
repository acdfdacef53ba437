/*
 * Keeps one HDFS text file of quality entries per country and day under a folder, using an
 * injected FileManager. report takes the country from the configuration property named country,
 * matched case-insensitively, with its value upper-cased, or UNDEFINED when it is absent. Under a
 * lock on the reporter it reads the file, drops lines containing the current file ID, appends the
 * new entry, then deletes and rewrites the file. A missing metric only logs an error.
 */
package com.ixvoza.bda.datasourcing.conversion.quality

import java.text.SimpleDateFormat
import java.util.Date

import org.apache.hadoop.fs.Path
import org.slf4j.LoggerFactory

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.file.FileManager
import com.ixvoza.bda.datasourcing.metric.entity.FileConversionMetric

import scaldi.Injectable
import scaldi.Injector

class HdfsReporterLog(folderPath: String)(implicit val inj: Injector) extends QualityReporter with Injectable {

  private val logger = LoggerFactory.getLogger(this.getClass())
  private val hdfs = inject[FileManager] (identified by 'hdfsFileManager)
  
  override def report(fileConversionMetric: Option[FileConversionMetric], conf: ConfigurationConversion): Unit = {
    logger.info(s"HDFS Quality Report, destination:$folderPath")
    if (fileConversionMetric.isDefined) {
      val conversionMetric = fileConversionMetric.get
      val filePath = HdfsReporterLog.getFilePath(folderPath, conf.properties.find(x => x.name.toLowerCase == "country").map(x => x.value.toUpperCase()).getOrElse(HdfsReporterLog.DefaultCountryName))
      synchronized {
        val currentError = getEntry(fileConversionMetric, conf)
        // A file that doesn't exist yet gives an empty list, so the written text is just the new
        // entry.
        val errorList = if (hdfs.checkIfExists(filePath.toString)) hdfs.readFileLines(filePath).filter(!_.contains(conversionMetric.fileMetadata.fileId.toString())).toList else List[String]()
        val textToWrite = if (!errorList.isEmpty) (errorList ++ List(currentError)).mkString("\n") else currentError
        if (!hdfs.deleteFileNow(filePath.toString())) logger.error(s"Couldn't delete the file ${conversionMetric.fileMetadata.fileName}") 
        hdfs.writeToFile(filePath, textToWrite)
        }
      
    } else logger.error(s"Couldn't process the errors for the configuration with ID[${conf.configurationId}]")
  }
}

object HdfsReporterLog {
  val DefaultCountryName = "UNDEFINED"
  val dateFormat = new SimpleDateFormat("-yyyyMMdd");
  /**
   * SimpleDateFormat is not thread-safe, so the shared formatter is locked while formatting; a
   * country of fr gives a file named FR, a dash and the eight-digit date.
   */
  def getFilePath(folderPath:String, country: String) = new Path(new Path(folderPath), country.toUpperCase().concat(dateFormat.synchronized(dateFormat.format(new Date))))
}
