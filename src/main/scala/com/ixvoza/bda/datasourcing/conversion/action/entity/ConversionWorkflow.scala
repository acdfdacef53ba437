/*
 * Groups one implementation of each action: read, conversion, write, metrics and commit.
 */
package com.ixvoza.bda.datasourcing.conversion.action.entity

import com.ixvoza.bda.datasourcing.conversion.action._

case class ConversionWorkflow(
                               readAction: ReadAction,
                               conversionAction: ConversionAction,
                               writeAction: WriteAction,
                               metricsAction: MetricsAction,
                               commitAction: CommitAction)
