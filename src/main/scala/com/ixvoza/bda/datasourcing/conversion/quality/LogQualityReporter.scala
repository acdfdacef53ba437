/*
 * Singleton QualityReporter with no members of its own, using only what the trait provides.
 */
package com.ixvoza.bda.datasourcing.conversion.quality

object LogQualityReporter extends QualityReporter
