/*
 * Describes a source file's layout (type, field separator, charset and fields), defaulting to
 * comma-delimited UTF-8 with no fields listed.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

import com.ixvoza.bda.datasourcing.conversion.configuration.{Delimited, FileType}

case class ConfigurationSourceFileDetails(fileType: FileType = Delimited,
                                          separator: String = ",",
                                          charset: String = "utf-8",
                                          sourceFields: List[ConfigurationSourceFileField] = Nil)
