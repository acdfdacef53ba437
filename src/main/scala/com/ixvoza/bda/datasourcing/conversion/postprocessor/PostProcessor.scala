/*
 * Declares an empty marker trait that the post-processing objects extend.
 */
package com.ixvoza.bda.datasourcing.conversion.postprocessor

trait PostProcessor
