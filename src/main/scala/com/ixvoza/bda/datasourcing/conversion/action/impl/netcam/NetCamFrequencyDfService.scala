/*
 * Splits the joined NetCam data by whether the formula name contains either the upstream or the
 * downstream frequency formula. Frequency rows are cut down to resource, interface and value, with
 * the value renamed FrequencyValue and also given in MHz. The other rows pass through unchanged,
 * and the two outputs are later joined on resource and interface.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl.netcam

import com.ixvoza.bda.datasourcing.conversion.action.impl.netcam.NetCamDfService.{IdxResourceField, ValueField}
import com.ixvoza.bda.datasourcing.conversion.action.impl.netcam.NetCamMetricsService.InterfaceField
import org.apache.spark.sql.{Column, DataFrame}

object NetCamFrequencyDfService {

  val FrequencyValueField = "FrequencyValue"
  val FrequencyField = "Frequency"

  def frequencyFormulaDF(netCamDF: DataFrame): DataFrame = {
    val frequencyRawDf = netCamDF
      .filter(frequencyValueColumn(netCamDF))
      .selectExpr(
        IdxResourceField,
        toFrequencyValueFieldClause,
        InterfaceField
      )
    frequencyRawDf.withColumn(FrequencyField, frequencyValueInMHz(frequencyRawDf))
  }

  private def toFrequencyValueFieldClause: String = {
    ValueField + " as " + FrequencyValueField
  }

  private def frequencyValueInMHz(frequencyRawDf: DataFrame) = {
    // For example, a Value of 600000000 becomes 600.0.
    frequencyRawDf(FrequencyValueField) / 1E06
  }

  def nonFrequencyFormulaDF(netCamDF: DataFrame): DataFrame = {
    // A null formula name makes the predicate null both here and in the frequency filter, so such
    // a row appears in neither output.
    netCamDF.filter(! frequencyValueColumn(netCamDF))
  }

  private def frequencyValueColumn(netCamDF: DataFrame): Column = {
    formulaFieldContains(netCamDF, NetCamMetricsService.CM_US_Frequency_Formula)
      .or(formulaFieldContains(netCamDF, NetCamMetricsService.CM_DS_Frequency_Formula))
  }

  private def formulaFieldContains(netCamDF: DataFrame, value: String) : Column = {
    netCamDF(NetCamMetricsService.FormulaNameField) contains value
  }
}
