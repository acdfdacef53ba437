package com.ixvoza.bda.datasourcing.conversion.partition

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.{
  ConfigurationConversion,
  ConfigurationConversionPartition
}
import com.ixvoza.bda.datasourcing.domain.FileMetadata
import com.ixvoza.bda.datasourcing.exception.{
  InvalidFieldConversionException,
  InvalidPartitionException
}
import org.apache.spark.sql.Row
import org.slf4j.LoggerFactory

object PartitionColumnsBuilder {

  private val logger = LoggerFactory.getLogger(getClass)

  /**
    * Iterate on the partitions by extracting each partition value on each iteration.
    * The list of partitions is ordered based on the partition order.
    *
    * @return List[Any] The list of partitions ordered by the partitioning order
    *                   (ex: List("audi", 2017, 7, 31) where "audi" is a brand and the rest of the values are partitions on year, month, date
    */
  def addPartitionColumns(fieldList: List[Any] = Nil,
                          dataConversion: ConfigurationConversion,
                          row: Row,
                          fileMetadata: Option[FileMetadata] = None): List[Any] = {
    val partitions: List[ConfigurationConversionPartition] =
      dataConversion.conversionPartitionFields
    // Each step receives the elements built so far, so a partition's value can depend on earlier
    // ones; appending keeps configuration order.
    val partitionKeyValues = partitions.foldLeft(List[PartitionElement]())(
      (values, partition) =>
        getPartitionValueForPartition(values,
                                      dataConversion,
                                      row,
                                      fileMetadata,
                                      partition))
    // Every configured partition must yield exactly one value.
    if (partitionKeyValues.length != dataConversion.conversionPartitionFields.length) {
      throw new InvalidPartitionException(
        s"Partitions parsed [${partitionKeyValues.length}] are different that the partitions configured [${dataConversion.conversionPartitionFields.length}].")
    }

    // The values are appended after fieldList in configured order, e.g. List("audi") plus year,
    // month, day gives List("audi", 2017, 7, 31).
    if (partitionKeyValues.nonEmpty)
      fieldList ::: partitionKeyValues.map(_.value)
    else
      fieldList ::: Range(0, dataConversion.conversionPartitionFields.length, 1)
        .map(_ => 0)
        .toList
  }

  // Any failure while extracting the partition value is reported as an InvalidFieldConversionException
  protected def getPartitionValueForPartition(
      partitionElements: List[PartitionElement],
      dataConversion: ConfigurationConversion,
      row: Row,
      fileMetadata: Option[FileMetadata],
      partition: ConfigurationConversionPartition): List[PartitionElement] = {
    try {
      // None when no schema field has the partition column's name.
      val partitionField = dataConversion.conversionSchema.fields.find(field =>
        field.name == partition.getPartitionColumn)
      val partitionElement =
        PartitionValueFactory
          .getPartitionValue(partitionElements,
                             partition,
                             row,
                             partitionField,
                             fileMetadata)
      if (partitionElement.isDefined) {
        partitionElements :+ partitionElement.get
      } else {
        throw new InvalidPartitionException(
          s"Cannot extract partition from value $partition")
      }
    } catch {
      // This also catches the InvalidPartitionException thrown above, so callers only ever see
      // InvalidFieldConversionException.
      case _: Throwable =>
        throw new InvalidFieldConversionException(
          s"Cannot partition on field [${partition.getPartitionColumn}]")
    }
  }

  def createPartitionWildcard(
      dataConversionConfiguration: ConfigurationConversion): String = {
    val inputDataLocation =
      dataConversionConfiguration.getDataLocation.fromPath

    val existingPartitions = inputDataLocation
      .split("/")
      .filter(_.contains("="))
      .map(_.split("="))
    val partitions = dataConversionConfiguration.conversionPartitionFields
    if (existingPartitions.length < partitions.length) {
      // Only the partition levels not already in the input location are added.
      val partitionsWildcard = partitions
        .filterNot(partition => existingPartitions.exists(_.head == partition.partitionName))
        .map(partition => s"${partition.partitionName}=*")
        .mkString("/")
      s"$inputDataLocation/$partitionsWildcard"
    } else {
      inputDataLocation
    }
  }

}
