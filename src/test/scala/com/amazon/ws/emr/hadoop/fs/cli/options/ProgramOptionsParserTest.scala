/*
 * Checks that ProgramOptionsParser maps argument arrays onto option fields and rejects malformed
 * ones with InvalidProgramArgumentsException.
 */
package com.amazon.ws.emr.hadoop.fs.cli.options

import java.util.concurrent.TimeUnit

import com.amazon.ws.emr.hadoop.fs.cli.{DELETE, SYNC}
import org.junit.Assert._
import org.junit.Test

class ProgramOptionsParserTest {

  /**
   * A successful parse reaches fail(), whose AssertionError the catch does not match. Any other
   * exception type also fails the test.
   */
  private def rejects(args: String*): Unit = {
    try {
      ProgramOptionsParser.parse(args.toArray)
      fail(s"parsed: ${args.mkString(" ")}")
    } catch {
      case _: InvalidProgramArgumentsException =>
    }
  }

  @Test
  def syncParsesToItsOptions(): Unit = {
    // The S3 path is positional after the -m option, and further flags may follow it.
    val options = ProgramOptionsParser.parse(Array("sync", "-m", "meta", "s3://b/p", "--read-consumption", "5"))
    assertEquals(SYNC, options.command)
    assertEquals(Some("meta"), options.metadataName)
    assertEquals(Some("s3://b/p"), options.s3Path)
    assertEquals(Some(5L), options.readConsumption)
  }

  @Test
  def deleteTakesTimeAndUnitWithoutPath(): Unit = {
    // The mixed-case unit "Hours" still parses as TimeUnit.HOURS, and without a path s3Path is
    // None.
    val options = ProgramOptionsParser.parse(Array("delete", "-m", "meta", "-t", "2", "-u", "Hours"))
    assertEquals(DELETE, options.command)
    assertEquals(None, options.s3Path)
    assertEquals(Some(2), options.expirationTime)
    assertEquals(TimeUnit.HOURS, options.timeUnit)
  }

  @Test
  def usageErrorsFailToParse(): Unit = {
    // Rejected cases: no arguments, an option before the command, delete with neither a path nor a
    // time, a zero time, an unknown unit, diff without a path, and a negative read capacity.
    rejects()
    rejects("-a", "key", "list-metadata-stores")
    rejects("delete", "-m", "meta")
    rejects("delete", "-m", "meta", "-t", "0")
    rejects("delete", "-m", "meta", "-t", "1", "-u", "fortnights")
    rejects("diff", "-m", "meta")
    rejects("create-metadata", "-m", "meta", "-r", "-1")
  }
}
