/*
 * Choice between CLEAR_DATA and HASH_DATA processing of input data.
 */
package f.a.a.b.a.a.types;

public enum DataProcessMode
{
  CLEAR_DATA,  HASH_DATA;
}
