/*
 * Supplies random version 4 UUIDs from java.util.UUID.randomUUID on each call.
 */
package com.ixvoza.bda.datasourcing.utils

import java.util.UUID

class UUIDGeneratorImpl extends UUIDGenerator {
  override def generate: UUID = UUID.randomUUID()
}
