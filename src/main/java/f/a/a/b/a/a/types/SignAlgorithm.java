/*
 * Three signature algorithms, each pairing a digest with RSA or SM2 keys.
 */
package f.a.a.b.a.a.types;

public enum SignAlgorithm
{
  SHA1withRSA,  SM3withSM2,  SHA256withRSA;
}
