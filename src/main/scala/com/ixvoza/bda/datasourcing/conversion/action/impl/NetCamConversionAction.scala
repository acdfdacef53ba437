/*
 * Converts parsed camera records by joining them with reference metrics read as text lines from a
 * file whose path comes from the conversion configuration. The records are joined with the metrics
 * frame and flattened on frequency. The joined frame is then tagged with the input file's id and
 * reduced to one partition. The result is wrapped with the input's request context.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl

import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.action.impl.netcam.{NetCamJoinService, NetCamMetadataService, NetCamMetricsService}
import com.ixvoza.bda.datasourcing.conversion.action.ConversionAction
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.utils.Constants.DataConversionProperties
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame

class NetCamConversionAction() extends ConversionAction {

    val FrequencyField = "Frequency"

    override def convertToOutputData(spark: Spark,
                                     configurationConversion: ConfigurationConversion,
                                     inputData: Data): Data = {

        // Calling .get throws if the input has no parsed rows, so parsing must have produced a
        // frame before this action runs.
        val netCamRecordsDF: DataFrame = inputData.parsedRows.get

        val metricsDF = NetCamMetricsService.createMetricsDf(spark.getSparkSqlContext(),
            metricsRDD(spark, configurationConversion))

        val joinedDF = NetCamJoinService.joinAndFlattenFreq(netCamRecordsDF, metricsDF)

        val metaDataEnhancedDF = NetCamMetadataService.enhance(joinedDF, inputData.requestContext.fileMetadata.fileId.toString)

        // coalesce(1) merges the partitions without a shuffle, so all output rows end up in a
        // single partition.
        val coalescedDF = metaDataEnhancedDF.coalesce(1)

        Data(inputData.requestContext, coalescedDF)
    }

    private def metricsRDD(spark: Spark, configurationConversion: ConfigurationConversion) : RDD[String] = {
        // textFile reads the file lazily, so a missing path only fails when Spark evaluates the
        // metrics frame.
        spark.getSparkContext().textFile(metricsFilePath(configurationConversion))
    }

    private def metricsFilePath(configurationConversion : ConfigurationConversion) : String = {
        // Calling .get throws NoSuchElementException when the metrics reference path property is
        // not configured.
        configurationConversion.getProperty(DataConversionProperties.NetcamMetricsRefFilePath).get.value
    }

}
