/*
 * Eleven two-letter region codes, kept as plain enum constants.
 */
package f.a.a.b.a.a.types;

public enum RegionCode
{
  HK,  HZ,  JG,  JI,  JL,  SB,  SF,  SG,  WZ,  XJ,  GA;
}
