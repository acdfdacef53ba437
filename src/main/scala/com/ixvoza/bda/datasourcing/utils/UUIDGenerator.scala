/*
 * Declares a UUID source whose implementations supply each value through generate.
 */
package com.ixvoza.bda.datasourcing.utils

import java.util.UUID

trait UUIDGenerator {
  def generate: UUID
}
