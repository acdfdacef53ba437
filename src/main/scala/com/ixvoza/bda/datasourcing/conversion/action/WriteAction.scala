/*
 * Contract for the write step. An implementation gets the workflow plus the input and converted
 * output sets and returns per-file conversion metrics with a Status. Unlike read, the command-line
 * parameters are optional here.
 */
package com.ixvoza.bda.datasourcing.conversion.action

import com.ixvoza.bda.datasourcing.conversion.action.entity.{ConversionWorkflow, Data}
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.domain.Status
import com.ixvoza.bda.datasourcing.metric.entity.FileConversionMetric

trait WriteAction extends Serializable {

  def write(
             spark: Spark,
             commandLineParameters: Option[ConversionCommandLineParameters],
             configurationConversion: ConfigurationConversion,
             conversionWorkflow: ConversionWorkflow,
             inputData: Set[Data],
             outputData: Set[Data]
           ): (Set[FileConversionMetric], Status)

}
