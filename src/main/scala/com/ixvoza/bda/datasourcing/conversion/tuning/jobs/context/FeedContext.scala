/*
 * Holds one conversion workflow together with a list of request contexts, which may be empty.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.jobs.context

import com.ixvoza.bda.datasourcing.conversion.action.entity.ConversionWorkflow
import com.ixvoza.bda.datasourcing.domain.RequestContext

case class FeedContext(conversionWorkflow: ConversionWorkflow, requestContexts: List[RequestContext])
