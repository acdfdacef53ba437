/*
 * Describes a named source-file field by optional start and end, defaulting to Some(0) and None.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

case class ConfigurationSourceFileField(
                             name: String,
                             start: Option[Int] = Some(0),
                             end: Option[Int] = None
                           )
