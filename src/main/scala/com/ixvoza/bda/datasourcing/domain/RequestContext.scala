/*
 * Bundles one request with its file metadata and an optional conversion session, which is empty
 * unless supplied.
 */
package com.ixvoza.bda.datasourcing.domain

import com.ixvoza.bda.datasourcing.conversion.postprocessor.ConversionSession

case class RequestContext(fileMetadata: FileMetadata,
                          request: Request,
                          conversionSession: Option[ConversionSession] = Option.empty)
