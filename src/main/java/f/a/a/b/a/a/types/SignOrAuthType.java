/*
 * Distinguishes signing from authentication use with two constants.
 */
package f.a.a.b.a.a.types;

public enum SignOrAuthType
{
  SIGN,
  AUTH;
}
