/*
 * Conversion event that carries only a file path, overriding the inherited filePath member.
 */
package com.ixvoza.bda.datasourcing.event.types

case class DeleteParquetRetentionPolicy(override val filePath: String) extends ConversionEventType {}
