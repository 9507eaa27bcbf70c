/*
 * Unit tests of the Region and RegionSet lookups. They cover finding a region by id, the exact
 * error text for an unknown id, which regions count as public or launched, and the EC2 price
 * chosen for a date.
 */
package com.amazon.ws.emr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Collection;

import org.joda.time.LocalDate;
import org.junit.Test;

public class RegionTest {

  @Test
  public void fromIdFindsKnownAndRejectsUnknown() {
    assertSame(Region.EuWest1, Region.fromId("eu-west-1"));
    // An unknown id must throw with exactly this message. If the call returns instead, it reaches
    // fail.
    try {
      Region.fromId("mars-north-1");
      fail("unknown region accepted");
    } catch (RuntimeException e) {
      assertEquals("Unknown region 'mars-north-1'", e.getMessage());
    }
    assertSame(RegionSet.AWS_CN, RegionSet.fromId("aws-cn"));
    assertEquals("arn:aws-us-gov", Region.fromId("us-gov-west-1").getArnPrefix());
  }

  @Test
  public void publicRegionsLeaveOutGovCloudChinaAndIso() {
    Collection<Region> regions = Region.getPublicRegions();
    assertTrue(regions.contains(Region.UsEast1));
    assertTrue(regions.contains(Region.EuCentral1));
    assertFalse(regions.contains(Region.UsGovWest1));
    assertFalse(regions.contains(Region.CnNorth1));
    assertFalse(regions.contains(Region.UsIsoEast1));
    // EuCentral1 is public but not launched, so the public and launched lists must differ.
    assertFalse(Region.getLaunchedRegions().contains(Region.EuCentral1));
  }

  @Test
  public void ec2PriceIsPickedByDate() {
    // The price changes at a boundary: the day before gives 0.1, and that day and a much later
    // date both give 0.085, so a new rate stays in force. BigDecimal.equals compares scale, so
    // "0.10" would not match "0.1".
    assertEquals(new BigDecimal("0.1"), Region.UsEast1.getEc2PriceOn(new LocalDate(2009, 10, 31)));
    assertEquals(new BigDecimal("0.085"), Region.UsEast1.getEc2PriceOn(new LocalDate(2009, 11, 1)));
    assertEquals(new BigDecimal("0.085"), Region.UsEast1.getEc2PriceOn(new LocalDate(2020, 1, 1)));
  }
}
