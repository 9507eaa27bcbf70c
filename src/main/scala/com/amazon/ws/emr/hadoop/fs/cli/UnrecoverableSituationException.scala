/*
 * Declares an unchecked exception that only passes its message string to RuntimeException.
 */
package com.amazon.ws.emr.hadoop.fs.cli

class UnrecoverableSituationException(msg: String) extends RuntimeException(msg)
