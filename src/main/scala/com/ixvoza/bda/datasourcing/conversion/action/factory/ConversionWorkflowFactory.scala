/*
 * Contract for building a ConversionWorkflow from one ConfigurationConversionAction, leaving
 * implementations to choose how actions are resolved.
 */
package com.ixvoza.bda.datasourcing.conversion.action.factory

import com.ixvoza.bda.datasourcing.conversion.action.entity.ConversionWorkflow
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversionAction

trait ConversionWorkflowFactory {

  def make(configurationConversionAction: ConfigurationConversionAction): ConversionWorkflow

}
