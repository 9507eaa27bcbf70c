package com.amazon.ws.emr.hadoop.fs.cli

import java.util.concurrent.TimeUnit

/**
 * Options supported by EMRFS CLI tool
 */
case class ProgramOptions(
                                        command: Command = UnknownCommand("unknown"),
                                        metadataName: Option[String] = None,
                                        awsAccessKey: Option[String] = None,
                                        awsSecretKey: Option[String] = None,
                                        expirationTime: Option[Int] = None,
                                        readCapacity: Option[Int] = None,
                                        writeCapacity: Option[Int] = None,
                                        readConsumption: Option[Long] = None,
                                        writeConsumption: Option[Long] = None,
                                        timeUnit: TimeUnit = TimeUnit.DAYS,
                                        isVerbose: Boolean = false,
                                        s3Path: Option[String] = None,
                                        queueName: Option[String] = None,
                                        outputFile: Option[String] = None
                                      )
