/*
 * Three registration steps: GET_INFO, REGISTER and REGISTER_BACKINFO, in declared order.
 */
package f.a.a.b.a.a.types;

public enum RegisterStep
{
  GET_INFO,  REGISTER,  REGISTER_BACKINFO;
}
