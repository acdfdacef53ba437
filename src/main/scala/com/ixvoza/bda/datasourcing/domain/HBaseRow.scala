package com.ixvoza.bda.datasourcing.domain

/**
  * Trait for HBase rows.
  */
trait HBaseRow {

  /**
    * Get row key.
    *
    * @return HBase row key.
    */
  def getRowKey(): String
}
