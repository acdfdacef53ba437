/*
 * Pairs a temporary working directory path with the final output directory path.
 */
package com.ixvoza.bda.datasourcing.conversion.operation.transformation

case class TransformationDirectories(tempDirectory: String, outputDirectory: String)
