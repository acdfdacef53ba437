package com.ixvoza.bda.datasourcing.conversion.tuning.repartition

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.rules.{RepartitionByFileMetrics, RepartitionByFileSize}
import com.ixvoza.bda.datasourcing.domain.RequestContext

/**
  * RepartitionOptimizerFactory builder.
  */
object RepartitionOptimizerFactory {

  /**
    * Build the RepartitionOptimizer
    * It currently supports only Gzip optimizations. Then you can create your own optimizer
    * @param conversionConfiguration conversion configuration
    * @param requestContext additional metadata
    * @return  the optimizer to use
    */
  def create(conversionConfiguration: ConfigurationConversion, requestContext: RequestContext): Optimizer = {
    // Rule order matters here. RepartitionByFileSize runs first, and RepartitionByFileMetrics
    // compares against the partition count that rule produced. Only the gzip optimizer is
    // returned, and it passes non-gzip input through unchanged.
    new GzipRepartitionOptimizer(conversionConfiguration, requestContext, List(
      new RepartitionByFileSize(conversionConfiguration, requestContext),
      new RepartitionByFileMetrics(conversionConfiguration, requestContext)
    ))
  }
}
