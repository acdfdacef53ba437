/*
 * Loads the XML file named by the request's file metadata into a Spark DataFrame and keeps only
 * the columns named in the conversion schema. readData builds the path, reads it with the XML
 * format using the configured row tag, then selects the schema fields and wraps the result with
 * the request context in Data.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl

import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.action.ReadAction
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.domain.RequestContext

class ReadFromXmlAction extends ReadAction {
  override protected def readData(spark: Spark, configurationConversion: ConfigurationConversion, requestContext: RequestContext, from: String): Data = {
    val fileMetadata = requestContext.fileMetadata
    // The path is joined with "/", as in filePath/filePartitions/fileName.
    val xmlFilePath = Array(fileMetadata.filePath, fileMetadata.filePartitions, fileMetadata.fileName).mkString("/")
    val xmlDataFrame = spark.getSparkSqlContext.read
      .format("xml")
      .option("rowTag", getSourceFieldDetailsSeparator(configurationConversion))
      .option("attributePrefix", "_")
      .option("valueTag", "value")
      .load(xmlFilePath)

    // The selected columns come out in the order the schema lists its fields.
    val requiredFields = getRequiredFields(configurationConversion)
    // Fails if a schema field is absent from the XML or the schema is empty.
    Data(requestContext, xmlDataFrame.select(requiredFields.head, requiredFields.tail: _*))
  }

  private def getRequiredFields(dataConversionConfiguration: ConfigurationConversion) = {
    dataConversionConfiguration.conversionSchema.getConfigurationFields.map(field => field.name)
  }

  private def getSourceFieldDetailsSeparator(dataConversionConfiguration: ConfigurationConversion): String = {
    dataConversionConfiguration.conversionAction.readAction.sourceFileDetails.separator.toString
  }
}
