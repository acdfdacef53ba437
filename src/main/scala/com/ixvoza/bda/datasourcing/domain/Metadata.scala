package com.ixvoza.bda.datasourcing.domain

/**
  * Trait for metadata.
  *
  * The Trait does not set any contracts.
  */
trait Metadata
