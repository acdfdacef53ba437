/*
 * Holds one partition segment's name and value, split at its first "=".
 */
package com.ixvoza.bda.datasourcing.partition

case class PartitionItem(partitionName:String, partitionValue:String)
