package com.ixvoza.bda.datasourcing.file

import com.ixvoza.bda.datasourcing.utils.FileUtils
import org.apache.hadoop.fs.Path
import org.joda.time.DateTime

/**
 * class to store the details about incoming files for the crawlers
 * @param filename : name of the file at the source
 * @param fileFullPath : fully qualified name of the file including the complete path
 * @param lastModifiedDateTime : lastModifiedDateTime of file
 * @param size : size of file at source, this can be any unit as long as it used consistently in the system
 * @param properties : dynamic properties of the file
 * @param checksum : a hash of the file to check for completeness of download, the type of the checksum will depend on the crawler used
 * @param isArchiveToHDFS : should this file be archived in hdfs by the ingestion executable
 */
case class IngestionFile(filename: String,
                         fileFullPath: String,
                         lastModifiedDateTime: DateTime,
                         size: Long,
                         properties:List[IngestionProperties],
                         checksum: Option[String] = None,
                         isArchiveToHDFS: Boolean = false) {

  /**
   * adds an dynamic property to the file
   * @param propertyName : name of the property
   * @param propertyValue : value of the property
   * @return IngestionFile with the added property
   */
  def addProperty(propertyName: String, propertyValue: String): IngestionFile =
    // Prepends without checking for an existing entry, so a repeated name accumulates and the
    // newest value appears first.
    this.copy(properties = IngestionProperties(propertyName, propertyValue) :: properties)

  /**
   * adds an dynamic properties to the file
   * @param newProperties : list of properties to be added
   * @return IngestionFile with the added property
   */
  def addProperties(newProperties: List[IngestionProperties]): IngestionFile = this.copy(properties = properties ::: newProperties.filter(prop => !properties.contains(prop)))

  /**
    * return a list of the dynamic properties
    * @return list of IngestionProperties set for this file
    */
  def getProperties(): List[IngestionProperties] = {
    // The list is immutable, so callers cannot change this file's properties through it.
    // addProperty and addProperties return a new copy instead.
    properties
  }

  /**
   *
   * @return true if size of file is more than 0 else return false
   */
  def isNonEmpty: Boolean = size>0

  /**
   * check if the file was last modified before a certain time
   * @param dateTime : the datetime of for which to compare the lastModifiedDateTime
   * @return true if lastModifiedDateTime is before the parameter dateTime
   */
  def wasLastModifiedBefore(dateTime: DateTime): Boolean = lastModifiedDateTime.isBefore(dateTime)

  /**
   * method to return the fileFullPath
   * @return org.apache.hadoop.fs.Path type path of the file
   */
  def getFileFullPath(): Path = new Path(fileFullPath)

  /**
   * verify if the file is gzipped
   * @return true if fileType is gz
   */
  def isGzip: Boolean = "gz".equals(FileUtils.getFileType(filename))

  /**
   * utility method to print the details of the file
   * @return description of the file and its dynamic properties
   */
  override def toString(): String = s"File: filename=[$filename], fileFullPath=[$fileFullPath], size=[$size], isArchivetoHDFS=[$isArchiveToHDFS], dynamicProperties = $properties"



}

/**
 * Equality covers both name and value. addProperties therefore drops only exact pairs already
 * present. The same name with a different value is still appended, and duplicates within the added
 * list itself are not removed.
 */
case class IngestionProperties(propertyName: String, propertyValue: String)
