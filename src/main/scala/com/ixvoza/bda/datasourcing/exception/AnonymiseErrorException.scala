/*
 * An exception that carries only a message and wraps no cause.
 */
package com.ixvoza.bda.datasourcing.exception

class AnonymiseErrorException(message: String) extends Exception(message) {
}
