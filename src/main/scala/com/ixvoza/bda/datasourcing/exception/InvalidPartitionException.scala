/*
 * A plain Exception subclass that carries only a message and wraps no cause.
 */
package com.ixvoza.bda.datasourcing.exception

class InvalidPartitionException(message: String) extends Exception(message) {
}
