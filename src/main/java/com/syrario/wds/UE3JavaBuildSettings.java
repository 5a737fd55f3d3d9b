/*
 * Fixes the build's package type at compile time, here set to DISTRIBUTION.
 */
package com.syrario.wds;

public class UE3JavaBuildSettings {

    public enum PackageType
    {
        AMAZON,
        GOOGLE,
        DEVELOPMENT,
        DISTRIBUTION
      };
  public static final PackageType PACKAGING = PackageType.DISTRIBUTION;
}
