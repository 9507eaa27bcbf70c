/*
 * Groups regions into sets, each with an id used in ARN prefixes and a documentation base link.
 * fromId maps an id back to its constant.
 */
package com.amazon.ws.emr.core;

public enum RegionSet {
	AWS("aws", "http://docs.aws.amazon.com/"),
	AWS_GOV_CLOUD("aws-us-gov", "http://docs.aws.amazon.com/"),
	AWS_CN("aws-cn", "https://docs.amazonaws.cn/"),
	AWS_ISO("aws-iso", "http://docs.aws.amazon.com/");

	private final String id;
	private final String docLink;

	private RegionSet(String id, String docLink) {
		this.id = id;
		this.docLink = docLink;
	}

	public String getId() {
		return this.id;
	}

	public String getdocLink() {
		return this.docLink;
	}

	/**
	 * Exact, case-sensitive match on id. An unknown or null id throws IllegalArgumentException.
	 */
	public static RegionSet fromId(String id) {
		for (RegionSet regionSet : RegionSet.values()) {
			if (regionSet.getId().equals(id)) {
				return regionSet;
			}
		}
		throw new IllegalArgumentException("Invalid RegionSet id: " + id);
	}

	@Override
	public String toString() {
		// String concatenation therefore yields the id, such as "aws-cn", not the constant name.
		return getId();
	}
}
