/*
 * Loads binary files from the given path as (path, file stream) pairs. It then passes them with
 * the SQL context to NetCamDfService, which builds the DataFrame. Unlike the text reader, it adds
 * no column-count check and attaches no error rows.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl

import com.ixvoza.bda.datasourcing.conversion.action.ReadAction
import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.action.impl.netcam.NetCamDfService
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.domain.RequestContext

/**
 * Action to read files from binary format
 */
class ReadFromBinaryAction extends ReadAction {

  override protected def readData(spark: Spark, configurationConversion: ConfigurationConversion, requestContext: RequestContext, from: String): Data = {
    val binaryDataRDD = spark.getSparkContext.binaryFiles(from)
    Data(requestContext, NetCamDfService.dataFrame(spark.getSparkSqlContext, binaryDataRDD))
  }
}
