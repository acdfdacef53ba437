/*
 * Bundles one conversion configuration, one request context and one conversion workflow into a
 * single immutable value.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.jobs.context

import com.ixvoza.bda.datasourcing.conversion.action.entity.ConversionWorkflow
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.RequestContext

/**
 * Case-class equality and copy cover all three fields.
 */
case class ConversionContext(configurationConversion: ConfigurationConversion, requestContext: RequestContext, conversionWorkflow: ConversionWorkflow)
