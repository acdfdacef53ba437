/*
 * Supplies the text reader's raw rows. Files are read one line per element, repartitioned by an
 * optimizer chosen from the configuration and request, and then split into cells partition by
 * partition. The result flows into the shared check, cache and DataFrame steps.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.RepartitionOptimizerFactory
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity.RddType
import com.ixvoza.bda.datasourcing.domain.RequestContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row

/**
 * Action to read files from text one line per row:
 *   - csv
 *   - txt
 */
class ReadFromCsvAction extends ReadCsvAction {

  override def setSparkConfig(spark: Spark): Unit = {
    // Turns off Parquet summary metadata in the Hadoop configuration, so Parquet output written in
    // this context gets no summary metadata files.
    spark.getSparkContext.hadoopConfiguration.setBoolean("parquet.enable.summary-metadata", false)
  }

  override protected def readRDD(
    spark: Spark,
    configurationConversion: ConfigurationConversion,
    requestContext: RequestContext,
    from: String
  ): RDD[Row] = {
    val rdd: RDD[String] = spark.getSparkContext.textFile(from)
    val repartitionedRdd = optimallyRepartitionedRdd(rdd, configurationConversion, requestContext)
    // The partially applied textStreamToRows runs once per partition, so each partition builds its
    // own field extractor.
    repartitionedRdd.mapPartitions(textStreamToRows(configurationConversion))
  }

  private def optimallyRepartitionedRdd[T](rdd: RDD[T], dataConversionConfiguration: ConfigurationConversion,
                                           context: RequestContext): RDD[T] = {
    val repartitionOptimizer = RepartitionOptimizerFactory.create(dataConversionConfiguration, context)
    // The RDD is wrapped in RddType for the optimizer and unwrapped afterwards. The element type T
    // is unchanged, so this step changes only how the lines are partitioned.
    repartitionOptimizer.process(new RddType(rdd)).getRdd
  }
}
