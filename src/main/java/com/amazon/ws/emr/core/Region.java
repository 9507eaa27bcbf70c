/*
 * Defines a fixed catalogue of deployment regions. Each constant is built through the nested
 * Builder, and the constructor copies its values into the enum's final fields. A region carries
 * its id, availability zones, bucket and metering settings, API domain, access flags, a date-keyed
 * EC2 base price table and the RegionSet it belongs to; the RegionSet drives the ARN prefix and
 * the public-region filter. Static helpers scan values() in declaration order to look a region up
 * by id, list ids, or filter by region set or launch state. The Builder checks the metering prefix
 * while the constants are created, so a bad prefix fails class initialization.
 */
package com.amazon.ws.emr.core;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import javax.annotation.Nonnull;

import org.joda.time.LocalDate;

public enum Region {
  /**
   * UsEast1 is the only constant with a null local bucket region and logBucketRegionStringIsEmpty
   * set to true. It has two price entries, so getEc2PriceOn returns 0.1 for dates before
   * 2009-11-01 and 0.085 from that date on.
   */
  UsEast1(
        new Region.Builder()
          .setId("us-east-1")
          .setRegionSet(RegionSet.AWS)
          .setAvailabilityZones(ImmutableList.of("us-east-1a", "us-east-1b", "us-east-1c", "us-east-1d", "us-east-1e"))
          .setLocalBucketRegion(null)
          .setLogBucketRegionStringIsEmpty(true)
          .setDatacenterName("IAD")
          .setEc2BasePricesByStartDate(
            new TreeMap<LocalDate, BigDecimal>(ImmutableMap.of(
              new LocalDate(2009, 1, 1), new BigDecimal("0.1"),
              new LocalDate(2009, 11, 1), new BigDecimal("0.085")
          )))
          .setMeteringBoxUsagePrefix("")
          .setApiDomain("amazonaws.com")
		      .setRolesOnly(false)
          .setSigV4Only(false)
          .setLaunched(true)
          .setSnowForted(false)),

	/**
	 * EuWest1 also has two price entries: 0.11 up to 2009-10-31 and 0.095 from 2009-11-01. Its
	 * local bucket region is "EU" rather than its own id.
	 */
	EuWest1(
        new Region.Builder()
          .setId("eu-west-1")
          .setRegionSet(RegionSet.AWS)
          .setAvailabilityZones(ImmutableList.of("eu-west-1a", "eu-west-1b", "eu-west-1c"))
          .setLocalBucketRegion("EU")
          .setLogBucketRegionStringIsEmpty(false)
          .setDatacenterName("DUB")
          .setEc2BasePricesByStartDate(
            new TreeMap<LocalDate, BigDecimal>(ImmutableMap.of(
              new LocalDate(2009, 1, 1), new BigDecimal("0.11"),
              new LocalDate(2009, 11, 1), new BigDecimal("0.095")
          )))
          .setMeteringBoxUsagePrefix("EU-")
          .setApiDomain("amazonaws.com")
		      .setRolesOnly(false)
          .setSigV4Only(false)
          .setLaunched(true)
          .setSnowForted(false)),

	UsWest1(
        new Region.Builder()
          .setId("us-west-1")
          .setRegionSet(RegionSet.AWS)
          .setAvailabilityZones(ImmutableList.of("us-west-1a", "us-west-1b", "us-west-1c"))
          .setLocalBucketRegion("us-west-1")
          .setLogBucketRegionStringIsEmpty(false)
          .setDatacenterName("SFO")
          .setEc2BasePricesByStartDate(
            new TreeMap<LocalDate, BigDecimal>(ImmutableMap.of(
              new LocalDate(2009, 1, 1), new BigDecimal("0.095")
          )))
		      .setMeteringBoxUsagePrefix("USW1-")
          .setApiDomain("amazonaws.com")
          .setRolesOnly(false)
          .setSigV4Only(false)
          .setLaunched(true)
          .setSnowForted(false)),

	ApSouthEast1(
        new Builder()
          .setId("ap-southeast-1")
          .setRegionSet(RegionSet.AWS)
          .setAvailabilityZones(ImmutableList.of("ap-southeast-1a", "ap-southeast-1b"))
          .setLocalBucketRegion("ap-southeast-1")
          .setLogBucketRegionStringIsEmpty(false)
          .setDatacenterName("SIN")
          .setEc2BasePricesByStartDate(
            new TreeMap<LocalDate, BigDecimal>(ImmutableMap.of(
              new LocalDate(2009, 1, 1), new BigDecimal("0.095")
          )))
          .setMeteringBoxUsagePrefix("APS1-")
          .setApiDomain("amazonaws.com")
          .setRolesOnly(false)
          .setSigV4Only(false)
          .setLaunched(true)
          .setSnowForted(false)),

	ApNorthEast1(
        new Builder()
          .setId("ap-northeast-1")
          .setRegionSet(RegionSet.AWS)
          .setAvailabilityZones(ImmutableList.of("ap-northeast-1a", "ap-northeast-1b", "ap-northeast-1c"))
          .setLocalBucketRegion("ap-northeast-1")
          .setLogBucketRegionStringIsEmpty(false)
          .setDatacenterName("NRT")
          .setEc2BasePricesByStartDate(
            new TreeMap<LocalDate, BigDecimal>(ImmutableMap.of(
              new LocalDate(2009, 1, 1), new BigDecimal("0.095")
          )))
          .setMeteringBoxUsagePrefix("APN1-")
          .setApiDomain("amazonaws.com")
          .setRolesOnly(false)
          .setSigV4Only(false)
          .setLaunched(true)
          .setSnowForted(false)),

	UsWest2(
        new Builder()
          .setId("us-west-2")
          .setRegionSet(RegionSet.AWS)
          .setAvailabilityZones(ImmutableList.of("us-west-2a", "us-west-2b", "us-west-2c"))
          .setLocalBucketRegion("us-west-2")
          .setLogBucketRegionStringIsEmpty(false)
          .setDatacenterName("PDX")
          .setEc2BasePricesByStartDate(
            new TreeMap<LocalDate, BigDecimal>(ImmutableMap.of(
              new LocalDate(2009, 1, 1), new BigDecimal("0.095")
          )))
          .setMeteringBoxUsagePrefix("USW2-")
          .setApiDomain("amazonaws.com")
		      .setRolesOnly(false)
          .setSigV4Only(false)
          .setLaunched(true)
          .setSnowForted(false)),

	SaEast1(
        new Builder()
          .setId("sa-east-1")
          .setRegionSet(RegionSet.AWS)
          .setAvailabilityZones(ImmutableList.of("sa-east-1a", "sa-east-1b"))
          .setLocalBucketRegion("sa-east-1")
          .setLogBucketRegionStringIsEmpty(false)
          .setDatacenterName("GRU")
          .setEc2BasePricesByStartDate(
            new TreeMap<LocalDate, BigDecimal>(ImmutableMap.of(
              new LocalDate(2009, 1, 1), new BigDecimal("0.095")
          )))
          .setMeteringBoxUsagePrefix("SAE1-")
          .setApiDomain("amazonaws.com")
          .setRolesOnly(false)
          .setSigV4Only(false)
          .setLaunched(true)
          .setSnowForted(false)),

	ApSouthEast2(
        new Builder()
          .setId("ap-southeast-2")
          .setRegionSet(RegionSet.AWS)
          .setAvailabilityZones(ImmutableList.of("ap-southeast-2a", "ap-southeast-2b"))
          .setLocalBucketRegion("ap-southeast-2")
          .setLogBucketRegionStringIsEmpty(false)
          .setDatacenterName("SYD")
          .setEc2BasePricesByStartDate(
            new TreeMap<LocalDate, BigDecimal>(ImmutableMap.of(
                new LocalDate(2009, 1, 1), new BigDecimal("0.095")
            )))
          .setMeteringBoxUsagePrefix("APS2-")
          .setApiDomain("amazonaws.com")
          .setRolesOnly(false)
          .setSigV4Only(false)
          .setLaunched(true)
          .setSnowForted(false)),

	/**
	 * UsGovWest1 is in the AWS_GOV_CLOUD set, so getPublicRegions omits it and getArnPrefix gives
	 * "arn:aws-us-gov". It is roles-only but does not require SigV4, and idsNonePDT drops its id.
	 */
	UsGovWest1(
        new Region.Builder()
        	.setId("us-gov-west-1")
          .setRegionSet(RegionSet.AWS_GOV_CLOUD)
          .setAvailabilityZones(ImmutableList.of("us-gov-west-1a", "us-gov-west-1b", "us-gov-west-1c"))
          .setLocalBucketRegion("us-gov-west-1")
          .setLogBucketRegionStringIsEmpty(false)
          .setDatacenterName("PDT")
          .setEc2BasePricesByStartDate(
            new TreeMap<LocalDate, BigDecimal>(ImmutableMap.of(
              new LocalDate(2009, 1, 1), new BigDecimal("0.095")
          )))
		      .setMeteringBoxUsagePrefix("UGW1-")
          .setApiDomain("amazonaws.com")
		      .setRolesOnly(true)
          .setSigV4Only(false)
          .setLaunched(true)
          .setSnowForted(false)),

	/**
	 * CnNorth1 uses its own API domain and the "aws-cn" set, requires both roles and SigV4, and is
	 * the id that idsNoneBJS removes.
	 */
	CnNorth1(
        new Region.Builder()
        	.setId("cn-north-1")
        	.setRegionSet(RegionSet.AWS_CN)
          .setAvailabilityZones(ImmutableList.of("cn-north-1a", "cn-north-1b", "cn-north-1c"))
          .setLocalBucketRegion("cn-north-1")
          .setLogBucketRegionStringIsEmpty(false)
          .setDatacenterName("BJS")
          .setEc2BasePricesByStartDate(
            new TreeMap<LocalDate, BigDecimal>(ImmutableMap.of(
              new LocalDate(2009, 1, 1), new BigDecimal("0.095")
          )))
		      .setMeteringBoxUsagePrefix("CNN1-")
          .setApiDomain("amazonaws.com.cn")
		      .setRolesOnly(true)
          .setSigV4Only(true)
          .setLaunched(true)
          .setSnowForted(true)),

	/**
	 * UsIsoEast1 belongs to AWS_ISO, so it is left out of getPublicRegions even though it is
	 * launched.
	 */
	UsIsoEast1(
        new Region.Builder()
        	.setId("us-iso-east-1")
          .setRegionSet(RegionSet.AWS_ISO)
          .setAvailabilityZones(ImmutableList.of("us-iso-east-1a", "us-iso-east-1b"))
          .setLocalBucketRegion("us-iso-east-1")
          .setLogBucketRegionStringIsEmpty(false)
          .setDatacenterName("DCA")
          .setEc2BasePricesByStartDate(
            new TreeMap<LocalDate, BigDecimal>(ImmutableMap.of(
              new LocalDate(2009, 1, 1), new BigDecimal("0.095")
          )))
		      .setMeteringBoxUsagePrefix("UIE1-")
          .setApiDomain("c2s.ic.gov")
		      .setRolesOnly(true)
          .setSigV4Only(true)
          .setLaunched(true)
          .setSnowForted(true)),

	/**
	 * EuCentral1 is the one constant in the public AWS set with isLaunched false. getPublicRegions
	 * includes it, while getLaunchedRegions leaves it out.
	 */
	EuCentral1(
    new Region.Builder()
			.setId("eu-central-1")
			.setRegionSet(RegionSet.AWS)
			.setAvailabilityZones(ImmutableList.of("eu-central-1a", "eu-central-1b", "eu-central-1c"))
			.setLocalBucketRegion("eu-central-1")
			.setLogBucketRegionStringIsEmpty(false)
			.setDatacenterName("FRA")
          .setEc2BasePricesByStartDate(
            new TreeMap<LocalDate, BigDecimal>(ImmutableMap.of(
              new LocalDate(2009, 1, 1), new BigDecimal("0.095")
          )))
			.setMeteringBoxUsagePrefix("EUC1-")
			.setApiDomain("amazonaws.com")
      .setRolesOnly(true)
			.setSigV4Only(true)
      .setLaunched(false)
      .setSnowForted(true)),

  /**
   * The semicolon ends the constant list. Every Builder chain and constructor above runs during
   * class initialization, before any static method here can be called.
   */
  ; // End of Enums Definition
  private final String id;
  private final ImmutableList<String> availabilityZones;
  private final String localBucketRegion;
  private final boolean logBucketRegionStringIsEmpty;
  private final String datacenterName;
  private final String meteringBoxUsagePrefix;
  private final String apiDomain;
  private final boolean rolesOnly;
  private final boolean isSigV4Only;
  private final boolean isLaunched;
  private final boolean isSnowForted;
  private final RegionSet regionSet;


  /**
   * This field is neither private nor final, so same-package code can read or reassign it. TreeMap
   * keeps the start dates sorted, which lets floorEntry find the price in effect on a given day.
   */
  TreeMap<LocalDate, BigDecimal> ec2BasePricesByStartDate;

  /**
   * Stores the builder's references as they are. Each constant owns the TreeMap and ImmutableList
   * created inline in its own declaration.
   */
  Region(Builder b) {
    this.id = b.id;
	  this.regionSet = b.regionSet;
    this.availabilityZones = b.availabilityZones;
    this.localBucketRegion = b.localBucketRegion;
    this.logBucketRegionStringIsEmpty = b.logBucketRegionStringIsEmpty;
    this.datacenterName = b.datacenterName;
    this.ec2BasePricesByStartDate = b.ec2BasePricesByStartDate;
    this.meteringBoxUsagePrefix = b.meteringBoxUsagePrefix;
    this.apiDomain = b.apiDomain;
    this.rolesOnly = b.rolesOnly;
    this.isSigV4Only = b.isSigV4Only;
    this.isLaunched = b.isLaunched;
    this.isSnowForted = b.isSnowForted;
  }

  public String getId() {
    return this.id;
  }

  /**
   * Returns the Guava ImmutableList typed as List. Callers can read it, but mutating calls throw
   * UnsupportedOperationException.
   */
  public List<String> getAvailabilityZones() {
    return availabilityZones;
  }
  
  public String getLocalBucketRegion() {
    return localBucketRegion;
  }
  
  public boolean getLogBucketRegionStringIsEmpty() {
    return logBucketRegionStringIsEmpty;
  }
  
  public String getDatacenterName() {
    return datacenterName;
  }
  
  /**
   * floorEntry picks the greatest start date on or before d. For UsEast1, 2010-03-15 maps to the
   * 2009-11-01 key and gives 0.085, and 2009-06-01 gives 0.1. A date earlier than every key has no
   * floor entry, so floorEntry returns null and getValue throws NullPointerException; callers must
   * pass a date on or after the earliest key.
   */
  public BigDecimal getEc2PriceOn(LocalDate d) {
    return ec2BasePricesByStartDate.floorEntry(d).getValue();
  }

  /**
   * Linear scan with an exact, case-sensitive equals. Input such as "US-EAST-1" or null matches
   * nothing and reaches the RuntimeException, whose message quotes the input.
   */
  public static Region fromId(String id) {
    for (Region r : Region.values()) {
      if (r.id.equals(id)) {
        return r;
      }
    }

    throw new RuntimeException("Unknown region '" + id + "'");
  }

  /**
   * Return all defined region id strings
   */
  public static Collection<String> ids() {
    // Builds a new mutable list on each call, in declaration order (twelve ids), so callers may
    // change it without affecting the enum.
    List<String> ret = Lists.newArrayList();
    for (Region r : Region.values()) {
      ret.add(r.id);
    }
    return ret;
  }


  /**
   * Return the regions that belong to the public AWS region set.
   * {@see getRegions} returns all defined regions.
   */
  public static Collection<Region> getPublicRegions() {
    // Collections2.filter returns a live view over the list that getRegions has just built. That
    // list belongs to this call only, so the view stays fixed at the nine AWS-set regions, and
    // adding a non-matching region to it throws.
    return Collections2.filter(getRegions(), new Predicate<Region>() {
      @Override
      public boolean apply(@Nonnull Region region) {
        // Identity comparison is sufficient because each enum constant is a singleton.
        return (region.getRegionSet() == RegionSet.AWS);
      }
    });
  }

  /**
   * Return all defined regions, including non-public ones.
   */
  public static Collection<Region> getRegions() {
	  // Copies values() into a new ArrayList, so changes made by callers never reach the enum.
	  return Lists.newArrayList(values());
  }

  /**
   * Return all defined region id strings except us-gov-west-1
   */
  public static Collection<String> idsNonePDT() {
    List<String> ret = Lists.newArrayList();
    for (Region r : Region.values()) {
      // Compares id strings rather than constants. The result holds eleven ids, with us-gov-west-1
      // removed.
      if (!r.id.equals(UsGovWest1.getId())) {
        ret.add(r.id);
      }
    }
    return ret;
  }

  /**
   * Return all defined region id strings except cn-north-1
   */
  public static Collection<String> idsNoneBJS() {
    List<String> ret = Lists.newArrayList();
    for (Region r : Region.values()) {
      // Same string comparison as idsNonePDT; eleven ids remain, with cn-north-1 removed.
      if (!r.id.equals(CnNorth1.getId())) {
        ret.add(r.id);
      }
    }
    return ret;
  }

  // There are no region-specific prices for EMR.
  public static BigDecimal getEmrPriceOn(LocalDate d) {
    // The date d is ignored, so every call returns a new BigDecimal of 0.015 whatever the date.
    return new BigDecimal("0.015");
  }

  public String getMeteringBoxUsagePrefix() {
    return meteringBoxUsagePrefix;
  }

  public String getApiDomain() {
    return apiDomain;
  }

  /**
   * Return {@code true} if runs only roles.
   *
   * @return {@code true} if runs only roles
   */
  public boolean isRolesOnly() {
    return rolesOnly;
  }

  public boolean isSigV4Only() {
    return isSigV4Only;
  }


  public String getArnPrefix() {
	  // Joins "arn:" with the set id and adds no trailing colon. For example, CnNorth1 gives
	  // "arn:aws-cn" and UsEast1 gives "arn:aws".
	  return "arn:" + this.regionSet.getId();
  }

  public RegionSet getRegionSet() { return this.regionSet;  }

  public boolean isLaunched() {
    return isLaunched;
  }

  public boolean isSnowForted() {
    return isSnowForted;
  }

  public static List<Region> getLaunchedRegions() {
    List<Region> launchedRegions = Lists.newArrayList();
    for (Region region : Region.values()) {
      // Reads the field directly. EuCentral1 is the only constant that fails this check, so the
      // list holds eleven regions in declaration order.
      if (region.isLaunched) {
        launchedRegions.add(region);
      }
    }

    return launchedRegions;
  }

  /**
   * Private, so only the constant declarations above can build regions. Each setter returns this
   * so calls can be chained. Nothing checks that required values were set, so an omitted setter
   * leaves null or the default below.
   */
  private static class Builder {
    private String id;
    private ImmutableList<String> availabilityZones;
    private String localBucketRegion;
    private boolean logBucketRegionStringIsEmpty = false;
    private String datacenterName;
    private String meteringBoxUsagePrefix;
    private String apiDomain;
    /**
     * The boolean defaults are restrictive: roles only, SigV4 only, not launched and snow-forted.
     * Any constant that skips these setters gets them, although every constant here sets all four
     * explicitly.
     */
    private boolean rolesOnly = true;
    private boolean isSigV4Only = true;
    private boolean isLaunched = false;
    private boolean isSnowForted = true;
    private RegionSet regionSet;
	  private TreeMap<LocalDate, BigDecimal> ec2BasePricesByStartDate;

    public Builder setId(String id) {
      this.id = id;
      return this;
    }

    public Builder setAvailabilityZones(ImmutableList<String> availabilityZones) {
      this.availabilityZones = availabilityZones;
      return this;
    }

    public Builder setLocalBucketRegion(String localBucketRegion) {
      this.localBucketRegion = localBucketRegion;
      return this;
    }

    public Builder setLogBucketRegionStringIsEmpty(boolean logBucketRegionStringIsEmpty) {
      this.logBucketRegionStringIsEmpty = logBucketRegionStringIsEmpty;
      return this;
    }

    public Builder setDatacenterName(String datacenterName) {
      this.datacenterName = datacenterName;
      return this;
    }

    public Builder setMeteringBoxUsagePrefix(String meteringBoxUsagePrefix) {
      // Accepts the empty string, as UsEast1 uses, or a value ending in '-', such as "EU-". A
      // value like "EU" throws IllegalArgumentException, and null throws NullPointerException on
      // length(). Because this runs while the constants are created, either failure shows up as
      // ExceptionInInitializerError the first time Region is used.
      if (meteringBoxUsagePrefix.length() == 0) {
        this.meteringBoxUsagePrefix = meteringBoxUsagePrefix;
      } else if (meteringBoxUsagePrefix.charAt(meteringBoxUsagePrefix.length() - 1)
              == '-') {
        this.meteringBoxUsagePrefix = meteringBoxUsagePrefix;
      } else {
        throw new IllegalArgumentException(
                "Ref - https://lists.example/messages/6202902. MeteringBoxUsagePrefix should end with '-' provided "
                        + meteringBoxUsagePrefix);
      }
      return this;
    }

    public Builder setApiDomain(String apiDomain) {
      this.apiDomain = apiDomain;
      return this;
    }

    public Builder setRolesOnly(boolean rolesOnly) {
      this.rolesOnly = rolesOnly;
      return this;
    }

    public Builder setSigV4Only(boolean isSigV4Only) {
      this.isSigV4Only = isSigV4Only;
      return this;
    }

    public Builder setLaunched(boolean isLaunched) {
      this.isLaunched = isLaunched;
      return this;
    }

    public Builder setSnowForted(boolean isSnowForted) {
      this.isSnowForted = isSnowForted;
      return this;
    }

    public Builder setRegionSet(RegionSet regionSet) {
      this.regionSet = regionSet;
      return this;
    }

    public Builder setEc2BasePricesByStartDate(TreeMap<LocalDate, BigDecimal> ec2BasePricesByStartDate) {
      this.ec2BasePricesByStartDate = ec2BasePricesByStartDate;
      return this;
    }
  }
}
