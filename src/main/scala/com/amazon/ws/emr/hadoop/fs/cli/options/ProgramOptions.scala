/*
 * Holds command-line settings in an immutable case class where every field has a default, so a
 * bare instance can be built and changed one field at a time with the generated copy method. Only
 * the command, the time unit and the verbose flag are not Option values.
 */
package com.amazon.ws.emr.hadoop.fs.cli.options

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.DAYS

import com.amazon.ws.emr.hadoop.fs.cli.{Command, UnknownCommand}

/**
 * With no arguments, the command is an UnknownCommand named "unknown", every optional setting is
 * None, the time unit is DAYS and verbose is false. expirationTime is an Int, while the
 * capacities, consumptions and ttlExpiration are Longs.
 */
case class ProgramOptions(command: Command = UnknownCommand("unknown"),
                          metadataName: Option[String] = None,
                          awsAccessKey: Option[String] = None,
                          awsSecretKey: Option[String] = None,
                          expirationTime: Option[Int] = None,
                          readCapacity: Option[Long] = None,
                          writeCapacity: Option[Long] = None,
                          readConsumption: Option[Long] = None,
                          writeConsumption: Option[Long] = None,
                          timeUnit: TimeUnit = DAYS,
                          isVerbose: Boolean = false,
                          s3Path: Option[String] = None,
                          queueName: Option[String] = None,
                          outputFile: Option[String] = None,
                          ttlExpiration: Option[Long] = None)
